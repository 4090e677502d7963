/*
 * Checked exception with only a message, so callers must declare or handle it.
 */
package ch.dunes.web.webview.exceptions;

/**
 * This exception should be thrown when a requested
 * workflow input cannot be found
 */
public class WorkflowInputNotFoundException extends Exception {

	private static final long serialVersionUID = 1L;

	public WorkflowInputNotFoundException(String message) {
		super(message);
	}
}
