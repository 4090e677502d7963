package ch.dunes.util;

/**
 * Thrown when no valid licence allows an operation.
 */
public class LicenseException extends DunesServerException {

	private static final long serialVersionUID = 1L;

	public LicenseException(String message) {
		super(message);
	}
}
