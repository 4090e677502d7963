/*
 * Lists package files on the server, reads uploaded or server-side package files into
 * PackageImport objects, imports them, and writes packages out as export bytes. Reading a package
 * stores each element's content in a PackageImporterCache under a fresh id; importPackage later
 * puts that content back onto the elements before handing them to PackageImporterHelper, and
 * cancelImportPackage drops it. One PackageFileManager2, built with the keystore manager from the
 * EJB context, serves every call, so an export calls reset on it before use and after a failure.
 * The package directories are found from the jboss.home.dir system property.
 */
package ch.dunes.model.ejb.server.helper;

import ch.dunes.crypto.KeyStoreManager;
import ch.dunes.io.FileHelper;
import ch.dunes.model.IVSOFactory;
import ch.dunes.model.ServerDunesObject;
import ch.dunes.model.pkg.PackageExportOption;
import ch.dunes.model.pkg.impexp.IPackageImportFactory;
import ch.dunes.model.pkg.impexp.PackageFileManager2;
import ch.dunes.model.pkg.impexp.PackageImport;
import ch.dunes.model.pkg.impexp.PackageImporterHelper;
import ch.dunes.model.pkg.impexp.PackageInfo;
import ch.dunes.util.DunesServerException;
import ch.dunes.util.UUID;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;
import java.rmi.RemoteException;
import java.security.cert.X509Certificate;
import java.util.Vector;

import javax.ejb.EJBContext;

import org.jboss.logging.Logger;

public class PackageImportFactoryHelper implements IPackageImportFactory {

	private Logger log = Logger.getLogger(this.getClass().getName());

	@SuppressWarnings("unused")
	private HomeObjectsHolder homeObjectsHolder;
	@SuppressWarnings("unused")
	private DunesObjectJMSHelper jmsHelper;
	@SuppressWarnings("unused")
	private ServerDunesObject serverObject;

	/**
	 * Receives target owners and export options through calls whose effect lasts between methods,
	 * so getExportDataForPackage calls reset before adding them.
	 */
	private PackageFileManager2 packageFileManager;
	private IVSOFactory factory;
	private PackageImporterCache cache;
	private EJBContext ejbContext;
	
	public PackageImportFactoryHelper(HomeObjectsHolder aHolder, DunesObjectJMSHelper aJmsHelper, ServerDunesObject aSrvObj, IVSOFactory aFactory, EJBContext ejbContext) {
		homeObjectsHolder = aHolder;
		jmsHelper = aJmsHelper;
		serverObject = aSrvObj;
		factory = aFactory;
		// Element ids are this base id followed by a counter, so each helper numbers its own
		// elements.
		cache = new PackageImporterCache(UUID.getDunesUniqueId());
		this.ejbContext = ejbContext;
		// The keystore manager is fetched through the EJB context and handed to the file manager
		// used for reading and writing packages.
		KeyStoreManager ksm = (KeyStoreManager)ejbContext.lookup("java:/dunes/KeystoreManager");
		packageFileManager = new PackageFileManager2(ksm);
	}

	public PackageInfo[] getLibraryPackageInfos() throws DunesServerException, RemoteException {
		try	{
			String libraryPackagesPath = null;
			try {
				// An unset jboss.home.dir surfaces as IllegalStateException and is rethrown as a
				// DunesServerException carrying its message.
				libraryPackagesPath = getLibraryPackagesPath();
			}
			catch (IllegalStateException ex) {
				libraryPackagesPath = null;
				// Abort !
				throw new DunesServerException(ex.getMessage());
			}
			if (libraryPackagesPath == null) {
				throw new DunesServerException("Library directory is not set");
			}
			File dir = new File(libraryPackagesPath);
			// A path that is not a directory throws DunesServerException, which the next catch
			// passes on; any other exception is logged and gives null instead of an array.
			return getPackageInfosFromDir(dir);				
		}
		catch (DunesServerException ex) {
			throw ex;
		}
		catch (Exception ex) {
			log.warn("Unable to get library package infos", ex);
			return null;
		}
	}

	public PackageInfo[] getCustomPackageInfos() throws DunesServerException, RemoteException {
		try	{
			String customPackagesPath = null;
			try {
				customPackagesPath = getCustomPackagesPath();
			}
			catch (IllegalStateException ex) {
				customPackagesPath = null;
				// Abort !
				throw new DunesServerException(ex.getMessage());
			}
			if (customPackagesPath == null) {
				throw new DunesServerException("Custom packages directory is not set");
			}
			File dir = new File(customPackagesPath);
			// Same error handling as the library listing, reading the '../packages' directory
			// relative to jboss.home.dir instead.
			return getPackageInfosFromDir(dir);
		}
		catch (DunesServerException ex) {
			throw ex;
		}
		catch (Exception ex) {
			log.warn("Unable to get custom package infos", ex);
			return null;
		}
	}
	
