/**
 * The handset: its model (from microedition.platform) and the number of logo screens.
 * check() stands in for the SMS billing service, which is outside code: it sends nothing and
 * answers unpaid (false). Only a test may set it to paid, through setPaid.
 */
public final class DeviceInfo {

	static String model = "";
	static int logoCount;
	static boolean paid;

	public static void init() {
		model = "";
		// init clears model and sets the logo count to 2; detect then fills model from the
		// platform property.
		logoCount = 2;
	}

	public static void detect() {
		String platform = System.getProperty("microedition.platform");
		if (platform != null) {
			// Without the property, model stays empty and isModel matches only the empty name.
			model = platform;
		}
	}

	public static boolean isModel(String name) {
		return model.indexOf(name) >= 0;
	}

	/** SMS billing stand-in: true only after a test called setPaid(true). */
	public static boolean check(String a, String b, String c) {
		// The three arguments are not read; the result depends on paid alone.
		return paid;
	}

	/** For tests only. */
	public static void setPaid(boolean value) {
		paid = value;
	}

	public static String getLink() {
		return "http://localhost/";
	}
}
