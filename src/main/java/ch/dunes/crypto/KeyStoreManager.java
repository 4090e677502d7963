package ch.dunes.crypto;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.InvalidKeySpecException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;
import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.x509.X509Name;
import org.bouncycastle.jce.PKCS10CertificationRequest;
import org.bouncycastle.jce.X509Principal;
import org.bouncycastle.x509.X509V3CertificateGenerator;

/**
 * The server's keystore: its own key pair and certificate (alias SELF), and the certificates it
 * imported (aliases starting with the prefix the caller gives, such as "CERT"). The keystore is
 * read from and written to a KeyStoreDatasource, protected by the password of a
 * KeyStorePasswordSource. The static helpers build the ciphers and signatures used to sign,
 * encrypt and check packages and exported files.
 */
public class KeyStoreManager {

	public static final String KEY_ALGORITHME = "RSA";

	public static final String SIGNATURE_ALGORITHME = "SHA256withRSA";

	public static final String SECRET_KEY_ALGORITHME = "DES";

	private static final String PASSWORD_CIPHER_ALGORITHME = "PBEWithMD5AndDES";

	private static final byte[] PASSWORD_CIPHER_SALT = { (byte) 0x3c, (byte) 0x91, (byte) 0x07, (byte) 0xd5,
			(byte) 0x6a, (byte) 0x2e, (byte) 0xb8, (byte) 0x44 };

	private static final int PASSWORD_CIPHER_ITERATIONS = 20;

	private static final String KEYSTORE_TYPE = "PKCS12";

	private static final String SELF_ALIAS = "SELF";

	private static final int KEY_SIZE = 2048;

	private static final long VALIDITY_MS = 10L * 365 * 24 * 3600 * 1000;

	private final KeyStorePasswordSource passwordSource;

	private final KeyStoreDatasource datasource;

	private KeyStore keyStore;

	public KeyStoreManager(KeyStorePasswordSource passwordSource, KeyStoreDatasource datasource) {
		this.passwordSource = passwordSource;
		this.datasource = datasource;
	}

	// ------------------------------------------------------------------
	// Life cycle
	// ------------------------------------------------------------------

	/**
	 * Starts an empty keystore (no self certificate yet).
	 */
	public synchronized void init() throws KeyStoreException, NoSuchAlgorithmException, CertificateException,
			IOException {
		KeyStore ks = KeyStore.getInstance(KEYSTORE_TYPE);
		ks.load(null, null);
		keyStore = ks;
	}

	/**
	 * Reads the keystore from the data source.
	 */
	public synchronized void load() throws KeyStoreManagerException, KeyStoreException, NoSuchAlgorithmException,
			CertificateException, IOException {
		byte[] data = datasource.loadKeyStore();
		if (data == null) {
			throw new KeyStoreManagerException("No keystore stored");
		}
		KeyStore ks = KeyStore.getInstance(KEYSTORE_TYPE);
		ks.load(new ByteArrayInputStream(data), passwordSource.getPassword());
		keyStore = ks;
	}

