package ch.dunes.util;

/**
 * Thrown when a string can not be parsed as a dunes URI.
 */
public class MalformedURIException extends Exception {

	private static final long serialVersionUID = 1L;

	public MalformedURIException(String message) {
		super(message);
	}
}
