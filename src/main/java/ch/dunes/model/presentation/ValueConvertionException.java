/*
 * Checked exception with the four usual constructors, which combine an optional message and an
 * optional cause.
 */
package ch.dunes.model.presentation;

public class ValueConvertionException extends Exception {

	private static final long serialVersionUID = 1L;

	public ValueConvertionException() {
		super();
	}

	public ValueConvertionException(String message) {
		super(message);
	}

	public ValueConvertionException(Throwable cause) {
		super(cause);
	}

	public ValueConvertionException(String message, Throwable cause) {
		super(message, cause);
	}

}
