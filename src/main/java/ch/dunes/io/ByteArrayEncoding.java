package ch.dunes.io;

/**
 * An object that writes itself into, and reads itself from, a byte array (see ByteArrayHelper).
 */
public interface ByteArrayEncoding {

	/**
	 * The number of bytes writeByte will write.
	 */
	public int getEncodedByteSize();

	/**
	 * Reads the object from buffer at index; returns the index after the bytes read.
	 */
	public int readByte(byte[] buffer, int index);

	/**
	 * Writes the object into buffer at index; returns the index after the bytes written.
	 */
	public int writeByte(byte[] buffer, int index);
}
