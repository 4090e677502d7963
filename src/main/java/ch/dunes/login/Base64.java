package ch.dunes.login;

/**
 * Base64 (RFC 2045 alphabet, no line breaks) on char arrays.
 */
public class Base64 {

	private Base64() {
	}

	public static char[] encode(byte[] data) {
		return java.util.Base64.getEncoder().encodeToString(data).toCharArray();
	}

	/**
	 * Line breaks and other whitespace in the text are skipped.
	 */
	public static byte[] decode(char[] data) {
		return java.util.Base64.getMimeDecoder().decode(new String(data));
	}
}
