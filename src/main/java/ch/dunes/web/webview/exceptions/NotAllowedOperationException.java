/*
 * Checked exception that carries only a message and signals a refused operation.
 */
package ch.dunes.web.webview.exceptions;

/**
 * Exception throwed when an operation is not allowed
 */
public class NotAllowedOperationException extends Exception {
	
	private static final long serialVersionUID = 1L;

	public NotAllowedOperationException(String message) {
		super(message);
	}
}
