/*
 * Thrown by Reflector for OGNL syntax or inappropriate-expression errors and for any failed
 * invokeMethodOnTarget call.
 */
package ch.dunes.reflection;

public class ReflectorParsingException extends ReflectorException {

	public ReflectorParsingException() {
		super();
	}

	/**
	 * @param message
	 */
	public ReflectorParsingException(String message) {
		super(message);
	}

	/**
	 * @param message
	 * @param cause
	 */
	public ReflectorParsingException(String message, Throwable cause) {
		super(message, cause);
	}
}
