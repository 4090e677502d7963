/*
 * Packs ints, longs, strings and byte arrays into a caller-supplied byte array and reads them
 * back, always least-significant byte first. Each write method checks bounds against position and
 * returns the bytes it used, so callers advance their own cursor by that amount. The matching read
 * method must then be called at the same offset, in the same order. Strings and byte arrays carry
 * a 4-byte length prefix, and the string readers return StringInfo so the cursor can skip prefix
 * plus content. write and read run a list or class array through the same single-value methods.
 */
package ch.dunes.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/**
 * This class is an helper to read and write data in an array of bytes.
 * You can write and read integer, long, String or byte[].
 * <p>
 * Integer are written with 4 bytes.<br/>
 * Long are 8 bytes. <br/>
 * String are prefixed with their lenght (on 4 bytes) in the first 4 bytes.<br/>
 * byte[] are prefixed with their lenght (on 4 bytes) in the first 4 bytes.
 */
public class ByteArrayHelper
{
	/** Legth in bytes of an int.*/
	public static final int INT_BYTE_COUNT = 4;
	/** length of an long.*/
	public static final int LONG_BYTE_COUNT = 8;
	/** Use to define the byte size. It would be 8. */
	private static final int BYTE_LENGTH =
		Byte.SIZE;
	/** charset name used to encode strings.*/
	public static final String STRING_CHAR_NAME = "us-ascii";
	/** offset where the string is written*/
	public static final int STRING_OFFSET = 4;
	/** offset where the byte[] is written*/
	public static final int BYTE_ARRAY_OFFSET = 4;

	/**
	 * Class holding the results of a reading into an array of bytes.
	 * The result is the object and its length read from the array if it has really one.
	 */
	public static class StringInfo
	{
		/** Length read from the array.*/
		public int length;
		/** object read, is null on failure.*/
		public String string;
		/**
		 * Private, so only the read methods here build results; length counts the 4-byte prefix
		 * plus the string bytes.
		 */
		private StringInfo(int length, String string)
		{
			this.string = string;
			this.length = length;
		}
	}

	/**
	 * Class holding the results of a reading into an array of bytes.
	 * The result a list of objects and its length read from the array if it has really one.
	 */
	public static class ListInfo
	{
		/** Length read from the array.*/
		public int length;
		/** The list of read object.*/
		public List list;
		/**
		 * length is the sum of bytes consumed by every value placed in list.
		 */
		private ListInfo(int length, List list)
		{
			this.list = list;
			this.length = length;
		}
	}

	/**
	 * This is a main method only to test efficiency of this implementation.
	 */
	public static void main(String[] args)
	{
		// Times a million rounds of writing and reading the same four values, first value by value
		// with a manual cursor, then through the list-based write and read; all results are
		// discarded.
		int max = 1000000;

		System.out.println("First test");

		for (int i = 0; i < max; i++)
		{
			//this is done for making new array quickly.
			byte[] serial = new byte[1024];
			int data1 = 1451;
			long data2 = 7777777777777777L;
			int data3 = 7777;
			String data4 = "hello la terre !! ca va la vie ??!";

			// Cursor advanced by each writer's return value: 4, 12, 50 and 54 after the four
			// writes.
			int where = 0;

			//Writing
			where += ByteArrayHelper.writeInt(serial, where, data1);
			where += ByteArrayHelper.writeLong(serial, where, data2);
			where += ByteArrayHelper.writeString(serial, where, data4);
			where += ByteArrayHelper.writeInt(serial, where, data3);

			//Reading it
			where = 0;

			ByteArrayHelper.readInt(serial, where);
			where += ByteArrayHelper.INT_BYTE_COUNT;

			ByteArrayHelper.readLong(serial, where);
			where += ByteArrayHelper.LONG_BYTE_COUNT;

			StringInfo si = ByteArrayHelper.readString(serial, where);
			where += si.length;

			ByteArrayHelper.readInt(serial, where);
		}

		System.out.println("Second test");

		for (int i = 0; i < max; i++)
		{
			byte[] serial = new byte[1024];
			List data = new Vector(4);
			data.add(new Integer(1451));
			data.add(new Long(7777777777777777L));
			data.add("hello la terre !! ca va la vie ??!");
			data.add(new Integer(7777));

			ByteArrayHelper.write(serial, 0, data);

			Class[] clazzes = new Class[]
			{Integer.class,
				Long.class,
				String.class,
				Integer.class };

			ByteArrayHelper.read(serial, 0, clazzes);
		}

		System.out.println("Finish");
	}

