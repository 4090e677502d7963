package ch.dunes.util;

/**
 * Thrown when an IPropertyBean has no property of the asked name.
 */
public class NoSuchPropertyException extends Exception {

	private static final long serialVersionUID = 1L;

	public NoSuchPropertyException() {
		super();
	}

	public NoSuchPropertyException(String message) {
		super(message);
	}
}
