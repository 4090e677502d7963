/*
 * Checked exception that service-manager operations throw, with the four standard Exception
 * constructors.
 */
package ch.dunes.vso.configuration.web.commons.services;

public class ServiceManagerException extends Exception {

	private static final long serialVersionUID = 1L;
	public ServiceManagerException() {
		super();
	}

	public ServiceManagerException(String message) {
		super(message);
	}

	public ServiceManagerException(String message, Throwable cause) {
		super(message, cause);
	}

	public ServiceManagerException(Throwable cause) {
		super(cause);
	}

}
