package ch.dunes.crypto;

/**
 * A keystore password given as a string.
 */
public class SimplePasswordSource implements KeyStorePasswordSource {

	private final String password;

	public SimplePasswordSource(String password) {
		this.password = password;
	}

	public char[] getPassword() {
		return password == null ? new char[0] : password.toCharArray();
	}
}
