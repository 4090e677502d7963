package ch.dunes.ejb.util.uuid;

import java.io.Serializable;

/**
 * A fixed-size unsigned counter of a given number of bytes, written as upper-case hexadecimal
 * with two digits per byte (so every key of one size has the same length and keys compare in
 * the order they were handed out). Used for the high and low parts of the UUIDs.
 */
public class Key implements Serializable {

	private static final long serialVersionUID = 1L;

	private static final char[] HEX = "0123456789ABCDEF".toCharArray();

	private final byte[] bytes;

	/**
	 * A key of nbBytes bytes, starting at zero.
	 */
	public Key(int nbBytes) {
		if (nbBytes <= 0) {
			throw new IllegalArgumentException("A key needs at least one byte");
		}
		this.bytes = new byte[nbBytes];
	}

	/**
	 * Adds one to the key.
	 *
	 * @throws MaxKeyReachedException when every byte is already at its maximum; the key is then
	 *             left unchanged
	 */
	public synchronized void increment() throws MaxKeyReachedException {
		for (int ii = bytes.length - 1; ii >= 0; ii--) {
			if (bytes[ii] != (byte) 0xFF) {
				bytes[ii]++;
				for (int jj = ii + 1; jj < bytes.length; jj++) {
					bytes[jj] = 0;
				}
				return;
			}
		}
		throw new MaxKeyReachedException("Maximum value reached for a key of " + bytes.length + " bytes");
	}

	/**
	 * Sets the key back to zero.
	 */
	public synchronized void reinitialise() {
		for (int ii = 0; ii < bytes.length; ii++) {
			bytes[ii] = 0;
		}
	}

	/**
	 * Sets the key to the value written by toString.
	 *
	 * @throws NumberFormatException when the value is not hexadecimal or too long for this key
	 */
	public synchronized void reinitialise(String value) {
		String hex = value == null ? "" : value.trim();
		if (hex.length() > bytes.length * 2) {
			throw new NumberFormatException("Value '" + value + "' is too long for a key of " + bytes.length + " bytes");
		}
		byte[] parsed = new byte[bytes.length];
		for (int ii = 0; ii < hex.length(); ii++) {
			int digit = Character.digit(hex.charAt(hex.length() - 1 - ii), 16);
			if (digit < 0) {
				throw new NumberFormatException("Value '" + value + "' is not hexadecimal");
			}
			parsed[bytes.length - 1 - ii / 2] |= (byte) (ii % 2 == 0 ? digit : digit << 4);
		}
		System.arraycopy(parsed, 0, bytes, 0, bytes.length);
	}

	public synchronized String toString() {
		StringBuilder sb = new StringBuilder(bytes.length * 2);
		for (int ii = 0; ii < bytes.length; ii++) {
			sb.append(HEX[(bytes[ii] >> 4) & 0x0F]).append(HEX[bytes[ii] & 0x0F]);
		}
		return sb.toString();
	}
}
