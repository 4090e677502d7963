/*
 * Declares the remote operations that resource elements and categories call through their factory
 * to load, store and organize themselves. Every method can fail with RemoteException or
 * DunesServerException. Each method carries a method id annotation whose value matches its own
 * name. Elements keep only a category id and fetch their content, category and version history
 * through these calls when first asked. Categories fetch their parent, subcategories and member
 * elements the same way. Element fields and element content can be written separately or together,
 * depending on which update method is used.
 */
package ch.dunes.model.resource;

import ch.dunes.model.annotation.VSOAllowedLicense;
import ch.dunes.model.annotation.VSOMethodId;
import ch.dunes.model.dunes.ContentSignature;
import ch.dunes.model.dunes.VersionHistory;
import ch.dunes.util.DunesServerException;

import java.rmi.RemoteException;
import java.util.List;

public interface IResourceElementFactory {

	@VSOAllowedLicense
	@VSOMethodId(value = "getResourceElementForId")
	ResourceElement getResourceElementForId(String id) throws RemoteException, DunesServerException;

	/**
	 * Takes a complete element, while insertNewResourceElement takes a partial element together
	 * with its content and version history in one call.
	 */
	@VSOAllowedLicense
	@VSOMethodId(value = "insertResourceElement")
	ResourceElement insertResourceElement(ResourceElement date) throws RemoteException, DunesServerException;

	/**
	 * Writes the element's own fields only; ResourceElement.saveContent goes through
	 * updateResourceElementWithContent instead, so that the byte content is sent as well.
	 */
	@VSOAllowedLicense
	@VSOMethodId(value = "updateResourceElementOnly")
	void updateResourceElementOnly(ResourceElement date) throws RemoteException, DunesServerException;

	@VSOAllowedLicense
	@VSOMethodId(value = "deleteResourceElement")
	void deleteResourceElement(ResourceElement date) throws RemoteException, DunesServerException;

	@VSOAllowedLicense
	@VSOMethodId(value = "insertNewResourceElement")
	ResourceElement insertNewResourceElement(ResourceElement partialResourceElement,
			ResourceElementContent resourceElementContent, VersionHistory versionHistory)
			throws RemoteException, DunesServerException;

	/**
	 * Returns the elements of one category; ResourceElementCategory then sets itself as the
	 * category of each returned element.
	 */
	@VSOAllowedLicense
	@VSOMethodId(value = "getResourceElements")
	List<ResourceElement> getResourceElements(ResourceElementCategory cat) throws RemoteException, DunesServerException;

	/**
	 * Works like insertNewResourceElement but also carries a ContentSignature, the same type that
	 * ResourceElementContent can hold.
	 */
	@VSOAllowedLicense
	@VSOMethodId(value = "importResourceElement")
	ResourceElement importResourceElement(ResourceElement resourceElement, ResourceElementContent resourceElementContent,
			VersionHistory versionHistory, ContentSignature contentSignature) throws RemoteException, DunesServerException;

	/**
	 * ResourceElement calls this lazily whenever its cached content is still null.
	 */
	@VSOAllowedLicense
	@VSOMethodId(value = "getResourceElementContent")
	ResourceElementContent getResourceElementContent(ResourceElement resourceElement) throws RemoteException, DunesServerException;

	@VSOAllowedLicense
	@VSOMethodId(value = "updateResourceElementWithContent")
	void updateResourceElementWithContent(ResourceElement resourceElement, ResourceElementContent content)
			throws RemoteException, DunesServerException;

	@VSOAllowedLicense
	@VSOMethodId(value = "insertResourceElementCategory")
	ResourceElementCategory insertResourceElementCategory(ResourceElementCategory category) throws RemoteException, DunesServerException;

	@VSOAllowedLicense
	@VSOMethodId(value = "updateResourceElementCategory")
	void updateResourceElementCategory(ResourceElementCategory category) throws RemoteException, DunesServerException;

	@VSOAllowedLicense
	@VSOMethodId(value = "deleteResourceElementCategory")
	void deleteResourceElementCategory(ResourceElementCategory category) throws RemoteException, DunesServerException;

	@VSOAllowedLicense
	@VSOMethodId(value = "getRootResourceElementCategorys")
	List<ResourceElementCategory> getRootResourceElementCategorys() throws RemoteException, DunesServerException;

	/**
	 * ResourceElement calls this lazily when its cached category object is still null.
	 */
	@VSOAllowedLicense
	@VSOMethodId(value = "getResourceElementCategory")
	ResourceElementCategory getResourceElementCategory(ResourceElement resourceElement)
			throws RemoteException, DunesServerException;

	/**
	 * ResourceElementCategory calls this when its cached parent is null, which is also the case
	 * for a root category.
	 */
	@VSOAllowedLicense
	@VSOMethodId(value = "getParentResourceElementCategory")
	ResourceElementCategory getParentResourceElementCategory(ResourceElementCategory cat)
			throws RemoteException, DunesServerException;

	/**
	 * Returns the direct subcategories of cat; the caller in ResourceElementCategory links each
	 * result back to cat as its parent.
	 */
	@VSOAllowedLicense
	@VSOMethodId(value = "getResourceElementCategorys")
	List<ResourceElementCategory> getResourceElementCategorys(ResourceElementCategory cat)
			throws RemoteException, DunesServerException;

	@VSOAllowedLicense
	@VSOMethodId(value = "getChildsCountForResourceElementCategory")
	long getChildsCountForResourceElementCategory(ResourceElementCategory category) throws RemoteException, DunesServerException;

}
