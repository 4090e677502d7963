/*
 * Holds the state of one package import as a serializable bean: the package being imported, its
 * elements, the owner and signer certificates, flags from certificate and signature checks, the
 * encryption mode and the plugins the package uses. Import code fills it through the setters and
 * add methods, and later steps read the flags back. The element list and the certificate list are
 * the only members with logic: elements skip duplicates, and the certificate list is created on
 * first use.
 */
package ch.dunes.model.pkg.impexp;

import ch.dunes.model.pkg.PackagePluginUsage;

import java.io.Serializable;
import java.security.cert.X509Certificate;
import java.util.Vector;

/**
 * Container which contains all informations of the package import.
 * 
 */
public class PackageImport implements Serializable {

	/**
	 * Changing this value makes instances serialized under the old value fail to deserialize.
	 */
	private static final long serialVersionUID = 5L;

	/**
	 * no encryption mode
	 */
	public static final int CRYPTED_MODE_NONE = 0;
	
	/**
	 * secret key encryption mode
	 */
	public static final int CRYPTED_MODE_SECRET_KEY = 2;
	
	/**
	 * package elements to import
	 */
	private Vector<PackageImportElement> elements = new Vector<PackageImportElement>();
	
	/**
	 * package to import
	 */
	private ch.dunes.model.pkg.Package toImportPackage;
	
	/**
	 * certificate of the owner
	 */
	private X509Certificate ownerCertificate;
	
	/**
	 * is the owner certificate new
	 */
	private boolean newOwnerCertificate;
	
	/**
	 * is the certificate valid
	 */
	private boolean certificateValid;
	
	/**
	 * is the certificate trusted
	 */
	private boolean certificateTrusted;
	
	/**
	 * is the certificate is to import
	 */
	private boolean importCertificate;
	
	/**
	 * all certificate to import
	 */
	private Vector<X509Certificate> certificates;
	
	/**
	 * x500 name of the certificate
	 */
	private String x500Name;
	
	/**
	 * is the import verified
	 */
	private boolean verified;
	
	/**
	 * encryption mode of the package
	 */
	private int cryptedMode;
	
	/**
	 * used plugins of the package
	 */
	private Vector<PackagePluginUsage> usedPlugins = new Vector<PackagePluginUsage>();
	
	/**
	 * factory package
	 */
	private transient ch.dunes.model.pkg.Package factoryPackage;
	

	/**
	 * Returns the live vector, so additions made through it bypass the duplicate check in
	 * addPackageImportElements.
	 */
	public Vector<PackageImportElement> getElements() {
		return this.elements;
	}
	

	/**
	 * The duplicate check uses equals, which PackageImportElement does not override, so only the
	 * same instance is rejected. Two equal-looking elements can both be added.
	 */
	public void addPackageImportElements(PackageImportElement element){
		if(!this.elements.contains(element))
			this.elements.add(element);
	}
	
	/**
	 * Removes the first entry equal to the element and does nothing if it is absent.
	 */
	public void removePackageImportElements(PackageImportElement element) {
		this.elements.remove(element);
	}
	
	/**
	 * Returns null until addCertificate has been called at least once, so callers must handle null
	 * as well as an empty vector.
	 */
	public Vector<X509Certificate> getCertificates() {
		return this.certificates;
	}
	
	/**
	 * The vector is created lazily on the first add, and duplicates are not filtered here.
	 */
	public void addCertificate(X509Certificate certificate) {
		if(this.certificates == null)
			this.certificates = new Vector<X509Certificate>();
		this.certificates.add(certificate);
	}
	

	public boolean isVerified() {
		return verified;
	}


	public void setVerified(boolean verified) {
		this.verified = verified;
	}


	/**
	 * Defaults to 0, which equals CRYPTED_MODE_NONE, until set.
	 */
	public int getCryptedMode() {
		return this.cryptedMode;
	}


	/**
	 * Any int is stored unchecked, so values other than the two constants are kept as given.
	 */
	public void setCryptedMode(int cryptedMode) {
		this.cryptedMode = cryptedMode;
	}

	/**
	 * @return the toImportPackage
	 */
	public ch.dunes.model.pkg.Package getToImportPackage() {
		return toImportPackage;
	}

	/**
	 * @param toImportPackage the toImportPackage to set
	 */
	public void setToImportPackage(ch.dunes.model.pkg.Package toImportPackage) {
		this.toImportPackage = toImportPackage;
	}

	public X509Certificate getOwnerCertificate() {
		return ownerCertificate;
	}

	public void setOwnerCertificate(X509Certificate ownerCertificate) {
		this.ownerCertificate = ownerCertificate;
	}

	public boolean isNewOwnerCertificate() {
		return newOwnerCertificate;
	}

	public void setNewOwnerCertificate(boolean newOwnerCertificate) {
		this.newOwnerCertificate = newOwnerCertificate;
	}

	/**
	 * @return the certificateValid
	 */
	public boolean isCertificateValid() {
		return certificateValid;
	}

	/**
	 * @param certificateValid the certificateValid to set
	 */
	public void setCertificateValid(boolean certificateValid) {
		this.certificateValid = certificateValid;
	}

	/**
	 * @return the certificateTrusted
	 */
	public boolean isCertificateTrusted() {
		return certificateTrusted;
	}

	/**
	 * @param certificateTrusted the certificateTrusted to set
	 */
	public void setCertificateTrusted(boolean certificateTrusted) {
		this.certificateTrusted = certificateTrusted;
	}

	/**
	 * @return the importCertificate
	 */
	public boolean isImportCertificate() {
		return importCertificate;
	}

	/**
	 * @param importCertificate the importCertificate to set
	 */
	public void setImportCertificate(boolean importCertificate) {
		this.importCertificate = importCertificate;
	}

	/**
	 * @return the usedPlugins
	 */
	public Vector<PackagePluginUsage> getUsedPlugins() {
		return usedPlugins;
	}

	/**
	 * @param usedPlugins the usedPlugins to set
	 */
	public void setUsedPlugins(Vector<PackagePluginUsage> usedPlugins) {
		// Replaces the whole list by reference, and a null argument leaves getUsedPlugins
		// returning null.
		this.usedPlugins = usedPlugins;
	}
	
	
}
