package ch.dunes.crypto;

/**
 * Gives the password that protects the keystore and the server's private key.
 */
public interface KeyStorePasswordSource {

	public char[] getPassword();
}
