package ch.dunes.vso.web;

/**
 * Thrown when the connection (factory) to the server can't be opened for a web visitor or the web application.
 */
public class FactoryException extends Exception
{
	private static final long serialVersionUID = 1L;

	public FactoryException()
	{
		super();
	}

	public FactoryException(String message)
	{
		super(message);
	}

	public FactoryException(Throwable cause)
	{
		super(cause);
	}

	public FactoryException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
