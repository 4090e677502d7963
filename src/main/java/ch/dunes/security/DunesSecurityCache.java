/*
 * Holds one KeyStore, loaded from disk, that DunesTrustManager reads on every server check.
 * getInstance loads it on first use, and refreshCache reloads it on demand. Both paths go through
 * loadKeyStoreFromFile, which replaces the keyStore field under the same lock that getKeyStore
 * takes. Failures are logged or printed instead of thrown to callers.
 */
package ch.dunes.security;

import ch.dunes.util.VSOPathConstants;

import java.io.File;
import java.io.FileInputStream;
import java.security.KeyStore;
import java.security.cert.CertificateException;

import org.apache.log4j.Logger;

/**
 * SSL certificate cache. Singleton.
 */
public class DunesSecurityCache {
	private static final DunesSecurityCache INSTANCE;
	
	static {
		INSTANCE = new DunesSecurityCache();
	}
	
	/**
	 * A string constant, so every synchronized block here locks the same interned object.
	 */
	private static final String thread_lock = "dunes_security_cache_lock";
	private String ksName = VSOPathConstants.getKeystoreFile();
	/**
	 * Password of the trusted certificates' store (jssecacerts), for all that read or write it.
	 */
	public static final String KEYSTORE_PASSWORD = "dunesdunes";
	/**
	 * Password passed to KeyStore.load for whichever file is read, including the fallback.
	 */
	private char ksPassword[] = KEYSTORE_PASSWORD.toCharArray();
	private KeyStore keyStore;
	private static Logger logger = Logger.getLogger(DunesSecurityCache.class);
	
	private DunesSecurityCache() {
	}
	
	private void loadKeyStoreFromFile() throws CertificateException {
		File file = new File(ksName);
		// When the configured file is missing, ksName is overwritten with the JRE's jssecacerts
		// path. Because the field keeps that value, later refreshes read the fallback even if the
		// configured file appears afterwards.
		if (!file.exists())
			ksName = System.getProperty("java.home") + "/lib/security/jssecacerts";
		try {
			FileInputStream in = new FileInputStream(ksName);
			try {
				synchronized (thread_lock) {
					// The field is assigned only after load succeeds. If load fails, it keeps
					// the previous instance.
					KeyStore loaded = KeyStore.getInstance(KeyStore.getDefaultType());
					loaded.load(in, ksPassword);
					keyStore = loaded;
				}
			} finally {
				in.close();
			}
		} catch (Exception exception) {
			// Every failure is reported as CertificateException, with the original cause attached.
			throw new CertificateException("Cannot verify certificate, or certificate is invalid.", exception);
		}
	}
	
	/**
	 * Get Dunes security cache instance singleton.
	 *
	 * @return Dunes security cache instance singleton
	 */
	public static DunesSecurityCache getInstance() {
		// The load is attempted again on each call while keyStore is still null, so a failed first
		// load gets another try later.
		if (INSTANCE.keyStore == null) {
			try {
				INSTANCE.loadKeyStoreFromFile();
			} catch (Exception exception) {
				logger.error("Cannot get DunesSecurityCache instance!", exception);
			}
		}
		return INSTANCE;
	}
	
	/**
	 * Get SSL keystore.
	 *
	 * @return SSL keystore
	 */
	public KeyStore getKeyStore() {
		synchronized (thread_lock) {
			return keyStore;
		}
	}
	
	/**
	 * Refresh SSL certificate cache.
	 */
	public void refreshCache() {
		try {
			// The keystore is reloaded unconditionally, even when one is already held.
			loadKeyStoreFromFile();
			logger.debug("Dunes security cache refreshed!");
		} catch (Exception exception) {
			System.out.println("Cannot refresh security cache!");
			exception.printStackTrace();
		}
	}
}
