/*
 * Checked exception with the four standard constructors. unregisterObject throws it, carrying the
 * ID, when that ID does not hold the given instance.
 */
package ch.dunes.model;

public class NotRegisteredException extends Exception
{
	public NotRegisteredException()
	{
		super();
	}
	public NotRegisteredException(String message)
	{
		super(message);
	}
	public NotRegisteredException(String message, Throwable cause)
	{
		super(message, cause);
	}
	public NotRegisteredException(Throwable cause)
	{
		super(cause);
	}

	/**
	 * not used, but avoids an warning
	 */
	private static final long serialVersionUID = 1L;
}
