package ch.dunes.vso.web;

/**
 * Thrown when an automatic login is asked and the web application has no auto-login user or password.
 */
public class AutoLoginParametersNotDefinedException extends Exception
{
	private static final long serialVersionUID = 1L;

	public AutoLoginParametersNotDefinedException()
	{
		super();
	}

	public AutoLoginParametersNotDefinedException(String message)
	{
		super(message);
	}

	public AutoLoginParametersNotDefinedException(Throwable cause)
	{
		super(cause);
	}

	public AutoLoginParametersNotDefinedException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
