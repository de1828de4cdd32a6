import com.brinorel.dmp.track.Tracker;

/**
 * The library's example: sends one tracking event.
 * Run from the project's root as in the README, with the data source ID, the GAID, then attributes as name=value.
 */
public class TrackerExample {

	/**
	 * Sets the GAID and attributes from the arguments and sends one tracking event.
	 * 
	 * @param args the data source ID, the GAID, then attributes as name=value
	 * @throws Exception
	 */
	public static void main(String[] args) throws Exception {
		Tracker tracker = new Tracker(args[0]);
		tracker.setGAID(args[1]);
		for (int i = 2; i < args.length; i++) {
			// The limit of 2 keeps any later '=' in the value, so "city=a=b" sets city to "a=b";
			// an argument without '=' makes the next line throw.
			String[] nameValue = args[i].split("=", 2);
			tracker.setAttribute(nameValue[0], nameValue[1]);
		}
		tracker.sendTrackingEvent();
		System.out.println("Tracking event sent for data source " + args[0] + ".");
	}
	
}
