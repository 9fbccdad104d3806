package ime.core;

/**
 * Platform stand-in for the licence: none is installed here, so it grants no users. It never
 * answers -1 (unlimited), and no setting raises it.
 */
public class License {
	public static int getMaxUsers() {
		return 0;
	}
}
