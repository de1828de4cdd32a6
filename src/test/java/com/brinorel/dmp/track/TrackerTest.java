package com.brinorel.dmp.track;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.brinorel.dmp.track.exception.InvalidAttributeNameException;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Tests of the tracker's rules, and of its events as the pixel service stand-in in stubs/ gets them.
 */
public class TrackerTest {
	
	private static Process pixelService;
	
	private static BufferedReader pixelServiceOutput;
	
	private static String pixelServiceUrl;
	
	/**
	 * Starts the pixel service stand-in on a free port and points the tracker at it.
	 * 
	 * @throws Exception
	 */
	@BeforeClass
	public static void startPixelService() throws Exception {
		String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		pixelService = new ProcessBuilder(java, "stubs/PixelService.java", "0").redirectError(ProcessBuilder.Redirect.INHERIT).start();
		pixelServiceOutput = new BufferedReader(new InputStreamReader(pixelService.getInputStream()));
		// The first line blocks until the server listens and carries its URL.
		pixelServiceUrl = pixelServiceOutput.readLine().replace("listening on ", "");
		System.setProperty("dmp.pixel.url", pixelServiceUrl);
		System.setProperty("javax.net.ssl.trustStore", "stubs/pixel.p12");
		System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
	}
	
	/**
	 * Stops the pixel service stand-in.
	 */
	@AfterClass
	public static void stopPixelService() {
		pixelService.destroy();
	}
	
	/**
	 * A tracker needs a data source ID.
	 */
	@Test
	public void nullDataSourceIdIsRefused() {
		Exception e = assertThrows(Exception.class, () -> new Tracker(null));
		assertEquals("Data source ID cannot be null.", e.getMessage());
	}
	
	/**
	 * Names are alphanumeric, 1 to 32 characters and not GAID; values are not null.
	 */
	@Test
	public void setAttributeChecksNameAndValue() throws Exception {
		Tracker tracker = new Tracker("ds42");
		// Each name breaks one rule: it is null, it is empty, it has 33 characters, or it is not
		// alphanumeric.
		for (String name : new String[] { null, "", "a".repeat(33), "ad-id" }) {
			assertThrows(InvalidAttributeNameException.class, () -> tracker.setAttribute(name, "1"));
		}
		tracker.setAttribute("a".repeat(32), "1");
		// Mixed case is refused too.
		Exception e = assertThrows(Exception.class, () -> tracker.setAttribute("GaId", "1"));
		assertTrue(e.getMessage().contains("setGAID(String)"));
		e = assertThrows(Exception.class, () -> tracker.setAttribute("uid", null));
		assertEquals("Data source attribute value cannot be null.", e.getMessage());
	}
	
	/**
	 * A null GAID is refused.
	 */
	@Test
	public void nullGaidIsRefused() throws Exception {
		Exception e = assertThrows(Exception.class, () -> new Tracker("ds42").setGAID(null));
		assertEquals("GAID cannot be null.", e.getMessage());
	}
	
	/**
	 * An event carries the data source ID, each attribute and the GAID, URL-encoded.
	 */
	@Test
	public void sendCarriesEveryAttribute() throws Exception {
		Tracker tracker = new Tracker("ds42");
		tracker.setAttribute("uid", "XYZ123");
		tracker.setAttribute("city", "a b&c");
		tracker.setGAID("38400000-8cf0-11bd-b23e-10b96e40000d");
		tracker.sendTrackingEvent();
		// All tests share this stream, so each test must read exactly one line per event it sends.
		String event = pixelServiceOutput.readLine();
		for (String part : new String[] { "ds_id=ds42 ", "uid=XYZ123", "city=a b&c", "gaid=38400000-8cf0-11bd-b23e-10b96e40000d" }) {
			assertTrue(event, event.contains(part));
		}
	}
	
	/**
	 * After reset() the next event carries the data source ID alone.
	 */
	@Test
	public void resetClearsAttributes() throws Exception {
		Tracker tracker = new Tracker("ds42");
		tracker.setAttribute("uid", "XYZ123");
		tracker.setGAID("38400000-8cf0-11bd-b23e-10b96e40000d");
		tracker.reset();
		tracker.sendTrackingEvent();
		assertEquals("ds_id=ds42 attributes={}", pixelServiceOutput.readLine());
	}
	
	/**
	 * An answer other than 200 throws, naming the HTTP code.
	 */
	@Test
	public void refusedRequestThrowsWithCode() throws Exception {
		System.setProperty("dmp.pixel.url", pixelServiceUrl.replace("/pixel/track", "/pixel/none"));
		Tracker tracker = new Tracker("ds42");
		System.setProperty("dmp.pixel.url", pixelServiceUrl);
		Exception e = assertThrows(Exception.class, tracker::sendTrackingEvent);
		assertEquals("Tracking request failed with HTTP code: 404", e.getMessage());
	}
	
}