	/**
	 * Writes the keystore to the data source.
	 */
	public synchronized void save() throws KeyStoreException, NoSuchAlgorithmException, CertificateException,
			IOException, KeyStoreManagerException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		getKeyStore().store(out, passwordSource.getPassword());
		datasource.saveKeyStore(out.toByteArray());
	}

	/**
	 * Creates the server's key pair and its self-signed certificate with the given name, and saves
	 * the keystore.
	 *
	 * @return false when the stored keystore already holds a self certificate (it is then left
	 *         as it is)
	 */
	public synchronized boolean create(X509Name name) throws KeyStoreManagerException, GeneralSecurityException,
			IOException {
		if (keyStore == null) {
			if (datasource.keyStoreExists()) {
				load();
			} else {
				init();
			}
		}
		if (keyStore.isKeyEntry(SELF_ALIAS)) {
			return false;
		}
		KeyPairGenerator generator = KeyPairGenerator.getInstance(KEY_ALGORITHME);
		generator.initialize(KEY_SIZE);
		KeyPair pair = generator.generateKeyPair();

		X509V3CertificateGenerator certGenerator = new X509V3CertificateGenerator();
		long now = System.currentTimeMillis();
		certGenerator.setSerialNumber(BigInteger.valueOf(now));
		// The name is written the way it reads, so the certificate's name reads back the same.
		X500Principal principal = new X500Principal(name.toString());
		certGenerator.setIssuerDN(principal);
		certGenerator.setSubjectDN(principal);
		certGenerator.setNotBefore(new Date(now - 24L * 3600 * 1000));
		certGenerator.setNotAfter(new Date(now + VALIDITY_MS));
		certGenerator.setPublicKey(pair.getPublic());
		certGenerator.setSignatureAlgorithm(SIGNATURE_ALGORITHME);
		X509Certificate cert = toX509(certGenerator.generate(pair.getPrivate()));

		keyStore.setKeyEntry(SELF_ALIAS, pair.getPrivate(), passwordSource.getPassword(), new Certificate[] { cert });
		save();
		return true;
	}

	// ------------------------------------------------------------------
	// Self certificate
	// ------------------------------------------------------------------

	/**
	 * @return the server's own certificate, null when none was created yet
	 */
	public synchronized X509Certificate getSelfCertificate() throws KeyStoreException {
		if (keyStore == null) {
			return null;
		}
		return (X509Certificate) keyStore.getCertificate(SELF_ALIAS);
	}

	/**
	 * @return the X.500 name of the server's own certificate
	 */
	public synchronized String getSelfName() throws KeyStoreException {
		X509Certificate self = getSelfCertificate();
		if (self == null) {
			throw new KeyStoreException("The keystore has no self certificate");
		}
		return self.getSubjectX500Principal().getName();
	}

	public synchronized boolean isSelfCertificate(X509Certificate cert) throws KeyStoreException {
		X509Certificate self = getSelfCertificate();
		return self != null && cert != null && self.equals(cert);
	}

	/**
	 * Writes the server's certificate, DER encoded, or PEM encoded when pem is true.
	 */
	public void exportSelfCertificate(OutputStream out, boolean pem) throws KeyStoreException,
			CertificateEncodingException, IOException {
		X509Certificate self = getSelfCertificate();
		if (self == null) {
			throw new KeyStoreException("The keystore has no self certificate");
		}
		if (pem) {
			String text = "-----BEGIN CERTIFICATE-----\n"
					+ Base64.getMimeEncoder(64, new byte[] { '\n' }).encodeToString(self.getEncoded())
					+ "\n-----END CERTIFICATE-----\n";
			out.write(text.getBytes("US-ASCII"));
		} else {
			out.write(self.getEncoded());
		}
		out.flush();
	}

	/**
	 * A PKCS#10 request for the server's key, to have its certificate signed by an authority.
	 */
	public synchronized PKCS10CertificationRequest createCertificateSigningRequest() throws KeyStoreException,
			KeyStoreManagerException {
		X509Certificate self = getSelfCertificate();
		if (self == null) {
			throw new KeyStoreManagerException("The keystore has no self certificate");
		}
		try {
			return new PKCS10CertificationRequest(SIGNATURE_ALGORITHME, new X509Principal(self
					.getSubjectX500Principal().getEncoded()), self.getPublicKey(), null, getSelfPrivateKey(), null);
		} catch (GeneralSecurityException | IOException ex) {
			throw new KeyStoreManagerException("Unable to create the certificate signing request", ex);
		}
	}

	/**
	 * Installs the certificate chain an authority sent back for the server's key, and saves the
	 * keystore.
	 */
	public synchronized void installCertificateSigningReply(Collection<? extends Certificate> reply)
			throws KeyStoreException, KeyStoreManagerException, CertificateException {
		X509Certificate self = getSelfCertificate();
		if (self == null) {
			throw new KeyStoreManagerException("The keystore has no self certificate");
		}
		List<Certificate> chain = new ArrayList<Certificate>();
		for (Certificate cert : reply) {
			if (cert.getPublicKey().equals(self.getPublicKey())) {
				chain.add(0, cert);
			} else {
				chain.add(cert);
			}
		}
		if (chain.isEmpty() || !chain.get(0).getPublicKey().equals(self.getPublicKey())) {
			throw new KeyStoreManagerException("The reply holds no certificate for the server's key");
		}
		keyStore.setKeyEntry(SELF_ALIAS, getSelfPrivateKey(), passwordSource.getPassword(), chain
				.toArray(new Certificate[chain.size()]));
		saveOrFail();
	}

	// ------------------------------------------------------------------
	// Imported certificates
	// ------------------------------------------------------------------

	/**
	 * @return the imported certificates whose alias starts with prefix
	 */
	public synchronized X509Certificate[] getAllImportedCertificates(String prefix) throws KeyStoreException {
		List<X509Certificate> result = new ArrayList<X509Certificate>();
		if (keyStore != null) {
			for (Enumeration<String> aliases = keyStore.aliases(); aliases.hasMoreElements();) {
				String alias = aliases.nextElement();
				if (keyStore.isCertificateEntry(alias) && alias.toUpperCase().startsWith(prefix.toUpperCase())) {
					result.add((X509Certificate) keyStore.getCertificate(alias));
				}
			}
		}
		return result.toArray(new X509Certificate[result.size()]);
	}

	/**
	 * Adds a certificate under an alias made of prefix and its fingerprint. A self-signed
	 * certificate must carry a valid signature. The keystore is not saved.
	 *
	 * @param overwrite when false, a certificate already in the keystore is refused
	 * @return the alias of the certificate
	 */
	public synchronized String importCertificate(X509Certificate cert, String prefix, boolean overwrite)
			throws KeyStoreException, InvalidKeyException, CertificateException, NoSuchAlgorithmException,
			NoSuchProviderException, SignatureException, KeyStoreManagerException {
		if (cert == null) {
			throw new KeyStoreManagerException("No certificate to import");
		}
		if (cert.getSubjectX500Principal().equals(cert.getIssuerX500Principal())) {
			cert.verify(cert.getPublicKey());
		}
		String alias = prefix + "-" + getCertFingerPrint("SHA-1", cert).replace(":", "").toLowerCase();
		if (getKeyStore().containsAlias(alias) && !overwrite) {
			throw new KeyStoreManagerException("Certificate already imported");
		}
		keyStore.setCertificateEntry(alias, cert);
		return alias;
	}

	/**
	 * Removes an imported certificate and saves the keystore.
	 *
	 * @return false when the certificate was not in the keystore
	 */
	public synchronized boolean removeCertificate(X509Certificate cert) throws KeyStoreException,
			KeyStoreManagerException {
		String alias = getKeyStore().getCertificateAlias(cert);
		if (alias == null || !keyStore.isCertificateEntry(alias)) {
			return false;
		}
		keyStore.deleteEntry(alias);
		saveOrFail();
		return true;
	}

	public synchronized boolean hasCertificate(X509Certificate cert) throws KeyStoreException {
		return cert != null && keyStore != null && keyStore.getCertificateAlias(cert) != null;
	}

	/**
	 * @return true when the certificate is signed by a key of this keystore (its own or an
	 *         imported certificate's)
	 */
	public synchronized boolean isTrusted(X509Certificate cert) throws KeyStoreException {
		if (cert == null || keyStore == null) {
			return false;
		}
		for (Enumeration<String> aliases = keyStore.aliases(); aliases.hasMoreElements();) {
			Certificate known = keyStore.getCertificate(aliases.nextElement());
			if (known == null) {
				continue;
			}
			try {
				cert.verify(known.getPublicKey());
				return true;
			} catch (GeneralSecurityException ex) {
				// not signed by this one
			}
		}
		return false;
	}

	/**
	 * @return the certificate of this keystore whose subject is the given X.500 name, or null
	 */
	public synchronized X509Certificate getCertificateWithName(String name) throws KeyStoreException {
		if (name == null || keyStore == null) {
			return null;
		}
		X500Principal principal;
		try {
			principal = new X500Principal(name);
		} catch (IllegalArgumentException ex) {
			principal = null;
		}
		for (Enumeration<String> aliases = keyStore.aliases(); aliases.hasMoreElements();) {
			Certificate cert = keyStore.getCertificate(aliases.nextElement());
			if (cert instanceof X509Certificate) {
				X500Principal subject = ((X509Certificate) cert).getSubjectX500Principal();
				if (subject.equals(principal) || subject.getName().equals(name)) {
					return (X509Certificate) cert;
				}
			}
		}
		return null;
	}

	// ------------------------------------------------------------------
	// Import and export of the whole keystore
	// ------------------------------------------------------------------

	/**
	 * @return the keystore (PKCS#12) protected by password, or by the keystore's own password
	 *         when usePassword is false
	 */
	public synchronized ByteArrayOutputStream exportKeyStoreToFOS(String password, boolean usePassword)
			throws KeyStoreException, KeyStoreManagerException, IOException {
		char[] exportPassword = usePassword ? password.toCharArray() : passwordSource.getPassword();
		try {
			KeyStore export = KeyStore.getInstance(KEYSTORE_TYPE);
			export.load(null, null);
			for (Enumeration<String> aliases = getKeyStore().aliases(); aliases.hasMoreElements();) {
				String alias = aliases.nextElement();
				if (keyStore.isKeyEntry(alias)) {
					Key key = keyStore.getKey(alias, passwordSource.getPassword());
					export.setKeyEntry(alias, key, exportPassword, keyStore.getCertificateChain(alias));
				} else {
					export.setCertificateEntry(alias, keyStore.getCertificate(alias));
				}
			}
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			export.store(out, exportPassword);
			return out;
		} catch (KeyStoreException ex) {
			throw ex;
		} catch (GeneralSecurityException ex) {
			throw new KeyStoreManagerException("Unable to export the keystore", ex);
		}
	}

	/**
	 * Replaces the keystore by the one in a file (PKCS#12 or JKS): its first private key becomes
	 * the server's key, its other certificates are imported. The keystore is then saved.
	 */
	public synchronized void importKeyStore(String path, String password, boolean usePassword) throws Exception {
		char[] filePassword = usePassword ? password.toCharArray() : passwordSource.getPassword();
		KeyStore source = null;
		Exception failure = null;
		for (String type : new String[] { KEYSTORE_TYPE, "JKS" }) {
			InputStream in = new FileInputStream(path);
			try {
				source = KeyStore.getInstance(type);
				source.load(in, filePassword);
				break;
			} catch (Exception ex) {
				source = null;
				failure = ex;
			} finally {
				in.close();
			}
		}
		if (source == null) {
			throw new KeyStoreManagerException("Unable to read keystore '" + path + "'", failure);
		}
		KeyStore ks = KeyStore.getInstance(KEYSTORE_TYPE);
		ks.load(null, null);
		boolean hasSelf = false;
		for (Enumeration<String> aliases = source.aliases(); aliases.hasMoreElements();) {
			String alias = aliases.nextElement();
			if (!hasSelf && source.isKeyEntry(alias)) {
				Key key = source.getKey(alias, filePassword);
				if (key instanceof PrivateKey) {
					ks.setKeyEntry(SELF_ALIAS, key, passwordSource.getPassword(), source.getCertificateChain(alias));
					hasSelf = true;
				}
			} else if (source.isCertificateEntry(alias)) {
				ks.setCertificateEntry(alias, source.getCertificate(alias));
			}
		}
		if (!hasSelf) {
			throw new KeyStoreManagerException("Keystore '" + path + "' holds no private key");
		}
		keyStore = ks;
		save();
	}

	// ------------------------------------------------------------------
	// Signatures and ciphers with the server's key
	// ------------------------------------------------------------------

	public byte[] createSignature(byte[] data) throws KeyStoreException, KeyStoreManagerException,
			NoSuchAlgorithmException, InvalidKeyException, SignatureException {
		Signature signature = Signature.getInstance(SIGNATURE_ALGORITHME);
		signature.initSign(getSelfPrivateKey());
		signature.update(data);
		return signature.sign();
	}

	public Cipher createSelfPrivateCipherDecrypter() throws KeyStoreException, KeyStoreManagerException,
			NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException {
		Cipher cipher = Cipher.getInstance(KEY_ALGORITHME);
		cipher.init(Cipher.DECRYPT_MODE, getSelfPrivateKey());
		return cipher;
	}

	/**
	 * A decrypter with the secret key made from the keystore's password.
	 */
	public Cipher createSelfSecretCipherDecrypter() throws GeneralSecurityException {
		return createSecretKeyCipher(Cipher.DECRYPT_MODE, createSecretKey(new String(passwordSource.getPassword())));
	}

	/**
	 * Decrypts with the server's private key what was encrypted for its certificate.
	 */
	public void decrypteFromConsumer(InputStream in, OutputStream out) throws IOException,
			GeneralSecurityException, KeyStoreManagerException {
		Cipher cipher = createSelfPrivateCipherDecrypter();
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int read;
		while ((read = in.read(buffer)) >= 0) {
			data.write(buffer, 0, read);
		}
		out.write(cipher.doFinal(data.toByteArray()));
		out.flush();
	}

	// ------------------------------------------------------------------
	// Static helpers
	// ------------------------------------------------------------------

	public static boolean verifySignature(X509Certificate cert, byte[] signatureData, byte[] data)
			throws NoSuchAlgorithmException, InvalidKeyException, SignatureException {
		Signature signature = Signature.getInstance(SIGNATURE_ALGORITHME);
		signature.initVerify(cert);
		signature.update(data);
		return signature.verify(signatureData);
	}

	/**
	 * @return the digest of the encoded certificate with the given algorithm ("MD5", "SHA-1"),
	 *         as upper-case hexadecimal bytes separated by ':'
	 */
	public static String getCertFingerPrint(String algorithm, X509Certificate cert) throws NoSuchAlgorithmException,
			CertificateEncodingException {
		byte[] digest = MessageDigest.getInstance(algorithm).digest(cert.getEncoded());
		StringBuilder sb = new StringBuilder();
		for (int ii = 0; ii < digest.length; ii++) {
			if (ii > 0) {
				sb.append(':');
			}
			sb.append(String.format("%02X", digest[ii] & 0xFF));
		}
		return sb.toString();
	}

	/**
	 * @return the common name (CN) of the certificate's subject, or its whole name when it has
	 *         none
	 */
	public static String getCommonNameName(X509Certificate cert) {
		String name = cert.getSubjectX500Principal().getName();
		try {
			for (Rdn rdn : new LdapName(name).getRdns()) {
				if ("CN".equalsIgnoreCase(rdn.getType())) {
					return rdn.getValue().toString();
				}
			}
		} catch (Exception ex) {
			// not an LDAP name: the whole name is used
		}
		return name;
	}

	public static X509Certificate loadCertificate(InputStream in) throws CertificateException {
		return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
	}

	public static Cipher createPublicKeyCipherEncrypter(PublicKey key) throws NoSuchAlgorithmException,
			NoSuchPaddingException, InvalidKeyException {
		Cipher cipher = Cipher.getInstance(KEY_ALGORITHME);
		cipher.init(Cipher.ENCRYPT_MODE, key);
		return cipher;
	}

	public static KeyGenerator getSecretKeyGenerator() throws NoSuchAlgorithmException {
		return KeyGenerator.getInstance(SECRET_KEY_ALGORITHME);
	}

	public static SecretKeyFactory getSecretKeyFactory() throws NoSuchAlgorithmException {
		return SecretKeyFactory.getInstance(SECRET_KEY_ALGORITHME);
	}

	/**
	 * A secret key made from the bytes of a password (padded to the key's size).
	 */
	public static SecretKey createSecretKey(String password) throws InvalidKeyException, NoSuchAlgorithmException,
			InvalidKeySpecException {
		byte[] pass = password.getBytes();
		byte[] keyData = new byte[Math.max(DESKeySpec.DES_KEY_LEN, pass.length)];
		System.arraycopy(pass, 0, keyData, 0, pass.length);
		return getSecretKeyFactory().generateSecret(new DESKeySpec(keyData));
	}

	public static Cipher createSecretKeyCipher(int mode, SecretKey key) throws InvalidKeyException,
			NoSuchAlgorithmException, NoSuchPaddingException, InvalidAlgorithmParameterException {
		Cipher cipher = Cipher.getInstance(key.getAlgorithm());
		cipher.init(mode, key);
		return cipher;
	}

	/**
	 * A password based cipher (encrypt or decrypt mode) for exported files.
	 */
	public static Cipher createPasswordSymetricCipher(String password, int mode) throws InvalidKeyException,
			InvalidKeySpecException, NoSuchAlgorithmException, NoSuchPaddingException,
			InvalidAlgorithmParameterException {
		SecretKey key = SecretKeyFactory.getInstance(PASSWORD_CIPHER_ALGORITHME).generateSecret(
				new PBEKeySpec(password.toCharArray()));
		Cipher cipher = Cipher.getInstance(PASSWORD_CIPHER_ALGORITHME);
		cipher.init(mode, key, new PBEParameterSpec(PASSWORD_CIPHER_SALT, PASSWORD_CIPHER_ITERATIONS));
		return cipher;
	}

	// ------------------------------------------------------------------
	// Internals
	// ------------------------------------------------------------------

	private KeyStore getKeyStore() throws KeyStoreException {
		if (keyStore == null) {
			throw new KeyStoreException("Keystore not loaded");
		}
		return keyStore;
	}

	private PrivateKey getSelfPrivateKey() throws KeyStoreException, KeyStoreManagerException {
		try {
			Key key = getKeyStore().getKey(SELF_ALIAS, passwordSource.getPassword());
			if (!(key instanceof PrivateKey)) {
				throw new KeyStoreManagerException("The keystore has no private key");
			}
			return (PrivateKey) key;
		} catch (GeneralSecurityException ex) {
			if (ex instanceof KeyStoreException) {
				throw (KeyStoreException) ex;
			}
			throw new KeyStoreManagerException("Unable to read the private key", ex);
		}
	}

	private void saveOrFail() throws KeyStoreManagerException {
		try {
			save();
		} catch (KeyStoreManagerException ex) {
			throw ex;
		} catch (Exception ex) {
			throw new KeyStoreManagerException("Unable to save the keystore", ex);
		}
	}

	private static X509Certificate toX509(X509Certificate cert) throws CertificateException {
		return loadCertificate(new ByteArrayInputStream(cert.getEncoded()));
	}
}
