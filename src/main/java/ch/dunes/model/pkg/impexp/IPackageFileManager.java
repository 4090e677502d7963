package ch.dunes.model.pkg.impexp;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.cert.X509Certificate;

import ch.dunes.crypto.KeyStoreManager;
import ch.dunes.model.IVSOFactory;
import ch.dunes.model.pkg.PackageExportOption;

/**
 * Writes a package with its elements to a package file, and reads a package file back as a
 * PackageImport, signing and checking with the keys of the key store manager.
 */
public interface IPackageFileManager {

	public void setKeyStoreManager(KeyStoreManager keystoreManager);

	/**
	 * Adds a certificate whose owner may read the package written.
	 */
	public void addTargetOwner(X509Certificate targetCertificate);

	public void reset();

	public void setPackageExportOption(PackageExportOption options);

	public void writePackage(OutputStream outputStream, ch.dunes.model.pkg.Package pkg, IVSOFactory factory) throws Exception;

	public PackageImport readAndCreatePackageImport(InputStream inputStream) throws Exception;
}
