package ch.dunes.util;

/**
 * Thrown when the user is not allowed to do an operation.
 */
public class NotAuthorizedException extends DunesServerException {

	private static final long serialVersionUID = 1L;

	public NotAuthorizedException(String message) {
		super(message);
	}
}
