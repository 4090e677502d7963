/*
 * Thrown by Reflector for plain NullPointerExceptions and for OGNL errors whose message starts
 * with the null-source text.
 */
package ch.dunes.reflection;

public class ReflectorNullException extends ReflectorException {

	public ReflectorNullException() {
		super();
	}

	/**
	 * @param message
	 */
	public ReflectorNullException(String message) {
		super(message);
	}

	/**
	 * @param message
	 * @param cause
	 */
	public ReflectorNullException(String message, Throwable cause) {
		super(message, cause);
	}
}
