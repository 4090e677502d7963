/*
 * Stores the keystore's bytes in a single file: existence means a regular file is at the path,
 * loading reads the whole file, and saving writes the whole array over it.
 */
package ch.dunes.crypto;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * Keeps the keystore in a file.
 */
public class FileDatasource implements KeyStoreDatasource {

	private final File file;

	public FileDatasource(String path) {
		this.file = new File(path);
	}

	public boolean keyStoreExists() {
		return file.isFile();
	}

	public byte[] loadKeyStore() throws KeyStoreManagerException {
		// A missing path or a directory gives null, meaning no keystore stored yet, rather than an
		// exception.
		if (!file.isFile()) {
			return null;
		}
		try {
			return Files.readAllBytes(file.toPath());
		} catch (IOException ex) {
			throw new KeyStoreManagerException("Unable to read keystore file '" + file + "'", ex);
		}
	}

	public void saveKeyStore(byte[] data) throws KeyStoreManagerException {
		try {
			Files.write(file.toPath(), data);
		} catch (IOException ex) {
			throw new KeyStoreManagerException("Unable to write keystore file '" + file + "'", ex);
		}
	}
}
