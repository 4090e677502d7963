/*
 * Checked exception signalling a data file with a bad format, with or without a message.
 */
package ch.dunes.io;

/**
 * Exception thrown when the data file
 * or some data file has a bad format.
 */
public class BadFileException extends Exception
{
	public BadFileException()
	{
		super();
	}
	/**
	 * Same as exception but store the message
	 */
	public BadFileException(String message)
	{
		super(message);
	}
	public static void main(String[] args)
	{
		new BadFileException();
	}
}
