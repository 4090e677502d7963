/*
 * Wraps the package and package content entity beans behind IPackageFactory, turning each entity
 * into its data object through getData. Writes go through the homes held by HomeObjectsHolder and
 * are then announced through the JMS helper. Inserts create a package together with a content
 * record that points to it by package id, and delete the package again if a later step fails. Most
 * failures are logged and turned into null, an empty collection or no change instead of being
 * thrown.
 */
package ch.dunes.model.ejb.server.helper;

import ch.dunes.model.ServerDunesObject;
import ch.dunes.model.ejb.client.entities.local.PackageContentLocal;
import ch.dunes.model.ejb.client.entities.local.PackageLocal;
import ch.dunes.model.pkg.IPackageFactory;
import ch.dunes.model.pkg.PackageContent;
import ch.dunes.util.DunesServerException;

import java.rmi.RemoteException;
import java.util.Collection;
import java.util.Iterator;
import java.util.Vector;

import org.jboss.logging.Logger;

public class PackageFactoryHelper implements IPackageFactory {

	private Logger log = Logger.getLogger(this.getClass().getName());

	private HomeObjectsHolder homeObjectsHolder;
	private DunesObjectJMSHelper jmsHelper;
	/**
	 * Only its id is used, as the parent reported when insertPackage adds a package.
	 */
	private ServerDunesObject serverObject;
	
	public PackageFactoryHelper(HomeObjectsHolder aHolder, DunesObjectJMSHelper aJmsHelper, ServerDunesObject aSrvObj) {
		homeObjectsHolder = aHolder;
		jmsHelper = aJmsHelper;
		serverObject = aSrvObj;
	}

	public ch.dunes.model.pkg.Package getPackageForId(String id) throws RemoteException, DunesServerException {

        ch.dunes.model.pkg.Package retPackage = null;

		// A null id and a failed lookup both yield null here, so callers cannot tell a missing
		// package from a lookup error.
		PackageLocal entity = findPackageForId(id);

		if (entity != null) {
			retPackage = (ch.dunes.model.pkg.Package)entity.getData();
		}
		
		return retPackage;

	}
	
	public ch.dunes.model.pkg.Package insertPackage(ch.dunes.model.pkg.Package pkg) throws RemoteException, DunesServerException {

		ch.dunes.model.pkg.Package retPackage = null;
		
		if (pkg != null) {
			PackageLocal entity = null;
			try {
				// The entity is declared outside the try so the catch can delete it when content
				// creation or the notification fails.
				entity = homeObjectsHolder.getPackageHome().create(pkg);
				
				// Insert a new empty web view content
				PackageContent newContent = new PackageContent("_none_");
				// The content is linked by the id the new entity holds, read back after create,
				// not by the id on the pkg argument.
				newContent.setPackageId(entity.getData().getId());
				homeObjectsHolder.getPackageContentHome().create(newContent);

				// Reports the change as an update of the server object rather than as a new
				// object.
				jmsHelper.notifyDunesParentObjectUpdated(serverObject.getId(), false);
				
				retPackage = (ch.dunes.model.pkg.Package)entity.getData();
			}
			catch (Exception ex) {
				// Any failure gives the caller null; the package entity, if it was created, is
				// removed first.
				retPackage = null;
				removeIncompletePackage(entity);
				log.warn("Unable to insert a Package",ex);
			}
		}
		return retPackage;		
	}

	// Removes a package whose content could not be created, so no package without content stays.
	private void removeIncompletePackage(PackageLocal entity) {
		if (entity != null) {
			try {
				entity.delete();
			}
			catch (Exception delEx) {
				log.warn("Unable to remove incomplete Package", delEx);
			}
		}
	}

	public ch.dunes.model.pkg.Package insertNewPackage(ch.dunes.model.pkg.Package pkg, PackageContent pkgContent) throws RemoteException, DunesServerException {

		ch.dunes.model.pkg.Package retPackage = null;
		
		// Both arguments are required; with either one null nothing is created and null is
		// returned.
		if (pkg != null && pkgContent != null) {
			PackageLocal entity = null;
			try {
				entity = homeObjectsHolder.getPackageHome().create(pkg);

				PackageContent newContent = new PackageContent("_none_");
				newContent.setPackageId(entity.getData().getId());
				// Only the XML of the given content is copied; its id and other fields are left
				// out, and the new content gets its own record.
				newContent.setXmlContent(pkgContent.getXmlContent());

				// Create content
				homeObjectsHolder.getPackageContentHome().create(newContent);

				// Unlike insertPackage, this reports the package itself as a new object in the
				// root.
				jmsHelper.notifyDunesObjectInsertedInRoot(entity.getData(), false);

				retPackage = (ch.dunes.model.pkg.Package)entity.getData();

			}
			catch (Exception ex) {
				retPackage = null;
				removeIncompletePackage(entity);
				log.warn("Unable to insert a  new Package",ex);
			}
		}

		return retPackage;		
	}	
	
	public void updatePackageOnly(ch.dunes.model.pkg.Package pkg) throws RemoteException, DunesServerException {
		if (pkg != null) {
			try {
				// A package that is not found is neither updated nor announced; exceptions from
				// setData or the notification are only logged.
				PackageLocal entity = findPackageForId(pkg.getId());
				
				if (entity != null) {
					entity.setData(pkg);
					jmsHelper.notifyDunesObjectUpdated(pkg, false);
				}
			}
			catch (Exception ex) {
				log.warn("Unable to update a Package",ex);
			}
		}
	}

