package calriria.utils;

/**
 * Holds the app version as a compile-time constant, so classes that use it inline its value.
 */
public class VersionInfo {

	// Current version of the app
	public static final String CURRENT_VERSION = "1.0.0";

}