	/* ********************
	 * General writing methods
	 */
	/**
	 * Writes and auto detect each object of the list.
	 * 
	 * @throws UnsupportedOperationException
	 *             if the type of the data is not supported for writing.
	 */
	public static int write(byte[] serial, int position, List data)
		throws UnsupportedOperationException
	{
		// Each element is written right after the previous one; for the list in main that is 4 + 8
		// + (4 + 34) + 4 = 54 bytes returned.
		Iterator iter = data.iterator();
		int where = position;
		int amount = 0;
		while (iter.hasNext())
		{
			Object next = iter.next();
			int count = 0;
			if (next instanceof Integer)
			{
				count = writeInt(serial, where, ((Integer) next).intValue());
			}
			else if (next instanceof Long)
			{
				count = writeLong(serial, where, ((Long) next).longValue());
			}
			else if (next instanceof String)
			{
				count = writeString(serial, where, ((String) next));
			}
			else
			{
				// An unsupported element stops the loop, leaving the elements before it already
				// written into serial.
				throw new UnsupportedOperationException("Cannot encode class : " + next.getClass().getName());
			}
			amount += count;
			where += count;
		}
		return amount;
	}

	/**
	 * Write an int in 4 bytes of the array.
	 * @param data the array where to write the int.
	 * @param position the index in the byte array. it is e.g. 0 for 1st 8 bytes, 11 for 11th ect. NOT RELEATED TO BITS !<br/>
	 * @param value the value of the int to write.
	 * @return how many bytes there are in the array. It is than the increment to where in the array
	 * the next object has to be written.
	 * @throws IndexOutOfBoundsException incase the buffer is too small to write the int.
	 */
	public static int writeInt(byte[] data, int position, int value)
	{
		// test to know if the buffer has enough space.
		if (data.length < position + INT_BYTE_COUNT)
		{
			// Checked before writing, so a buffer that is too short is left untouched.
			throw new IndexOutOfBoundsException(
					"buffer too small ("
					+ data.length
					+ ") for storing int at :"
					+ position);
		}

		// writing data
		for (int i = 0; i < INT_BYTE_COUNT; i++)
		{
			// Little-endian: 1451 (0x05AB) becomes the bytes 0xAB, 0x05, 0x00, 0x00 from position
			// to position + 3.
			data[position + i] = (byte) ((value >> (BYTE_LENGTH * i)) & 0xff);
		}
		return INT_BYTE_COUNT;
	}

	/**
	 * Write an long in 8 bytes of the array.
	 * @param data the array where to write the long.
	 * @param position the index in the byte array. it is e.g. 0 for 1st 8 bytes, 11 for 11th ect. NOT RELEATED TO BITS !<br/>
	 * @param value the value of the long to write.
	 * @return how many bytes there are in the array. It is than the increment to where in the array
	 * the next object has to be written.
	 * @throws IndexOutOfBoundsException incase the buffer is too small to write the long.
	 */
	public static int writeLong(byte[] data, int position, long value)
	{
		// test to know if the buffer has enough space.
		if (data.length < position + LONG_BYTE_COUNT)
		{
			throw new IndexOutOfBoundsException(
					"buffer too small ("
					+ data.length
					+ ") for storing long at :"
					+ position);
		}

		// writing data
		for (int i = 0; i < LONG_BYTE_COUNT; i++)
		{
			// Same little-endian layout as writeInt over eight bytes; the shift is done on a long,
			// so all 64 bits reach the array.
			data[position + i] = (byte) ((value >> (BYTE_LENGTH * i)) & 0xff);
		}
		return LONG_BYTE_COUNT;
	}

