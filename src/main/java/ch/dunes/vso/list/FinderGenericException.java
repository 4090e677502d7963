/*
 * Checked exception that findElements throws when a finder cannot fetch its elements; the four
 * constructors mirror Exception's, so a wrapped cause stays available through getCause.
 */
package ch.dunes.vso.list;

/**
 * Exception thrown when a finder cannot fetch its elements.
 */
public class FinderGenericException extends Exception {

	/**
	 * Create an instance of FinderGenericException.
	 */
	public FinderGenericException() {
		super();
	}

	/**
	 * Create an instance of FinderGenericException.
	 * @param message
	 */
	public FinderGenericException(String message) {
		super(message);
	}

	/**
	 * Create an instance of FinderGenericException.
	 * @param message
	 * @param cause
	 */
	public FinderGenericException(String message, Throwable cause) {
		super(message, cause);
	}

	/**
	 * Create an instance of FinderGenericException.
	 * @param cause
	 */
	public FinderGenericException(Throwable cause) {
		super(cause);
	}

}
