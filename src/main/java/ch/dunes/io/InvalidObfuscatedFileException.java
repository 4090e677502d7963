package ch.dunes.io;

import java.io.IOException;

/**
 * Thrown when a file is not in the format of the obfuscated file managers.
 */
public class InvalidObfuscatedFileException extends IOException {

	private static final long serialVersionUID = 1L;

	public InvalidObfuscatedFileException(String message) {
		super(message);
	}
}
