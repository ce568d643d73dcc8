package nds.util;

/**
 * Stand-in for the Portal's string helpers.
 */
public class StringUtils {
	/**
	 * @return s cut to at most max characters
	 */
	public static String shorten(String s, int max) {
		return s == null || s.length() <= max ? s : s.substring(0, max);
	}
}
