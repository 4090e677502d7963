/*
 * Checked exception, so callers must catch or declare it. Its four constructors pass the message
 * and cause straight to Exception.
 */
package ch.dunes.vso.web;

import org.jboss.logging.Logger;

/**
 * This exception is thrown if access to a Webview is denied for a particular VSO user.
 */
public class WebviewDeniedException extends Exception
{
	private static final Logger log = Logger.getLogger(WebviewDeniedException.class);

	/**
	 * A fixed version keeps serialized instances compatible while the class shape stays the same.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Create a new <code>WebviewDeniedException</code>.
	 */
	public WebviewDeniedException()
	{
		super();
	}

	/**
	 * Create a new <code>WebviewDeniedException</code> specified
	 * by the given detail message.
	 * 
	 * @param message The specified detail message.
	 */
	public WebviewDeniedException(String message)
	{
		super(message);
	}
	
	/**
	 * Create a new <code>WebviewDeniedException</code> specified
	 * by the given arguments.
	 * 
	 * @param cause The specified root cause.
	 */
	public WebviewDeniedException(Throwable cause)
	{
		super(cause);
	}
	
	/**
	 * Create a new <code>WebviewDeniedException</code> specified
	 * by the given arguments.
	 * 
	 * @param message The specified detail message.
	 * @param cause The specified root cause.
	 */
	public WebviewDeniedException(String message, Throwable cause)
	{
		super(message, cause);
	}	
}
