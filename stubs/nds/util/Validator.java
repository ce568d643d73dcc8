package nds.util;

/**
 * Stand-in for the Portal's string checks.
 */
public class Validator {
	public static boolean isNull(String s) {
		return s == null || s.trim().length() == 0;
	}

	public static boolean isNotNull(String s) {
		return !isNull(s);
	}
}
