package com.liferay.util;

/**
 * Stand-in for Liferay's string checks (in no served artifact): null or blank is null.
 */
public class Validator {
	public static boolean isNull(String s) {
		return nds.util.Validator.isNull(s);
	}

	public static boolean isNotNull(String s) {
		return !isNull(s);
	}
}
