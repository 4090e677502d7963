/*
 * Root of the reflection exceptions; Reflector throws it directly for failures that fit no
 * narrower subclass.
 */
package ch.dunes.reflection;

public class ReflectorException extends Exception {

	public ReflectorException() {
		super();
	}

	/**
	 * @param message
	 */
	public ReflectorException(String message) {
		super(message);
	}

	/**
	 * @param message
	 * @param cause
	 */
	public ReflectorException(String message, Throwable cause) {
		super(message, cause);
	}
}
