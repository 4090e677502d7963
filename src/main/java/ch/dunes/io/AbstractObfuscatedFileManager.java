/*
 * Gives subclasses one place to read and write characters as single bytes or through
 * UnicodeHelper, chosen by two independent flags, and to read a whole stream into a byte array.
 * The read method ties these together. It pulls characters through readCharacter until -1,
 * subtracts an offset when one is given, discards one raw byte after each such character, and
 * writes the result to a Writer. Subclasses set the flags before calling; nothing here resets
 * them.
 */
package ch.dunes.io;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Writer;

/**
 * Common infrastructure for be able to read an obfuscated file.
 * That can also be an unicode file.
 * <p>
 * This class has been made to be inherited by all reader/writer classes that handle files.<br>
 * - This class hold 2 flags one for writing unicode, one for reading unicode.<br>
 * - 1 method for writing data, and 1 for reading en/decoded in the good format. ie, unicode or not<br>
 * - All reader and writers use Integer and int for all operations.
 * So this processing is for the better in unicode mode.<BR>
 * <p>
 * <u> Important notes</u>:
 * In unicode mode, input and output streams read a character on 2 bytes.
 * So two bytes of the real file will give only 1 char.
 * <p>
 */
public class AbstractObfuscatedFileManager
{
	/**
	 * Checked on every writeCharacter call, so changing it mid-stream switches the format for the
	 * following characters only.
	 */
	protected boolean writeUnicode;
	protected boolean readUnicode;

	/**
	 * Read the character according to the encoding unicode or not.<p>
	 * In unicode encoding, read a character of 2 bytes but returns 1 char in reality.
	 * @param input InputStream to read.
	 * @throws IOException Exception thrown when reading the stream.
	 * */
	protected int readCharacter(InputStream input) throws IOException
	{
		if (this.readUnicode)
		{
			return UnicodeHelper.readUnicode(input);
		}
		else
		{
			return input.read();
		}
	}
	/**
	 * Write the character according to the encoding unicode or not.<p>
	 * In unicode encoding, write a character on 2 bytes.
	 * @param intchar the character you wish to write
	 * @param output OutputStream to write
	 * @throws IOException Exception thrown when writing the stream.
	 */
	protected void writeCharacter(OutputStream output, int intchar) throws IOException
	{
		if (this.writeUnicode)
		{
			UnicodeHelper.writeUnicode(output, intchar);
		}
		else
		{
			output.write(intchar);
		}
	}

	/**
	 * Could use a way of limiting data amount.
	 * @param input input stream where to read data
	 * @return all data found in the input
	 * @throws IOException if problem with the stream
	 */
	protected byte[] readData(InputStream input) throws IOException
	{
		ByteArrayOutputStream baou = new ByteArrayOutputStream();
		// Copies in 10240-byte chunks until end of stream; the whole content is held in memory and
		// the input is left open.
		ByteArrayHelper.fillOutputStream(input, baou, 1024 * 10);
		return baou.toByteArray();
	}

	/**
	 * Read the data file according to the Unicode flag and
	 * remove the obfuscation value from each character before
	 * writing it to the writer.
	 * <p>
	 * When an obfuscation value is given, one additional byte
	 * is skipped after each character.
	 * @throws IOException on any error with the stream or the writer.
	 */
	protected void read(Writer writer, InputStream input, int obfuscatedValue) throws IOException
	{
		// Reading once before the loop lets the -1 end marker stop it before anything is written.
		int read = readCharacter(input);
		long repr;
		while (read != -1)
		{
			repr = read;
			// -1 means no offset: characters pass through unchanged and no extra byte is skipped.
			// With offset 3, a read of 72 becomes 69.
			if (obfuscatedValue != -1)
			{
				repr = ((long) read - obfuscatedValue);
				if (repr < 0)
				{
					repr += Integer.MAX_VALUE;
				}
				// Consumes one raw byte with input.read() even in unicode mode and ignores its
				// value, including -1; the next readCharacter decides whether the loop ends.
				input.read();
			}
			// Decoded value goes directly to writer.
			writer.write((int) repr);
			read = readCharacter(input);
		}
		// The writer and the stream are both left open for the caller.
		writer.flush();
	}
}
