/*
 * Checked exception for a refused web visitor login, with the usual constructors taking a message,
 * a cause or both.
 */
package ch.dunes.vso.web;

/**
 * Thrown when a web visitor's login is refused.
 */
public class LoginDeniedException extends Exception
{
	private static final long serialVersionUID = 1L;

	public LoginDeniedException()
	{
		super();
	}

	public LoginDeniedException(String message)
	{
		super(message);
	}

	public LoginDeniedException(Throwable cause)
	{
		super(cause);
	}

	public LoginDeniedException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
