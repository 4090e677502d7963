package ch.dunes.model.ar;

public class AccessRightsException extends Exception {

	/**
	 * Init the exception.
	 */
	public AccessRightsException() {
		super();
	}

	/**
	 * Init the exception.
	 * @param message
	 */
	public AccessRightsException(String message) {
		super(message);
	}

	/**
	 * Init the exception.
	 * 
	 * @param cause
	 */
	public AccessRightsException(Throwable cause) {
		super(cause);
	}
	
	/**
	 * Init the exception.
	 * 
	 * @param message
	 * @param cause
	 */
	public AccessRightsException(String message, Throwable cause) {
		super(message, cause);
	}

}
