package ch.dunes.model.workflow;

/**
 * Thrown when a workflow is not valid (no root item, several items without a link...).
 */
public class InvalideWorkflowException extends Exception {

	private static final long serialVersionUID = 1L;

	public InvalideWorkflowException(String message) {
		super(message);
	}

	public InvalideWorkflowException(String message, Throwable cause) {
		super(message, cause);
	}
}
