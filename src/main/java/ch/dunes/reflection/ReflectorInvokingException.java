/*
 * Thrown by Reflector when OGNL reports a missing property or a method that failed while being
 * invoked.
 */
package ch.dunes.reflection;

public class ReflectorInvokingException extends ReflectorException {

	public ReflectorInvokingException() {
		super();
	}

	/**
	 * @param message
	 */
	public ReflectorInvokingException(String message) {
		super(message);
	}

	/**
	 * @param message
	 * @param cause
	 */
	public ReflectorInvokingException(String message, Throwable cause) {
		super(message, cause);
	}
}
