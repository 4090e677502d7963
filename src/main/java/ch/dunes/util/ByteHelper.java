package ch.dunes.util;

/**
 * Byte array helpers.
 */
public class ByteHelper {

	private static final char[] HEX = "0123456789abcdef".toCharArray();

	private ByteHelper() {
	}

	/**
	 * The bytes as lower case hexadecimal, two characters a byte.
	 */
	public static String hex2string(byte[] bytes) {
		StringBuffer sb = new StringBuffer(bytes.length * 2);
		for (int i = 0; i < bytes.length; i++) {
			sb.append(HEX[(bytes[i] >> 4) & 0x0f]);
			sb.append(HEX[bytes[i] & 0x0f]);
		}
		return sb.toString();
	}
}
