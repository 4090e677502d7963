/*
 * Checked exception raised by the convertors when a value cannot be converted in either direction;
 * its constructors pass an optional message and cause straight to Exception.
 */
package ch.dunes.model.type;

public class ConvertorException extends Exception {
	private static final long serialVersionUID = 1L;

	/**
	 * Constructeur du type ConvertorException.
	 */
	public ConvertorException() {
		super();
	}

	/**
	 * Constructeur du type ConvertorException.
	 * 
	 * @param message:
	 *            String
	 */
	public ConvertorException(String message) {
		super(message);
	}

	/**
	 * Constructeur du type ConvertorException.
	 * 
	 * @param nested:
	 *            Throwable
	 */
	public ConvertorException(Throwable nested) {
		super(nested);
	}

	/**
	 * Constructeur du type ConvertorException.
	 * 
	 * @param message:
	 *            String
	 * @param nested:
	 *            Throwable
	 */
	public ConvertorException(String message, Throwable nested) {
		super(message, nested);
	}

}