	/**
	 * Stores the char count, then the low byte of each char, which is the layout readString
	 * expects; a 5-char string uses 4 + 5 = 9 bytes.
	 */
	public static int writeString(byte[] data, int position, String value)
	{
		int where = 0;

		// encoding.
		try
		{
			int size = value.length();
			where = size + STRING_OFFSET;

			// test to know if the buffer has enough space.
			if (data.length < position + where)
			{
				throw new IndexOutOfBoundsException(
						"buffer too small ("
						+ data.length
						+ ") for storing String.length ("
						+ (size + INT_BYTE_COUNT)
						+ ") at :"
						+ position);
			}
			
			// writing the length.
			writeInt(data, position, size);
			// writing the data (low byte of each char).
			value.getBytes(0, value.length(), data, position + STRING_OFFSET);
		}
		catch (Exception ex) {
			ex.printStackTrace();
			System.err.println("Error Encoding String");
		}

		return where;
	}

	public static int writeString1(byte[] data, int position, String value)
	{
		int amount = 0;

		// encoding.
		try
		{
			// Encodes with US-ASCII, so the prefix counts encoded bytes and characters outside
			// that set become the charset's replacement byte; readString1 decodes the same way.
			byte[] buffer = value.getBytes(STRING_CHAR_NAME);
			int size = buffer.length;
			amount = size + STRING_OFFSET;

			// test to know if the buffer has enough space.
			if (data.length < position + amount)
			{
				throw new IndexOutOfBoundsException("buffer too small (" + data.length + ") for storing String.length (" + (size + INT_BYTE_COUNT) + ") at :" + position);
			}

			// writing the length.
			writeInt(data, position, size);
			// writing the data.
			System.arraycopy(buffer, 0, data, position + STRING_OFFSET, size);
		}
		catch (UnsupportedEncodingException ex)
		{
			// On an unsupported charset the method returns 0 with nothing written.
			System.err.println("Error Encoding String");
		}

		return amount;
	}

	/**
	 * Writes the array length, then its bytes: a 3-byte array uses and returns 7, and an empty
	 * array still writes its 4-byte zero prefix.
	 */
	public static int writeByteArray(byte[] data, int position, byte[] value)
	{
		int amount = 0;

		int size = value.length;
		amount = size + BYTE_ARRAY_OFFSET;

		// test to know if the buffer has enough space.
		if (data.length < position + amount)
		{
			throw new IndexOutOfBoundsException("buffer too small (" + data.length + ") for storing byte.length (" + (size + INT_BYTE_COUNT) + ") at :" + position);
		}

		// writing the length.
		writeInt(data, position, size);
		// writing the data.
		System.arraycopy(value, 0, data, position + BYTE_ARRAY_OFFSET, value.length);

		return amount;
	}

	/* *********************
	 * Integer reading methods
	 */
	public static int readInt(byte[] data, int position)
	{
		int amount = 0;
		// The & 0xff mask stops sign extension: byte 0xAB is -85, and without the mask its upper
		// 24 set bits would be OR-ed into the result.
		for (int i = 0; i < INT_BYTE_COUNT; i++)
		{
			// next is casted to integer with & 0xff
			int next = (int) data[position + i] & 0xff;
			amount = amount | (next << (BYTE_LENGTH * i));
		}
		return amount;
	}

	/* *********************
	 * Long reading methods
	 */
	public static long readLong(byte[] data, int position)
	{
		long amount = 0;
		// next is a long before shifting, so shifts of 32 to 56 bits work; an int shift would wrap
		// modulo 32.
		for (int i = 0; i < LONG_BYTE_COUNT; i++)
		{
			// next is casted to long with 0xff
			long next = (long) data[position + i] & 0xff;
			amount = amount | (next << (BYTE_LENGTH * i));
		}
		return amount;
	}

	public static StringInfo readString1(byte[] data, int position)
	{
		String value = null;
		int amount = 0;
		// decoding.
		try
		{
			// amount is the prefix plus the byte count, which the caller adds to its cursor.
			int length = readInt(data, position);
			amount = length + STRING_OFFSET;
			value = new String(data, position + INT_BYTE_COUNT, length, STRING_CHAR_NAME);
		}
		catch (UnsupportedEncodingException ex)
		{
			System.err.println("Error Decoding String");
		}

		return new StringInfo(amount, value);
	}

