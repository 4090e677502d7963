/*
 * Tests KeyStoreManager on keystore files kept in a per-test temporary directory. newManager opens
 * every file with the same password source, so a second manager on the same file name reads what
 * the first one wrote. That is how the tests check that creating, saving and removing reach the
 * file, and not just the manager in memory.
 */
package ch.dunes.crypto;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.dunes.util.EncryptHelper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Path;
import java.security.cert.X509Certificate;

import javax.crypto.Cipher;
import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.x509.X509Name;
import org.bouncycastle.jce.PKCS10CertificationRequest;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The server keystore: its certificate, the certificates it imports and trusts, signatures, and
 * the password cipher of exported files.
 */
class KeyStoreManagerTest {

	/**
	 * JUnit gives each test a fresh directory, so a keystore file written by one test is never
	 * seen by another.
	 */
	@TempDir
	Path dir;

	/**
	 * Every manager gets the password "dunesks"; a manager reopening another one's file must use
	 * the same password to load it.
	 */
	private KeyStoreManager newManager(String name) {
		return new KeyStoreManager(new SimplePasswordSource("dunesks"), new FileDatasource(new File(dir.toFile(),
				name).getPath()));
	}

	@Test
	void createdCertificateIsStoredSignsAndIsCreatedOnce() throws Exception {
		KeyStoreManager ksm = newManager("server.ks");
		assertTrue(ksm.create(new X509Name("CN=Test Server,O=Example")));
		X509Certificate self = ksm.getSelfCertificate();
		assertEquals("CN=Test Server,O=Example", ksm.getSelfName());
		assertTrue(ksm.isSelfCertificate(self));

		// A second create with another name returns false, and the certificate loaded afterwards
		// is still the first one, so create never replaces a keystore that already exists.
		KeyStoreManager reloaded = newManager("server.ks");
		assertFalse(reloaded.create(new X509Name("CN=Other")));
		reloaded.load();
		assertEquals(self, reloaded.getSelfCertificate());

		byte[] data = "package content".getBytes();
		byte[] signature = reloaded.createSignature(data);
		assertTrue(KeyStoreManager.verifySignature(self, signature, data));
		// The signature is bound to the exact bytes signed: the same certificate rejects it for
		// any other data.
		assertFalse(KeyStoreManager.verifySignature(self, signature, "changed content".getBytes()));

		// The signing request must pass its own signature check and carry the same public key and
		// subject as the self certificate it was made from.
		PKCS10CertificationRequest csr = reloaded.createCertificateSigningRequest();
		assertTrue(csr.verify(null));
		assertEquals(self.getPublicKey(), csr.getPublicKey(null));
		assertEquals(self.getSubjectX500Principal(), new X500Principal(csr.getCertificationRequestInfo().getSubject()
				.getEncoded()));
	}

	/**
	 * The manager's own certificate is trusted without an import; a partner's certificate is
	 * trusted only once imported under the "CERT" alias.
	 */
	@Test
	void importedCertificatesAreListedTrustedAndRemoved() throws Exception {
		KeyStoreManager server = newManager("server.ks");
		server.create(new X509Name("CN=Server"));
		KeyStoreManager other = newManager("other.ks");
		other.create(new X509Name("CN=Partner"));
		X509Certificate partner = other.getSelfCertificate();

		assertFalse(server.hasCertificate(partner));
		assertFalse(server.isTrusted(partner));
		assertTrue(server.isTrusted(server.getSelfCertificate()));
		assertNotNull(server.importCertificate(partner, "CERT", false));
		server.save();
		// A certificate that is already imported is refused with KeyStoreManagerException rather
		// than being added twice.
		assertThrows(KeyStoreManagerException.class, () -> server.importCertificate(partner, "CERT", false));
		assertTrue(server.hasCertificate(partner));
		assertTrue(server.isTrusted(partner));
		assertArrayEquals(new X509Certificate[] { partner }, server.getAllImportedCertificates("CERT"));
		assertEquals(partner, server.getCertificateWithName("CN=Partner"));

		// The first removal returns true and the second returns false. A reload without an
		// explicit save then finds no imported certificate, so the removal reached the file.
		assertTrue(server.removeCertificate(partner));
		assertFalse(server.removeCertificate(partner));
		KeyStoreManager reloaded = newManager("server.ks");
		reloaded.load();
		assertEquals(0, reloaded.getAllImportedCertificates("CERT").length);
		assertNull(reloaded.getCertificateWithName("CN=Partner"));
	}

	/**
	 * Bytes encrypted with the owner's public key come back through decrypteFromConsumer, which
	 * reads the cipher text from one stream and writes the plain bytes to the other.
	 */
	@Test
	void secretIsEncryptedForACertificateAndDecryptedByItsOwner() throws Exception {
		KeyStoreManager owner = newManager("owner.ks");
		owner.create(new X509Name("CN=Owner"));
		byte[] secret = KeyStoreManager.getSecretKeyGenerator().generateKey().getEncoded();
		byte[] encrypted = KeyStoreManager.createPublicKeyCipherEncrypter(owner.getSelfCertificate().getPublicKey())
				.doFinal(secret);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		owner.decrypteFromConsumer(new ByteArrayInputStream(encrypted), out);
		assertArrayEquals(secret, out.toByteArray());

		// Loading the exported certificate back gives a certificate equal to the self certificate.
		ByteArrayOutputStream cert = new ByteArrayOutputStream();
		owner.exportSelfCertificate(cert, false);
		assertEquals(owner.getSelfCertificate(), KeyStoreManager.loadCertificate(new ByteArrayInputStream(cert
				.toByteArray())));
	}

	@Test
	void passwordCipherRoundTripsAndNeedsTheSamePassword() throws Exception {
		String secret = "jdbc password";
		assertEquals(secret, EncryptHelper.decrypt(EncryptHelper.encrypt(secret, false), false));

		byte[] encrypted = KeyStoreManager.createPasswordSymetricCipher("export", Cipher.ENCRYPT_MODE).doFinal(
				secret.getBytes());
		assertEquals(secret, new String(KeyStoreManager.createPasswordSymetricCipher("export",
				Cipher.DECRYPT_MODE).doFinal(encrypted)));
		// With a wrong password, decryption either throws (for example on bad padding) or yields
		// other bytes; the lambda turns the second case into an exception so that assertThrows
		// covers both.
		assertThrows(Exception.class, () -> {
			byte[] clear = KeyStoreManager.createPasswordSymetricCipher("wrong", Cipher.DECRYPT_MODE).doFinal(
					encrypted);
			if (!new String(clear).equals(secret)) {
				throw new IllegalStateException("decrypted to other data");
			}
		});
	}
}
