package ch.dunes.model.dunes;

import java.rmi.RemoteException;
import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;

import ch.dunes.crypto.KeyStoreManager;
import ch.dunes.crypto.KeyStoreManagerException;
import ch.dunes.util.DunesServerException;

/**
 * Server side signing of model contents with the server's own key, and checking of signatures.
 */
public class ContentSignatureHelper {

	private final KeyStoreManager keyStoreManager;

	public ContentSignatureHelper(KeyStoreManager keyStoreManager) {
		this.keyStoreManager = keyStoreManager;
	}

	/**
	 * Signs the data of the content with the server's key and stores the signature through the
	 * factory, owned by the server's certificate name. An existing signature of the content is
	 * replaced when replaceExisting is true and kept otherwise. A content without data to sign is
	 * left unsigned.
	 */
	public void signContent(IContentApproval content, IDunesObjectFactory factory, boolean replaceExisting)
			throws RemoteException, DunesServerException {
		byte[] data = content.getDataToSign();
		if (data == null) {
			return;
		}
		ContentSignature existing = factory.getContentSignature(content.getId());
		if (existing != null && !replaceExisting) {
			return;
		}
		ContentSignature signature = existing != null ? existing : new ContentSignature(null);
		try {
			signature.setSignature(keyStoreManager.createSignature(data));
			signature.setSignatureOwner(keyStoreManager.getSelfName());
		} catch (GeneralSecurityException e) {
			throw new DunesServerException("Unable to sign content " + content.getId(), e);
		} catch (KeyStoreManagerException e) {
			throw new DunesServerException("Unable to sign content " + content.getId(), e);
		}
		signature.setDunesObjectId(content.getId());
		if (existing != null) {
			factory.updateContentSignature(signature);
		} else {
			signature = factory.insertContentSignature(signature);
		}
		content.setContentSignature(signature);
	}

	/**
	 * Throws a DunesServerException unless the signature of the content verifies with the
	 * certificate.
	 */
	public void checkSignatureAndRaise(X509Certificate cert, byte[] signature, byte[] content) throws DunesServerException {
		if (cert == null) {
			throw new DunesServerException("No certificate to check the signature with");
		}
		if (signature == null || content == null) {
			throw new DunesServerException("Nothing signed to check");
		}
		boolean valid;
		try {
			valid = KeyStoreManager.verifySignature(cert, signature, content);
		} catch (GeneralSecurityException e) {
			throw new DunesServerException("Unable to check the signature", e);
		}
		if (!valid) {
			throw new DunesServerException("Invalid signature for certificate " + cert.getSubjectX500Principal().getName());
		}
	}
}