	public PackageImport extractPackageImportFromFileData(byte[] datas) throws DunesServerException, RemoteException {	
		if (datas != null) {
			ByteArrayInputStream bais = new ByteArrayInputStream(datas);
			try {
				// Elements get cache ids here, so the returned PackageImport must come back with
				// those ids for importPackage or cancelImportPackage to find their content.
				PackageImport pkgImp = packageFileManager.readAndCreatePackageImport(bais);
				cache.cache(pkgImp);
				return pkgImp;
			}
			catch (IOException ex) {
				// Propage reason of failure
				log.warn("Unable to extract package from raw data (error while reading)", ex);
				// Read errors keep their own message for the caller; other failures get a fixed
				// message.
				throw new DunesServerException(ex.getMessage());
			}
			catch (Exception ex) {
				log.warn("Unable to extract package from raw data", ex);
				throw new DunesServerException("Unable to extract package from raw data");
			}
		}
		else {
			// Null data is not an error: it is logged and null is returned.
			log.warn("Empty raw data, nothing to extract from !");
		}
		return null;
	}

	public PackageImport extractPackageImportFromServerFile(String filePath) throws DunesServerException, RemoteException {	
		if (filePath != null) {
			FileInputStream fis = null;
			try {
				// A missing file ends the call with a DunesServerException naming the path, before
				// anything is read.
				fis = new FileInputStream(filePath);
			}
			catch (FileNotFoundException ex) {
				fis = null;
				log.warn("Unable to extract package from file (file '" + filePath + "' not found)", ex);
				// Propagate reason of failure
				throw new DunesServerException("Unable to extract package from file (file '" + filePath + "' not found)");
			}

			if (fis != null) {
				try {
					PackageImport pkgImp = packageFileManager.readAndCreatePackageImport(fis);
					// The stream is closed here after a successful read and again in the finally
					// block, where an IOException is ignored; on failure only the finally close
					// runs.
					fis.close();
					// Caching comes after the close, so a failing close skips the cache and is
					// reported as a read error.
					cache.cache(pkgImp);
					return pkgImp;
				}
				catch (IOException ex) {
					log.warn("Unable to extract package from file (error while reading file '" + filePath + "')", ex);
					// Propagate reason of failure
					throw new DunesServerException("Unable to extract package from file (error while reading file '" + filePath + "')");
				}
				catch (Exception ex) {
					log.warn("Unable to extract package from file '" + filePath + "'", ex);
					throw new DunesServerException("Unable to extract package from file '" + filePath + "'");
				}
				finally {
					try {
						fis.close();
					}
					catch (IOException ignored) {
					}
				}
			}
		}
		else {
			// A null path is only logged at debug level and yields null.
			log.debug("Empty file name, nothing to extract from !");
		}
		return null;
	}

	public ch.dunes.model.pkg.Package importPackage(PackageImport packageImport) throws DunesServerException, RemoteException {
		// Fill content from cache
		cache.fillContentFromCache(packageImport);
		
		// Content stored by an earlier extract call has just replaced that of each element matched
		// by id; the cache entries stay, as only cancelImportPackage removes them.
		KeyStoreManager ksm = (KeyStoreManager)ejbContext.lookup("java:/dunes/KeystoreManager");
		return PackageImporterHelper.importPackageImport(factory, packageImport, ksm);
	}

	public void cancelImportPackage(PackageImport packageImport) throws DunesServerException, RemoteException {
		// Simply clear the cache
		cache.clearCache(packageImport);
	}
	
    public byte[] getExportDataForPackage(ch.dunes.model.pkg.Package pkg, X509Certificate[] targets, String operations) throws DunesServerException, RemoteException {
        PackageExportOption options = new PackageExportOption();
        // The operations string is the only option set; every other option keeps the default of a
        // new PackageExportOption.
        options.setAllowedOperations(operations);
        return getExportDataForPackage(pkg, targets, options);
    }

