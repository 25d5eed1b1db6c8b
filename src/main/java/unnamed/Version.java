package unnamed;

/**
 * Version and build stamp of the library, shown on the About screen; the MIDlet class stamps the
 * build fields when it loads.
 */
public final class Version {
	public static String version = "2.0";
	public static String tag = "";
	public static String versionSuffix = "";
	/**
	 * Both stay 0 until stamped.
	 */
	public static int buildDate;
	public static int buildNumber;
}
