package ch.dunes.crypto;

/**
 * Raised by the KeyStoreManager and its data sources when the keystore can't be read, stored or
 * changed.
 */
public class KeyStoreManagerException extends Exception {

	private static final long serialVersionUID = 1L;

	public KeyStoreManagerException(String message) {
		super(message);
	}

	public KeyStoreManagerException(String message, Throwable cause) {
		super(message, cause);
	}
}
