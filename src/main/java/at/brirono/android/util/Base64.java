package at.brirono.android.util;

/**
 * Base64 for PEM armour: encoded text comes in 76-character lines, each ending with a line
 * break, and decoding skips line breaks and any other character outside the alphabet.
 */
public class Base64 {

	private static final byte[] LINE_SEPARATOR = { '\n' };

	public static String encodeBase64String(byte[] data) {
		String lines = java.util.Base64.getMimeEncoder(76, LINE_SEPARATOR).encodeToString(data);
		return lines.length() == 0 ? lines : lines + "\n";
	}

	public static byte[] decodeBase64(byte[] base64Data) {
		return java.util.Base64.getMimeDecoder().decode(base64Data);
	}
}
