/*
 * Decides server trust by building a default-algorithm trust manager over the DunesSecurityCache
 * keystore and handing it the certificate chain. Failures are rethrown with their own messages.
 * The keystore is fetched on every check, so a refreshCache takes effect at the next handshake. A
 * null keystore, a factory error or the absence of an X509 trust manager all end in
 * CertificateException, which fails the handshake.
 */
package ch.dunes.security;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * SSL trust manager checking server certificates against the security cache keystore.
 */
public class DunesTrustManager implements X509TrustManager {
	
	public void checkClientTrusted(X509Certificate certArr[], String authType) {
		// simply allow Client certs
	}
	
	public void checkServerTrusted(X509Certificate certChainArr[], String authType) throws CertificateException {
		KeyStore keyStore = DunesSecurityCache.getInstance().getKeyStore();
		if (keyStore == null)
			throw new CertificateException("KeyStore was not initialized.");
		X509TrustManager keyStoreTrustManager = null;
		try {
			// A new factory is built per check, so it always sees the keystore currently held by
			// the cache.
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			tmf.init(keyStore);
			// The first X509 trust manager the factory returns is used; any others are ignored.
			for (TrustManager tm : tmf.getTrustManagers()) {
				if (tm instanceof X509TrustManager) {
					keyStoreTrustManager = (X509TrustManager) tm;
					break;
				}
			}
		} catch (GeneralSecurityException e) {
			throw new CertificateException("KeyStore was not initialized.", e);
		}
		if (keyStoreTrustManager == null)
			throw new CertificateException("KeyStore was not initialized.");
		// the chain must be valid and lead to a certificate of the security cache keystore
		try {
			// The delegate rejects chains that do not lead to a trusted entry of the keystore, and
			// its exception is kept as the cause.
			keyStoreTrustManager.checkServerTrusted(certChainArr, authType);
		} catch (CertificateException e) {
			throw new CertificateException("Certificate is not in JSSECA store.", e);
		}
	}
	
	public X509Certificate[] getAcceptedIssuers() {
		return null;
	}
}
