/*
 * Verifies the content signature of an approvable object. It reloads the signature through the
 * factory, then finds a certificate whose issuer name matches the recorded signature owner: first
 * the factory's own certificate, then its available certificates. The certificate, signature bytes
 * and signed data are then handed to KeyStoreManager. It returns false for unsigned objects and
 * true once verification returns; failures surface as exceptions.
 */
package ch.dunes.vso.app.x509;

import ch.dunes.crypto.KeyStoreManager;
import ch.dunes.model.IVSOFactory;
import ch.dunes.model.dunes.ContentSignature;
import ch.dunes.model.dunes.IContentApproval;
import ch.dunes.util.Localizator;

import java.security.SignatureException;
import java.security.cert.X509Certificate;

import sun.security.x509.X500Name;

public class ContentApprovalHelper {

	/**
	 * localizator used by this class.
	 */
	protected static Localizator _local = new Localizator(
			ContentApprovalHelper.class.getClassLoader(),
			"ch/dunes/vso/app/x509/CertificatePanel");

	private ContentApprovalHelper() {
		super();
	}

	public static boolean checkSignature(IVSOFactory factory, IContentApproval obj)
			throws Exception, SignatureException {

		obj.invalidate();
		obj.loadContentSignature(factory);
		if (obj.hasContentSignature()) {
			ContentSignature sig = obj.getContentSignature();
			byte[] sign = sig.getSignature();
			byte[] data = obj.getDataToSign();
			X509Certificate cert = null;
			X500Name signOwner = new X500Name(sig.getSignatureOwner());

			X509Certificate self_cert = factory.getSelfCertificate(); 
			X500Name self_name = new X500Name(factory.getSelfCertificate()
					.getIssuerX500Principal().getName());
			// Names are compared as parsed X500Name objects, not as raw strings.
			if (self_name.equals(signOwner)) {
				cert = self_cert;
			}

			// The available certificates are searched only when the self certificate's issuer does
			// not match, and the first match wins.
			if (cert == null) {
				for (X509Certificate cand : factory.getAvailableCertificates()) {
					X500Name candName = new X500Name(cand
							.getIssuerX500Principal().getName());
					if (candName.equals(signOwner)) {
						cert = cand;
						break;
					}
				}
			}

			KeyStoreManager.verifySignature(cert, sign, data);
			// Reached only if verifySignature returned without throwing.
			return true;
		} else {
			// obj is not signed.
			return false;
		}
	}
}
