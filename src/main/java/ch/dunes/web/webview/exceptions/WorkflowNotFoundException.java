/*
 * Checked exception that only carries a message describing the missing workflow.
 */
package ch.dunes.web.webview.exceptions;

/**
 * This exception should be thrown when a requested
 * workflow cannot be found
 */
public class WorkflowNotFoundException extends Exception {

	private static final long serialVersionUID = 1L;

	public WorkflowNotFoundException(String message) {
		super(message);
	}
	
}
