package nds.util;

import java.util.Base64;

/**
 * Stand-in for the Portal's Base64 encoder.
 */
public class B64Code {
	public static char[] encode(byte[] data) {
		return Base64.getEncoder().encodeToString(data).toCharArray();
	}
}