	public void deletePackage(ch.dunes.model.pkg.Package pkg) throws RemoteException, DunesServerException {
		if (pkg != null) {
			try {
				PackageLocal entity = findPackageForId(pkg.getId());
				if (entity != null) {
					entity.delete();
					// The notification follows only a successful delete, and it reports the data
					// object passed in.
					jmsHelper.notifyDunesObjectDeleted(pkg, false);
				}
			}
			catch (Exception ex) {
				log.warn("Unable to delete Package ('" + pkg.getId() + "')",ex);
			}
		}
	}

	public Collection getAllPackages() throws RemoteException, DunesServerException {

        Collection retCol = null;

		try {
			Collection entitiesCol = homeObjectsHolder.getPackageHome().findAll();
			// If the finder or the conversion throws, an empty Vector replaces any partial result.
			retCol = DunesObjectConvertor.convertToDataObjects(entitiesCol);
		}
		catch (Exception ex) {
			retCol = new Vector();
			log.warn("Unable to find all packages",ex);
		}

		return retCol;
	}
	
	public Collection getPackagesForObjectId(String objectId) throws RemoteException, DunesServerException {
		
		Collection retCol = new Vector();

		try {
			// Scans every content record and keeps the packages whose XML contains objectId as a
			// plain substring, one entry per matching record; for example an objectId of "12" also
			// matches XML containing "123".
			Collection packageContents = homeObjectsHolder.getPackageContentHome().findAll();
			if (packageContents != null) {
				Iterator iter = packageContents.iterator();
				while (iter.hasNext()) {
					PackageContentLocal element = (PackageContentLocal)iter.next();
					String currXmlContent = element.getXmlContent();
					// A record with null XML throws here, which drops the whole result to an empty
					// Vector in the catch.
					if (currXmlContent.indexOf(objectId) != -1) {
						// Content whose package cannot be found is skipped, since getPackageForId
						// then returns null.
						ch.dunes.model.pkg.Package pkg = getPackageForId(((PackageContent)element.getData()).getPackageId());
						if (pkg != null) {
							retCol.add(pkg);
						}
					}
				}
			}
		}
		catch (Exception ex) {
			retCol = new Vector();
			log.warn("Unable to find all packages for an object id",ex);
		}
		
		return retCol;
	}
	
	public ch.dunes.model.pkg.Package getPackageForName(String name) throws RemoteException, DunesServerException {

        ch.dunes.model.pkg.Package retPkg = null;

		try {
			// Several packages may match the name; only the first one the finder returns is used.
			Collection col = homeObjectsHolder.getPackageHome().findAllForName(name);

			if (col != null && !col.isEmpty()) {
				retPkg = (ch.dunes.model.pkg.Package)((PackageLocal)col.iterator().next()).getData();
			}
		}
		catch (Exception ex) {
			retPkg = null;
			log.warn("Unable to find package for a name",ex);
		}

		return retPkg;
	}	
	 
	public PackageContent getPackageContent(ch.dunes.model.pkg.Package pkg) throws RemoteException, DunesServerException {  

        PackageContent retContent = null;

		if (pkg != null) {
			try {
				Collection col = null;
				try {
					// A finder error is logged and handled like finding no content, so the method
					// returns null.
					col = homeObjectsHolder.getPackageContentHome().findAllForPackageId(pkg.getId());
				}
				catch (Exception ex) {
					log.warn("Can't find package content for packageId '" + pkg.getId() + "'", ex);
					col = null;
				}
				if (col != null && !col.isEmpty()) {
					// Should only be one element !
					retContent = (PackageContent)(((PackageContentLocal)col.iterator().next()).getData());
				}
			}
			catch (Exception ex) {
				retContent = null;
				log.warn("Unable to get web view content for packageId '" + pkg.getId() + "'",ex);
			}
		}
		
		return retContent;
	}

	public void updatePackageWithContent(ch.dunes.model.pkg.Package pkg, PackageContent pkgContent) throws RemoteException, DunesServerException {  

		if (pkgContent != null) {
			try {
				// The package and its content are looked up separately, the content by its own id,
				// and each is written only if found; pkg must be non-null because its id is read
				// here.
				PackageLocal entity = findPackageForId(pkg.getId());
				
				if (entity != null) {
					entity.setData(pkg);
				}
				
				PackageContentLocal contentEntity = findPackageContentForId(pkgContent.getId());
				if (contentEntity != null) {
					contentEntity.setData(pkgContent);
				}

				// The update is announced even when neither entity was found.
				jmsHelper.notifyDunesObjectUpdated(pkg, false);

			}
			catch (Exception ex) {
				log.warn("Unable to update package content for id '" + pkgContent.getId() + "'",ex);
			}		
		}
	}
	
	
	
	/**
	 * Returns null both for a null id and when the finder throws, for example for an unknown key.
	 */
	private PackageLocal findPackageForId(String anId) {
		PackageLocal entity = null;
		if (anId != null) {
			try {
				entity = homeObjectsHolder.getPackageHome().findByPrimaryKey(anId);
			}
			catch (Exception ex) {
				entity = null;
			}	
		}
		return entity;
	}
	
	/**
	 * Same null rules as findPackageForId, applied to content records.
	 */
	private PackageContentLocal findPackageContentForId(String anId) {
		PackageContentLocal entity = null;
		if (anId != null) {
			try {
				entity = homeObjectsHolder.getPackageContentHome().findByPrimaryKey(anId);
			}
			catch (Exception ex) {
				entity = null;
			}	
		}
		return entity;
	}
}
