/*
 * Declares the remote operations for managing X509 certificates. They list, import and remove
 * certificates, read the self certificate, produce a signing request for it and check a signature
 * against a given certificate. Every method may throw RemoteException as well as
 * DunesServerException. Each carries a VSOMethodId whose string matches the method name, plus an
 * empty VSOAllowedLicense annotation.
 */
package ch.dunes.model.x509;

import ch.dunes.model.annotation.VSOAllowedLicense;
import ch.dunes.model.annotation.VSOMethodId;
import ch.dunes.util.DunesServerException;

import java.rmi.RemoteException;
import java.security.cert.X509Certificate;

/**
 * Import and removal report their outcome as a boolean, while checkSignature returns nothing, so a
 * caller can learn its result only from whether it throws.
 */
public interface ICertificateFactory
{

	/**
	 * Returns all certificates available in this certificate factory.
	 * 
	 * @return An array of all X509Certificates available.
	 */
	@VSOMethodId("getAvailableCertificates")
	@VSOAllowedLicense()
	public X509Certificate[] getAvailableCertificates()
			throws DunesServerException, RemoteException;


	/**
	 * Imports a certificate.
	 * 
	 * @param cert
	 *            The X509Certificate to be imported
	 * @param force
	 *            Whether the import is forced
	 * 
	 * @return True if the certificate was imported successfully else false.
	 */
	@VSOMethodId("importCertificate")
	@VSOAllowedLicense()
	public boolean importCertificate(X509Certificate cert, boolean force)
			throws DunesServerException, RemoteException;


	/**
	 * Removes a certificate.
	 * 
	 * @param cert
	 *            The X509Certificate to be removed
	 * 
	 * @return True if the certificate was removed successfully else false.
	 */
	@VSOMethodId("removeCertificate")
	@VSOAllowedLicense()
	public boolean removeCertificate(X509Certificate cert)
			throws DunesServerException, RemoteException;


	/**
	 * Returns the certificate which is configured as self certificate.
	 * 
	 * @return The certificate which is configured as self certificate.
	 */
	@VSOMethodId("getSelfCertificate")
	@VSOAllowedLicense()
	public X509Certificate getSelfCertificate()
			throws DunesServerException, RemoteException;


	/**
	 * Creates a certificate signing request for the self certificate.
	 * @return The certificate signing request.
	 */
	@VSOMethodId("createSelfCertificateSigningRequest")
	@VSOAllowedLicense()
	public byte[] createSelfCertificateSigningRequest()
			throws DunesServerException, RemoteException;


	/**
	 * Checks the simpleDataToBeSigned and simpleDataSignature with the given certificate.
	 * 
	 * @param cert
	 *            The certificate to check against
	 * @param simpleDataToBeSigned
	 *            The signed data
	 * @param simpleDataSignature
	 *            The signature of the data
	 */	
	@VSOMethodId("checkSignature")
	@VSOAllowedLicense()
	public void checkSignature(X509Certificate cert, 
			byte[] simpleDataToBeSigned, byte[] simpleDataSignature)
			throws RemoteException, DunesServerException;

}
