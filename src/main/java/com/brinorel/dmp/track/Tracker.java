package com.brinorel.dmp.track;

import com.brinorel.dmp.track.exception.InvalidAttributeNameException;

import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;

/**
 * Class to track and send user data to track pixel service.
 * 
 * Example:
 * <code>
 * Tracker tracker = new Tracker("YOUR_DATA_SOURCE_ID");
 * tracker.setAttribute("advertid", "7888888888");
 * tracker.setAttribute("uid", "XYZ123");
 * tracker.sendTrackingEvent();
 * </code>
 */
public class Tracker {
	
	/**
	 * Property map for storing attribute and value pairs.
	 */
	private Map<String, String> attributes = new HashMap<>();
	
	/**
	 * Tracking pixel service URL.
	 */
	private String PIXEL_SVC_BASE_URL = System.getProperty("dmp.pixel.url", "https://api.tracking.example/pixel/track");
	
	/**
	 * Pixel API version.
	 */
	private String VERSION = "1";
	
	/**
	 * Data source ID for the DMP subscription account.
	 */
	private String DATA_SOURCE_ID;
	
	
	/**
	 * constructor to initialize with the data source ID string.
	 * 
	 * @param dataSourceId
	 * @throws Exception 
	 */
	public Tracker (String dataSourceId) throws Exception {
		// Only null is rejected; an empty ID is accepted.
		if (dataSourceId == null) {
			throw new Exception("Data source ID cannot be null.");
		}
		
		DATA_SOURCE_ID = dataSourceId;
	}
	
	
	/**
	 * Method to set an attribute to advert Id, click Id, state, city, revenue etc.
     * GAID (Android advert ID) cannot be set using this method.
	 * 
	 * @param attributeName
	 * @param attributeValue
	 * @throws Exception 
	 */
	public void setAttribute(String attributeName, String attributeValue) throws Exception {
		validateAttribute(attributeName);
		
		// Validation runs first, so a null name fails there and never reaches toLowerCase. Any
		// casing of gaid is rejected here.
		if (attributeName.toLowerCase().equals("gaid")) {
			throw new Exception("This method cannot be used for setting GAID. Please use setGAID(String) instead.");
		}
		
		if (attributeValue == null) {
			throw new Exception("Data source attribute value cannot be null.");
		}
		
		// Map keys are case-sensitive, and setting a name again replaces its earlier value.
		attributes.put(attributeName, attributeValue);
		
	}
	
	
	/**
	 * Setter method to set the GAID (Android advert Id).
	 * 
	 * @param gaid
	 * @throws Exception
	 */
	public void setGAID(String gaid) throws Exception {
		if (gaid == null) {
			throw new Exception("GAID cannot be null.");
		}
		
		attributes.put("gaid", gaid);
	}
	
	/**
	 * Upon calling this method, an HTTPS request will be sent to the tracking pixel API, with
	 * data source attributes and URL parameters into the query string of a HTTPS GET request.
	 * 
	 * @throws Exception 
	 */
	public void sendTrackingEvent() throws Exception {
		// Attributes persist across sends until reset is called.
		URL url = new URL(PIXEL_SVC_BASE_URL + "?" + getParamsString(attributes)); 
		// The cast requires an https base URL. A plain http value from the dmp.pixel.url property
		// makes this throw ClassCastException.
		HttpsURLConnection con = (HttpsURLConnection)url.openConnection();
		con.setConnectTimeout(3000);
		con.setReadTimeout(3000);
		con.setRequestProperty("Cookie", "cookie_id=");
		con.setRequestMethod("GET");
		
		// The request is sent here, within the 3000 ms connect and read timeouts.
		int respCode = con.getResponseCode();
		con.disconnect();
		
		// Only exactly 200 counts as success; other 2xx codes also throw.
		if (respCode != 200) {
			throw new Exception("Tracking request failed with HTTP code: " + respCode);
		}
		
	}
	
	
	/**
	 * Method to reset the attribute map.
	 */
	public void reset() {
		attributes.clear();
	}
	
	
	/**
	 * Helper method to validate if an attribute format is valid or not.
	 * This method will be called within setAttribute(String, String) before setting 
	 * attributes.
	 * 
	 * @param attribute
	 * @throws InvalidAttributeNameException 
	 */
	
	private void validateAttribute(String attribute) throws InvalidAttributeNameException {
		String regex = "^[a-zA-Z0-9]{1,32}$";
		
		if (attribute == null || !Pattern.matches(regex, attribute)) {
			throw new InvalidAttributeNameException();
		}
		
	}
	
	/**
	 * Helper method to generate the query string of parameters.
	 * 
	 * @param attributes
	 * @return
	 * @throws UnsupportedEncodingException
	 */
	private String getParamsString(Map<String, String> attributes) throws UnsupportedEncodingException 
	{
	    StringBuilder result = new StringBuilder();
	    
	    result.append("version");
	    result.append("=");
	    result.append(VERSION);
	    result.append("&");
	    
	    result.append("ds_id");
	    result.append("=");
	    result.append(URLEncoder.encode(DATA_SOURCE_ID, StandardCharsets.UTF_8.toString()));
	    result.append("&");
	    
	    
	    // HashMap order is unspecified, so attribute parameters can appear in any order after
	    // ds_id.
	    for (Map.Entry<String, String> entry : attributes.entrySet())
	    {
	    	// Names that pass validateAttribute are alphanumeric, so encoding leaves them
	    	// unchanged.
	    	result.append(URLEncoder.encode(entry.getKey(), StandardCharsets.UTF_8.toString()));
	        result.append("=");
	        result.append(URLEncoder.encode(entry.getValue(), StandardCharsets.UTF_8.toString()));
	        result.append("&");
	    }

	    String resultString = result.toString();
	    
	    // The string always ends with '&' because version and ds_id are always appended, so this
	    // only strips that last separator. Example: version=1&ds_id=abc&uid=XYZ123.
	    return resultString.length() > 0
	      ? resultString.substring(0, resultString.length() - 1)
	      : resultString;
	}
	
}
