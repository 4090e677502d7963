package ch.dunes.model.pkg;

import ch.dunes.model.annotation.VSOAllowedLicense;
import ch.dunes.model.annotation.VSOMethodId;
import ch.dunes.model.annotation.VSOServerType;
import ch.dunes.util.DunesServerException;

import java.rmi.RemoteException;
import java.util.Collection;

/**
 * 
 * The interface of the session bean used to manipulate packages and their
 * contents.
 * 
 */
public interface IPackageFactory {

    /**
     * Retrieve the package from the database using its unique id.
     * 
     * @param pkgUID
     *            the unique id of the package
     * @return the retrieved package or <code>null</code> if not found
     * @throws RemoteException
     * @throws DunesServerException
     * 
     */
    @VSOMethodId("getPackageForId")
    @VSOAllowedLicense
    public abstract Package getPackageForId(String pkgUID)
            throws RemoteException, DunesServerException;

    /**
     * Inserts a Package into the database. If the package's unique object id is
     * set, the package object with this if will be updated, if the unique id is
     * null a new package with a new unique id will be generated a inserted into
     * the database.<br/> This method should not be called directly, please use
     * the <code>save</code> method of the <code>Package</code> object to save
     * it into the database.
     * 
     * @param pkg
     *            the package to save
     * @return the newly generated and saved package
     * @throws RemoteException
     * @throws DunesServerException
     * @see Package
     * 
     */
    @VSOMethodId("insertPackage")
    @VSOAllowedLicense( { VSOServerType.SERVER, VSOServerType.REPOSITORY })
    public abstract Package insertPackage(final Package pkg)
            throws RemoteException, DunesServerException;

    /**
     * Inserts a new Package AND its content into the database. If the package's unique object id is
     * set a <code>DunesServerException</code> exception is thrown, if the unique id is
     * null a new package with a new uid will be generated a inserted into
     * the database.<br/> 
     * 
     * @param pkg
     *            the package to save
     * @param content
     *            the content of the package to save
     * @return the newly generated and saved package
     * @throws RemoteException
     * @throws DunesServerException
     * @see Package
     * @see PackageContent
     * 
     */
    @VSOMethodId("insertNewPackage")
    @VSOAllowedLicense
    public abstract Package insertNewPackage(final Package pkg,PackageContent content)
            throws RemoteException, DunesServerException;

    /**
     * Updates the meta data of an existing package in the database.
     * <br/> This method should not be called directly, please use
     * the <code>save</code> method of the <code>Package</code> object to save
     * it into the database.
     * 
     * @param pkg
     *            the package to save
     * @throws RemoteException
     * @throws DunesServerException
     * @see Package
     * 
     */
    @VSOMethodId("updatePackageOnly")
    @VSOAllowedLicense( { VSOServerType.SERVER, VSOServerType.REPOSITORY })
    public abstract void updatePackageOnly(final Package pkg)
            throws RemoteException, DunesServerException;

    /**
     * Deletes a package from the database.<br/> This method should not be
     * called directly, please use the <code>delete()</code> method of the
     * <code>Package</code> object.
     * 
     * @param pkg
     *            the package to delete
     * @throws RemoteException
     * @throws DunesServerException
     * @see Package
     * 
     */
    @VSOMethodId("deletePackage")
    @VSOAllowedLicense( { VSOServerType.SERVER, VSOServerType.REPOSITORY })
    public abstract void deletePackage(final Package pkg)
            throws RemoteException, DunesServerException;

    /**
     * Retreives all DUNES packages from database.
     * 
     * @return a collection of all packages.
     * @throws RemoteException
     * @throws DunesServerException
     * 
     */
    @VSOMethodId("getAllPackages")
    @VSOAllowedLicense
    public abstract Collection getAllPackages() throws RemoteException,
            DunesServerException;

    /**
     * Retreives the packages containing a java objects with a specific uri.
     * Used to display package membership information.
     * 
     * @param objectURI
     *            the uri of the object to search in the packages
     * @return a collection of packages
     * @throws RemoteException
     * @throws DunesServerException
     * 
     */
    @VSOMethodId("getPackagesForObjectId")
    @VSOAllowedLicense
    public abstract Collection getPackagesForObjectId(String objectURI)
            throws RemoteException, DunesServerException;

    /**
     * return the package having the given name or <code>null</code> it is not
     * found.
     * 
     * @param name
     *            name of the package
     * @return the package or null if not found
     * @throws RemoteException
     * @throws DunesServerException
     * 
     */
    @VSOMethodId("getPackageForName")
    @VSOAllowedLicense
    public abstract Package getPackageForName(String name)
            throws RemoteException, DunesServerException;

    /**
     * Retrieves the package content from the database.
     * 
     * @param pkg
     *            the package from which the package content is retrieved
     * @return the package content
     * @throws RemoteException
     * @throws DunesServerException
     * 
     */
    @VSOMethodId("getPackageContent")
    @VSOAllowedLicense
    public abstract PackageContent getPackageContent(Package pkg)
            throws RemoteException, DunesServerException;

    /**
     * Updates the data of an existing package and its content in the database.
     * 
     * @param pkg
     *            the package to save
     * @param pkgContent
     *            the package content to save
     * @throws RemoteException
     * @throws DunesServerException
     * @see Package
     * 
     */
    @VSOMethodId("updatePackageWithContent")
    @VSOAllowedLicense( { VSOServerType.SERVER, VSOServerType.REPOSITORY })
    public abstract void updatePackageWithContent(final Package pkg,
            final PackageContent pkgContent) throws RemoteException,
            DunesServerException;

} // IPackageFactory