	public static StringInfo readString(byte[] data, int position)
	{
		String value = null;
		int amount = 0;
		// decoding.
		try
		{
			int length = readInt(data, position);
			amount = length + STRING_OFFSET;
			// This String constructor turns each byte into a char whose high byte is 0, undoing
			// writeString's low-byte store; the prefix gives the count.
			value = new String(data, 0, position + INT_BYTE_COUNT, length);
		}
		catch (Exception ex)
		{
			System.err.println("Error Decoding String");
		}

		return new StringInfo(amount, value);
	}

	/**
	 * Returns only the copy, not the bytes consumed; callers advance by 4 + result.length.
	 */
	public static byte[] readByteArray(byte[] data, int position)
	{
		byte[] value = null;
		int amount = 0;

		int length = readInt(data, position);
		amount = length + BYTE_ARRAY_OFFSET;
		value = new byte[length];

		System.arraycopy(data, position + INT_BYTE_COUNT, value, 0, value.length);

		return value;
	}

	/* ********************
	 * General reading methods
	 */
	public static ListInfo read(byte[] data, int position, Class[] clazzes)
	{
		int where = position;
		int amount = 0;
		Vector v = new Vector(clazzes.length);
		for (int i = 0; i < clazzes.length; i++)
		{
			int inc = 0;
			// isAssignableFrom is true for the type itself and for its supertypes, so Object.class
			// or Number.class also takes this Integer branch, since it is tested first.
			if (clazzes[i].isAssignableFrom(Integer.class))
			{
				int value = ByteArrayHelper.readInt(data, where);
				inc = ByteArrayHelper.INT_BYTE_COUNT;
				v.add(new Integer(value));
			}
			else if (clazzes[i].isAssignableFrom(Long.class))
			{
				long value = ByteArrayHelper.readLong(data, where);
				inc = ByteArrayHelper.LONG_BYTE_COUNT;
				v.add(new Long(value));
			}
			else if (clazzes[i].isAssignableFrom(String.class))
			{
				// Advances by the prefix plus the string length reported in StringInfo.
				StringInfo sinfo = ByteArrayHelper.readString(data, where);
				inc = sinfo.length;
				v.add(sinfo.string);
			}
			else
			{
				// Values read before the unsupported class are discarded along with the partial
				// list.
				throw new UnsupportedOperationException("Cannot encode class : " + clazzes[i].getName());
			}
			where += inc;
			amount += inc;
		}
		return new ListInfo(amount, v);
	}

	public static String toStringBuffer(byte[] data, int offset, int length)
	{
		// Renders each byte's bits lowest first between bars, X for 1 and _ for 0: byte 5 gives
		// |X_X_____|.
		StringBuffer sb = new StringBuffer("|");
		for (int i = offset; i < offset + length; i++)
		{
			byte b = data[i];
			for (int j = 0;j<8;j++)
			{
				int value = (b >> j) & 1;
				if (value == 1)
				{
					sb.append('X');
				}
				else
				{
					sb.append('_');
				}
			}
			sb.append('|');
		}
		return sb.toString();
	}

	/**
	 * Read all the data in the input stream and write
	 * it in the output stream passed as parameter.
	 * <p>
	 * It is an helper method to be used from many other programs if needed.
	 * This method closes neither the input nor the output stream.
	 * <p>
	 * @param input The input stream to read.
	 * @param output the output stream where to write.
	 * @param chunkSize is the size wanted to buffer.
	 * @exception IOException thrown on any error on any stream.
	 * So the output stream could have been written partially.
	 */
	public static void fillOutputStream(InputStream input, OutputStream output, int chunkSize) throws IOException
	{
		// chunkSize must be positive: with an empty buffer read returns 0, never -1, and the loop
		// does not end.
		byte[] buf = new byte[chunkSize];
		int len = input.read(buf);
		while (len != -1)
		{
			// Writes only len bytes, since a read may fill just part of buf.
			output.write(buf, 0, len);
			len = input.read(buf);
		}
	}
}
