/*
 * Checked exception that carries a message, and optionally a cause, for problems with an install
 * path.
 */
package ch.dunes.vso.configuration.web.commons;

public class InstallPathException extends Exception {
	
	private static final long serialVersionUID = 1L;

	public InstallPathException(String message) {
		super(message);
	}

	public InstallPathException(String message, Throwable cause) {
		super(message, cause);
	}

}
