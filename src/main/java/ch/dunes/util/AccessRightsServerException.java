package ch.dunes.util;

/**
 * Thrown when the user lacks the access rights for an operation.
 */
public class AccessRightsServerException extends DunesServerException {

	private static final long serialVersionUID = 1L;

	public AccessRightsServerException(String message) {
		super(message);
	}
}
