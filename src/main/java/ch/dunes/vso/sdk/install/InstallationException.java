package ch.dunes.vso.sdk.install;

/** A plug-in installation action (script, package, workflow) that could not be performed. */
public class InstallationException extends Exception {

	private static final long serialVersionUID = 1L;

	public InstallationException(String message) {
		super(message);
	}

	public InstallationException(String message, Throwable cause) {
		super(message, cause);
	}
}
