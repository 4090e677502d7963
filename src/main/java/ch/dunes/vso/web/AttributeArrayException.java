package ch.dunes.vso.web;

/**
 * Thrown when a webview attribute name with an index or key in brackets can't be resolved.
 */
public class AttributeArrayException extends Exception
{
	private static final long serialVersionUID = 1L;

	public AttributeArrayException()
	{
		super();
	}

	public AttributeArrayException(String message)
	{
		super(message);
	}

	public AttributeArrayException(Throwable cause)
	{
		super(cause);
	}

	public AttributeArrayException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
