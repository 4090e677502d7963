package ch.dunes.crypto;

/**
 * Where the KeyStoreManager keeps the keystore's bytes.
 */
public interface KeyStoreDatasource {

	public boolean keyStoreExists() throws KeyStoreManagerException;

	/**
	 * @return the stored keystore, or null when none was stored yet
	 */
	public byte[] loadKeyStore() throws KeyStoreManagerException;

	public void saveKeyStore(byte[] data) throws KeyStoreManagerException;
}
