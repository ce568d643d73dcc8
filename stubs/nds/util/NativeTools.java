package nds.util;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Stand-in for the Portal's native password decryption: a plain reversible decoding (Base64).
 */
public class NativeTools {
	public static String decrypt(String encrypted) {
		return new String(Base64.getDecoder().decode(encrypted), StandardCharsets.UTF_8);
	}
}