    public byte[] getExportDataForPackage(ch.dunes.model.pkg.Package pkg, X509Certificate[] targets, PackageExportOption options) throws DunesServerException, RemoteException {

		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		boolean writePackageDone = false;
		
		try {
			// Clears state left on the shared file manager by an earlier export before new target
			// owners are added.
			packageFileManager.reset();
			
			if (targets != null) {
				for (X509Certificate certificate : targets) {
					try {
						log.debug("Adding target certificate : " + certificate);
						// Each certificate becomes a target owner; the first rejected one aborts
						// the whole export with its message.
						packageFileManager.addTargetOwner(certificate);
					} catch (Exception ex) {
						log.warn("Wrong certificate", ex);
						throw new DunesServerException(ex.getMessage());
					}
				}
			}
			
            // The package is reloaded by id through the factory, so what is written is the stored
            // version, not the fields of the pkg argument.
            ch.dunes.model.pkg.Package localPackage = factory.getPackageForId(pkg.getId());
			packageFileManager.setPackageExportOption(options);
			packageFileManager.writePackage(baos, localPackage, factory);
			writePackageDone = true;
		}
		catch (DunesServerException ex) {
			writePackageDone = false;
			// Resetting on failure keeps target owners already added from carrying over into the
			// next export.
			packageFileManager.reset();
			throw ex;
		}
		catch (Exception ex) {
			writePackageDone = false;
			packageFileManager.reset();
			log.warn("Unable to get export data from package (write error)", ex);
			throw new DunesServerException("Unable to get export data from package reason : " + ex.getMessage());
		}
		
		if (writePackageDone) {
			return baos.toByteArray();
		}
		else {
			return null;
		}
	}

	private PackageInfo[] getPackageInfosFromDir(File dir) throws DunesServerException {
		String[] files = getFilenamesFromDir(dir);
		Vector<PackageInfo> pInfos = new Vector<PackageInfo>(); 
		if (files != null) {
			for (int ii = 0; ii < files.length; ii++) {
				// Each name is resolved against the directory path before its package info is
				// read.
				String absPath = FileHelper.appendToPath(dir.getPath(), files[ii]);
				try {
					// A file that throws IOException is skipped with a warning so one unreadable
					// package does not hide the others; a null info is skipped silently.
					PackageInfo info = PackageFileManager2.getPacakgeInfo(absPath); 
					if (info != null) {
						pInfos.add(info);
					}
				}
				catch (IOException e) {
					// Unable to get infos for current package (encrypted with a certificate ?)
					log.warn("Unable to read package (probably an old package from VS-0 2.x), reason: '" + e.getMessage() + "'");
				}
			}
		}
		PackageInfo[] retInfos = new PackageInfo[pInfos.size()];
		// With no matching files, or a null list, the result is an empty array, not null.
		return pInfos.toArray(retInfos);
	}

	private String[] getFilenamesFromDir(File dir) throws DunesServerException {
		// A path that does not exist or is a plain file fails the listing with a
		// DunesServerException.
		if (!dir.isDirectory()) {
			log.warn("'" + dir + "' is not a directory");
			throw new DunesServerException("'" + dir.getName() + "' is not a directory");
		}
		// Filtered list
		String[] filesList = dir.list(new PackageSuffixFilter());
		// File.list returns null on an I/O error; the null is passed on and treated as no files.
		if (filesList == null) {
			log.debug("'" + dir.getName() + "' contains no package.");
		}
		return filesList;
	}
	
	private String getJbossHomeDir() {
		String jbossHomeDir = System.getProperty("jboss.home.dir");
		// Without this property no package path can be built; the listing methods turn this
		// exception into a DunesServerException.
		if (jbossHomeDir == null) {
			// Abort !
			throw new IllegalStateException("Property 'jboss.home.dir' is not set");
		}
		return jbossHomeDir;
	}
	
	private String getLibraryPackagesPath() {
		return FileHelper.appendToPath(getJbossHomeDir(), "../library");
	}
	
	private String getCustomPackagesPath() {
		return FileHelper.appendToPath(getJbossHomeDir(), "../packages");
	}
	
	/**
	 * Keeps only names ending in '.package', compared case-sensitively, so 'a.PACKAGE' is left
	 * out.
	 */
	private class PackageSuffixFilter implements FilenameFilter {
		public boolean accept(File dir, String name) {
			return name.endsWith(".package");
		}
	}


	/**
	 * Prints the file names of the custom packages and then of the library packages; any exception
	 * stops it and prints a stack trace.
	 */
	public static void main(String[] args) {
		try {
			
			PackageImportFactoryHelper helper = new PackageImportFactoryHelper(null, null, null, null, null);
			PackageInfo[] infos = null;

			System.out.println("Custom package infos:");
			infos = helper.getCustomPackageInfos();
			if (infos != null) {
				for (PackageInfo info : infos) {
					System.out.println("\t" + info.getFilename());
				}
			}
			
			System.out.println("--------------------");
			
			System.out.println("Library package infos:");
			infos = helper.getLibraryPackageInfos();
			if (infos != null) {
				for (PackageInfo info : infos) {
					System.out.println("\t" + info.getFilename());
				}
			}
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}

}
