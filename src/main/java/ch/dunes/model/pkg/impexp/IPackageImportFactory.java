package ch.dunes.model.pkg.impexp;

import ch.dunes.model.annotation.VSOAllowedLicense;
import ch.dunes.model.annotation.VSOMethodId;
import ch.dunes.model.pkg.PackageExportOption;
import ch.dunes.util.DunesServerException;

import java.rmi.RemoteException;
import java.security.cert.X509Certificate;

/**
 * The factory which has to be instanciated on the server to handle
 * package import (see DunesServer).
 * 
 */
public interface IPackageImportFactory {

    /**
     * Returns a list of the available library packages.
     * 
     * @return the available package list
     * @throws DunesServerException
     * @throws RemoteException
     */
    @VSOMethodId(value = "getLibraryPackageInfos")
    @VSOAllowedLicense
    PackageInfo[] getLibraryPackageInfos() throws DunesServerException, RemoteException;

    /**
     * Returns a list of the available custom packages.
     * 
     * @return the available package list
     * @throws DunesServerException
     * @throws RemoteException
     */
    @VSOMethodId(value = "getCustomPackageInfos")
    @VSOAllowedLicense
    PackageInfo[] getCustomPackageInfos() throws DunesServerException, RemoteException;

    /**
     * Extracts a {@link PackageImport} object containing all information on
     * elements that this package will (or will not) add to or replace in the
     * existing repository.
     * 
     * @param fileData the contents of the package file
     * @throws DunesServerException
     * @throws RemoteException
     * @return the extracted package import info
     */
    @VSOMethodId(value = "extractPackageImportFromFileData")
    @VSOAllowedLicense
    PackageImport extractPackageImportFromFileData(byte[] fileData) throws DunesServerException, RemoteException;

    /**
     * Extracts a {@link PackageImport} object containing all information on
     * elements that this package will (or will not) add to or replace in the
     * existing repository.
     * 
     * @param filePath the path to the package file
     * @throws DunesServerException
     * @throws RemoteException
     * @return the extracted package import info
     */
    @VSOMethodId(value = "extractPackageImportFromServerFile")
    @VSOAllowedLicense
    PackageImport extractPackageImportFromServerFile(String filePath) throws DunesServerException, RemoteException;

    /**
     * Imports the specified package in the repository.
     * 
     * @param packageImport the package to import
     * @return the imported package
     * @throws DunesServerException
     * @throws RemoteException
     */
    @VSOMethodId(value = "importPackage")
    @VSOAllowedLicense
    ch.dunes.model.pkg.Package importPackage(PackageImport packageImport) throws DunesServerException, RemoteException;

    /**
     * Deletes the import files that were temporarily created on the server, but
     * does not import them in the repository.
     * 
     * @param packageImport the package to cancel
     * @throws DunesServerException
     * @throws RemoteException
     */
    @VSOMethodId(value = "cancelImportPackage")
    @VSOAllowedLicense
    void cancelImportPackage(PackageImport packageImport) throws DunesServerException, RemoteException;

    /**
     * Returns (exports) the specified package as data that can be saved.
     *
     * @param toExportPackage the package to export
     * @param certificates list of reader's certificate chain, if any
     * @param options export options
     * @return a byte array suitable for writing to a file
     * @throws DunesServerException
     * @throws RemoteException
     */
    @VSOMethodId(value = "getExportDataForPackage")
    @VSOAllowedLicense
    byte[] getExportDataForPackage(ch.dunes.model.pkg.Package toExportPackage, X509Certificate[] certificates,
            PackageExportOption options) throws DunesServerException, RemoteException;

	/**
	 * Returns (exports) the specified package as data that can be saved.
	 *
	 * @param toExportPackage the package to export
	 * @param certificates list of reader's certificate chain, if any
	 * @param encryptionPassword the password to use for encryption
	 * @return a byte array suitable for writing to a file
	 * @throws DunesServerException
	 * @throws RemoteException
	 */
    @VSOMethodId(value = "getExportDataForPackage")
    @VSOAllowedLicense
    byte[] getExportDataForPackage(ch.dunes.model.pkg.Package toExportPackage, X509Certificate[] certificates,
            String encryptionPassword) throws DunesServerException, RemoteException;
}
