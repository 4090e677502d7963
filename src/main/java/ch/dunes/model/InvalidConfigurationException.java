/*
 * Checked exception that carries only a message.
 */
package ch.dunes.model;

public class InvalidConfigurationException extends Exception
{
	private static final long serialVersionUID = 1L;

	public InvalidConfigurationException(String message)
	{
		super(message);
	}
}
