/*
 * Persists resource elements and their categories through local entity homes taken from the
 * HomeObjectsHolder, converts entity beans to plain data objects, and announces each change
 * through the JMS helper. Creating an element also creates a content record and a version history
 * record that carry the new element's id, then signs that content. Import instead reuses or
 * creates each of these records and stores a supplied signature. Deletes cascade: a category
 * removes its access rights, its elements and its subcategories, recursively, before itself. Most
 * public methods catch every exception, log a warning and return null, an empty value or nothing,
 * so callers detect failure from the result rather than from a thrown exception.
 */
package ch.dunes.model.ejb.server.helper;

import ch.dunes.crypto.KeyStoreManager;
import ch.dunes.model.IVSOFactory;
import ch.dunes.model.ar.AccessRights;
import ch.dunes.model.dunes.ContentSignature;
import ch.dunes.model.dunes.ContentSignatureHelper;
import ch.dunes.model.dunes.IContentApproval;
import ch.dunes.model.dunes.VersionHistory;
import ch.dunes.model.ejb.client.entities.local.AccessRightsLocal;
import ch.dunes.model.ejb.client.entities.local.ContentSignatureLocal;
import ch.dunes.model.ejb.client.entities.local.ResourceElementCategoryLocal;
import ch.dunes.model.ejb.client.entities.local.ResourceElementContentLocal;
import ch.dunes.model.ejb.client.entities.local.ResourceElementLocal;
import ch.dunes.model.ejb.client.entities.local.VersionHistoryLocal;
import ch.dunes.model.resource.IResourceElementFactory;
import ch.dunes.model.resource.ResourceElement;
import ch.dunes.model.resource.ResourceElementCategory;
import ch.dunes.model.resource.ResourceElementContent;
import ch.dunes.util.DunesServerException;

import java.rmi.RemoteException;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.ejb.EJBContext;

import org.jboss.logging.Logger;

/**
 * Holds no per-call state; the collaborators set in the constructor are the only state the methods
 * share.
 */
public class ResourceElementFactoryHelper implements IResourceElementFactory {

	private Logger log = Logger.getLogger(this.getClass().getName());
	private HomeObjectsHolder homeObjectsHolder;
	private DunesObjectJMSHelper jmsHelper;
	/**
	 * Passed to content signing and to the LogWriterHelper; it is not used directly for
	 * persistence.
	 */
	private IVSOFactory factory;
	/**
	 * Built once from the key store manager and used after content is created or replaced, so the
	 * signature matches what is stored.
	 */
	private ContentSignatureHelper contentSigHelper;
	private LogWriterHelper logWriter;
	
	/**
	 * The key store lookup and cast are not caught, so a missing or wrongly typed binding fails
	 * construction rather than leaving the signature helper unset.
	 */
	public ResourceElementFactoryHelper(HomeObjectsHolder aHolder, DunesObjectJMSHelper aJmsHelper, IVSOFactory aFactory, EJBContext ejbContext) {
		this.homeObjectsHolder = aHolder;
		this.jmsHelper = aJmsHelper;
		this.factory = aFactory;
		KeyStoreManager ksm = (KeyStoreManager) ejbContext.lookup("java:/dunes/KeystoreManager");
		this.contentSigHelper = new ContentSignatureHelper(ksm);
		this.logWriter = new LogWriterHelper(aFactory);
	}
	
	/**
	 * Gives null both when the id is null and when no entity is found, because
	 * findResourceElementForId turns any lookup error into null.
	 */
	public ResourceElement getResourceElementForId(String id) throws RemoteException, DunesServerException {
		ResourceElement retResElt = null;
		ResourceElementLocal entity = findResourceElementForId(id);
		if (entity != null) {
			retResElt = (ResourceElement) entity.getData();
		}
		return retResElt;
	}

	/**
	 * Creates the element, then a content record and a version history record linked to it, signs
	 * the content, logs, and notifies the parent category, in that order. A failure at any step
	 * yields null, and this method does not remove records already created before the failure.
	 */
	public ResourceElement insertResourceElement(ResourceElement resElt) throws RemoteException, DunesServerException {
		ResourceElement retResElt = null;
		if (resElt != null) {
			try {
				// Resource element
				ResourceElementLocal entity = homeObjectsHolder.getResourceElementHome().create(resElt);
				// Resource element content
				ResourceElementContent newContent = new ResourceElementContent("_none_");
				// The link uses the id reported by the created entity, which is the id that later
				// lookups by element id search for.
				newContent.setResourceElementId(entity.getData().getId());
				ResourceElementContentLocal contentEntity = homeObjectsHolder.getResourceElementContentHome().create(newContent);
				// Version history record
				VersionHistory newVh = new VersionHistory("_none_");
				newVh.setDunesObjectId(entity.getData().getId());
				homeObjectsHolder.getVersionHistoryHome().create(newVh);
				// Takes the element as the entity stores it after create, not the caller's
				// argument, so the result carries the stored id.
				retResElt = (ResourceElement) entity.getData();
				// Sign content
				contentSigHelper.signContent((IContentApproval)contentEntity.getData(), factory, true);
				logWriter.logAction(retResElt, "ResourceElement created", "ResourceElement '"+retResElt.getName()+"' created.");
				//Notify parent category updated
				jmsHelper.notifyDunesParentObjectUpdated(retResElt.getResourceElementCategoryId(), false);
			}
			catch(Exception ex) {
				// Reset so that a failure after retResElt was assigned still reports the insert as
				// failed.
				retResElt = null;
				log.warn("Unable to insert a ResourceElement", ex);
			}
		}
		return retResElt;
	}

	/**
	 * Overwrites only the element record; its content, version history and signature stay as they
	 * are. An id with no stored element is ignored without any message.
	 */
	public void updateResourceElementOnly(ResourceElement resElt) throws RemoteException, DunesServerException {
		if (resElt != null) {
			try {
				ResourceElementLocal entity = findResourceElementForId(resElt.getId());
				if (entity != null) {
					// Read before setData, because after setData the entity reports the new
					// category id.
					String originalCategoryId = entity.getResourceElementCategoryId();
					entity.setData(resElt);
					ResourceElement newResElt = (ResourceElement) entity.getData();
					//Notify dunes object updated
					jmsHelper.notifyDunesObjectUpdated(newResElt, false);
					logWriter.logAction(newResElt, "ResourceElement saved", "ResourceElement '"+newResElt.getName()+"' saved.");
					// If original category id is different from new one, notify
					if (originalCategoryId != null ? !originalCategoryId.equals(newResElt.getResourceElementCategoryId()) : newResElt.getResourceElementCategoryId() != null) {
						if (originalCategoryId != null) {
							jmsHelper.notifyDunesParentObjectUpdated(originalCategoryId, false);
						}
						jmsHelper.notifyDunesParentObjectUpdated(newResElt.getResourceElementCategoryId(), false);
					}
				}
			}
			catch(Exception ex) {
				log.warn("Unable to update a ResourceElement", ex);
			}
		}
	}
	
	/**
	 * The entity is looked up by id first, so deleting an element that no longer exists does
	 * nothing; false is forwarded as the notifyLocalClient flag of the private delete.
	 */
	public void deleteResourceElement(ResourceElement resElt) throws RemoteException, DunesServerException {
		if (resElt != null) {
			try {
				ResourceElementLocal entity = findResourceElementForId(resElt.getId());
				if (entity != null) {
					delete(entity, false);
				}
			}
			catch (Exception ex) {
				log.warn("Unable to delete ResourceElement ('"+resElt.getId()+"')", ex);
			}
		}
	}
	
	/**
	 * Insert resource element with the given content and version history
	 */
	public ResourceElement insertNewResourceElement(ResourceElement resElt, ResourceElementContent content, VersionHistory vh) throws RemoteException, DunesServerException {
		// Unlike insertResourceElement, the new records take their payload from the given content
		// and history instead of staying empty.
		ResourceElement retResElt = null;
		if (resElt != null) {
			try {
				// Resource element
				ResourceElementLocal entity = homeObjectsHolder.getResourceElementHome().create(resElt);
				// Resource element content
				ResourceElementContent newContent = new ResourceElementContent("_none_");
				newContent.setResourceElementId(entity.getData().getId());
				newContent.setContent(content.getContent());
				newContent.setObfuscationOwner(content.getObfuscationOwner());
				ResourceElementContentLocal contentEntity = homeObjectsHolder.getResourceElementContentHome().create(newContent);
				// Version History
				VersionHistory newVh = new VersionHistory("_none_");
				newVh.setDunesObjectId(entity.getData().getId());
				// Without a history argument, the record is created with no XML content, the same
				// as in insertResourceElement.
				if (vh != null) {
					newVh.setXmlContent(vh.getXmlContent());
				}
				homeObjectsHolder.getVersionHistoryHome().create(newVh);
				retResElt = (ResourceElement) entity.getData();
				// Sign content
				contentSigHelper.signContent((IContentApproval)contentEntity.getData(), factory, true);
				logWriter.logAction(retResElt, "ResourceElement created", "ResourceElement '"+retResElt.getName()+"' created.");
				//Notify parent category updated
				jmsHelper.notifyDunesParentObjectUpdated(retResElt.getResourceElementCategoryId(), false);
			}
			catch(Exception ex) {
				retResElt = null;
				log.warn("Unable to insert new ResourceElement", ex);
			}
		}
		return retResElt;
	}
	
	/**
	 * Returns null for a null category or one without an id. The inner catch lets a finder failure
	 * continue to the conversion with a null collection, while the outer catch covers failures
	 * during conversion.
	 */
	public List<ResourceElement> getResourceElements(ResourceElementCategory category) throws RemoteException, DunesServerException {
		List<ResourceElement> retList = null;
		if (category != null && category.getId() != null) {
			try {
				Collection col = null;
				try {
					col = homeObjectsHolder.getResourceElementHome().findAllForCategoryId(category.getId());
				}
				catch(Exception ex) {
					log.warn("Unable to find ResourceElements for categoryId '"+category.getId()+"'", ex);
					col = null;
				}
				retList = DunesObjectConvertor.convertToDataObjects(col);
			}
			catch (Exception ex) {
				retList = null;
				log.warn("Unable to get ResourceElements for a category", ex);
			}
		}
		return retList;
	}
	
	/**
	 * Upserts an element with its content, history and optional signature. An element with no id
	 * is created with a new id. One whose id exists is overwritten. One whose id is unknown is
	 * created under that same id, so imported elements keep their ids. isInserted records which
	 * case applied, for logging and notification.
	 */
	public ResourceElement importResourceElement(ResourceElement resElt, ResourceElementContent content, VersionHistory vh, ContentSignature sig) throws RemoteException, DunesServerException {
		ResourceElement retResElt = null;
		boolean isInserted = false;
		// If element exists, update it
		if (resElt != null && content != null) {
			try {
				// Resource element
				ResourceElementLocal entity = null;
				if (resElt.getId() == null) {
					entity = homeObjectsHolder.getResourceElementHome().create(resElt);
					isInserted = true;
				}
				else{
					entity = findResourceElementForId(resElt.getId());
					if (entity != null){
						entity.setData(resElt);
						isInserted = false;
					}
					else {
						entity = homeObjectsHolder.getResourceElementHome().create(resElt,resElt.getId());
						isInserted = true;
					}
				}
				retResElt = (ResourceElement)entity.getData();
				// Resource element content
				content.setResourceElementId(retResElt.getId());
				
				ResourceElementContentLocal contentEntity = null;
				// The existing content is matched by element id, not content id, so the first
				// content record of that element is overwritten with the imported one.
				contentEntity = findResourceElementContentForResourceElementId(retResElt.getId());
				if (contentEntity != null) {
					contentEntity.setData(content);
				}
				else {
					contentEntity = homeObjectsHolder.getResourceElementContentHome().create(content);
				}
				// Version History
				vh.setDunesObjectId(retResElt.getId());
				// Copies the signature bytes into the history only when the history has none; for
				// example, a signature with an empty byte array leaves the history's value null.
				if (vh.getLastContentSignature() == null && sig != null && sig.getSignature() != null && sig.getSignature().length > 0) {
					vh.setLastContentSignature(sig.getSignature());
				}
				VersionHistoryLocal vhEntity = null;
				vhEntity = findVersionHistoryForDunesObjectId(retResElt.getId());
				if (vhEntity != null) {
					vhEntity.setData(vh);
				}
				else {
					vhEntity = homeObjectsHolder.getVersionHistoryHome().create(vh);
				}
				// Signature
				if (sig != null) {
					// Signatures are keyed by the content record's id, not the element id. An
					// existing one is updated in place; otherwise sig is given the content id and
					// stored as a new record.
					ContentSignatureLocal sigEntity = findContentSignatureForDunesObjectId(contentEntity.getId());
					if (sigEntity != null) {
						sigEntity.setSignature(sig.getSignature());
						sigEntity.setSignatureOwner(sig.getSignatureOwner());
						sigEntity.setDunesObjectId(contentEntity.getId());
					}
					else {
						sig.setDunesObjectId(contentEntity.getId());
						sigEntity = homeObjectsHolder.getContentSignatureHome().create(sig);
					}
				}
				// A new element changes its category's child list, so the parent is notified; an
				// updated element notifies its own listeners instead.
				if (isInserted) {
					logWriter.logAction(retResElt, "ResourceElement created (via import)", "ResourceElement '"+retResElt.getName()+"' created (via import).");
					jmsHelper.notifyDunesParentObjectUpdated(retResElt.getResourceElementCategoryId(), false);
				}
				else {
					logWriter.logAction(retResElt, "ResourceElement saved (via import)", "ResourceElement '"+retResElt.getName()+"' saved (via import).");
					jmsHelper.notifyDunesObjectUpdated(retResElt, false);
				}
			}
			catch(Exception ex) {
				retResElt = null;
				log.warn("Unable to import a ResourceElement", ex);
			}
		}
		return retResElt;
	}
	
	/**
	 * Returns the first record that the finder's collection yields for the element, or null when
	 * there is none, when the element is null, or when the lookup fails.
	 */
	public ResourceElementContent getResourceElementContent(ResourceElement resElt) throws RemoteException,DunesServerException {
		ResourceElementContent retContent = null;
		if (resElt != null) {
			try {
				Collection col = null;
				try {
					col = homeObjectsHolder.getResourceElementContentHome().findAllForResourceElementId(resElt.getId());
				}
				catch(Exception ex) {
					log.warn("Can't find workflow content for workflowId '"+resElt.getId()+"'", ex);
					col = null;
				}
				if (col != null && !col.isEmpty()) {
					retContent = (ResourceElementContent) ((ResourceElementContentLocal)col.iterator().next()).getData();
				}
			}
			catch (Exception ex) {
				retContent = null;
				log.warn("Unable to get ResourceElementContent for resourceElementId '"+resElt.getId()+"'", ex);
			}
		}
		return retContent;
	}

	/**
	 * Does nothing when content is null. The element is overwritten only if found, and the content
	 * is found by its own id, not by element id. Re-signing happens only when that content record
	 * exists. A null resElt throws, and the exception is only logged.
	 */
	public void updateResourceElementWithContent(ResourceElement resElt, ResourceElementContent content) throws RemoteException, DunesServerException {
		if (content != null) {
			try {
				// Update resource element
				ResourceElementLocal entity = findResourceElementForId(resElt.getId());
				if (entity != null) {
					entity.setData(resElt);
				}
				// Update resource element content
				ResourceElementContentLocal contentEntity = findResourceElementContentForId(content.getId());
				if (contentEntity != null) {
					contentEntity.setData(content);
					// Sign content
					contentSigHelper.signContent((IContentApproval)contentEntity.getData(), factory, true);
				}
				// Logging and the update notification run even when neither entity was found.
				logWriter.logAction(resElt, "ResourceElement saved", "ResourceElement '"+resElt.getName()+"' saved.");
				//Notify dunes object updated
				jmsHelper.notifyDunesObjectUpdated(resElt, false);
			}
			catch(Exception ex) {
				log.warn("Unable to update ResourceElementContent for id '"+content.getId()+"'", ex);
			}
		}
	}

	/**
	 * A category with no parent is announced as a new root entry; otherwise its parent is told
	 * that its children changed.
	 */
	public ResourceElementCategory insertResourceElementCategory(ResourceElementCategory category) throws RemoteException, DunesServerException {
		ResourceElementCategory retCat = null;
		if (category != null) {
			try {
				ResourceElementCategoryLocal entity = homeObjectsHolder.getResourceElementCategoryHome().create(category);
				retCat = (ResourceElementCategory) entity.getData();
				// Notify inserted dunes object
				if (retCat.getParentResourceElementCategoryId() == null) {
					jmsHelper.notifyDunesObjectInsertedInRoot(retCat, false);
				}
				else {
					jmsHelper.notifyDunesParentObjectUpdated(retCat.getParentResourceElementCategoryId(), false);
				}
			}
			catch (Exception ex) {
				retCat = null;
				log.warn("Unable to insert a ResourceElementCategory", ex);
			}
		}
		return retCat;
	}

	/**
	 * Moves between parents send paired notifications. For example, X to Y notifies X, then Y;
	 * root to Y sends a root removal, then notifies Y; X to root notifies X, then sends a root
	 * insertion; an unchanged parent sends only the object update.
	 */
	public void updateResourceElementCategory(ResourceElementCategory category) throws RemoteException, DunesServerException {
		if (category != null) {
			try {
				ResourceElementCategoryLocal entity = findResourceElementCategoryForId(category.getId());
				if (entity != null) {
					String originalParentId = entity.getParentCategoryId();	// Before update
					entity.setData(category);
					// Updated notifications
					jmsHelper.notifyDunesObjectUpdated(entity.getData(), false);
					if (category.getParentResourceElementCategoryId() != null) {
						if (!category.getParentResourceElementCategoryId().equals(originalParentId)) {
							if (originalParentId != null) {
								jmsHelper.notifyDunesParentObjectUpdated(originalParentId, false);
							}
							else {
								// Root position
								jmsHelper.notifyDunesObjectRemovedInRoot(category, false);
							}
							jmsHelper.notifyDunesParentObjectUpdated(category.getParentResourceElementCategoryId(), false);
						}
					}
					else if (originalParentId != null){	// New parent id is null and original is not null
						// Removed in parent not null and inserted in root position
						jmsHelper.notifyDunesParentObjectUpdated(originalParentId, false);
						jmsHelper.notifyDunesObjectInsertedInRoot(category, false);
					}
				}
			}
			catch (Exception ex) {
				log.warn("Unable to update a ResourceElementCategory", ex);
			}
		}
	}

	/**
	 * The private delete cascades to access rights, elements and subcategories; an exception part
	 * way is logged, and deletions already done are not undone here.
	 */
	public void deleteResourceElementCategory(ResourceElementCategory category) throws RemoteException, DunesServerException {
		if (category != null) {
			try {
				ResourceElementCategoryLocal entity = findResourceElementCategoryForId(category.getId());
				if (entity != null) {
					delete(entity);
				}
			}
			catch (Exception ex) {
				log.warn("Unable to delete ResourceElementCategory ('"+category.getId()+"')", ex);
			}
		}
	}

	/**
	 * Unlike the other list getters, a failure yields an empty Vector rather than null.
	 */
	public List<ResourceElementCategory> getRootResourceElementCategorys() throws RemoteException, DunesServerException {
		List<ResourceElementCategory> retList = null;
		try {
			Collection entitiesCol = homeObjectsHolder.getResourceElementCategoryHome().findAllRoot();
			retList = DunesObjectConvertor.convertToDataObjects(entitiesCol);
		}
		catch (Exception ex) {
			retList = new Vector<ResourceElementCategory>();
			log.warn("Unable to find all root ResourceElementCategories", ex);
		}
		return retList;
	}
	
	/**
	 * Returns null when the element has no category id or the category is not found.
	 */
	public ResourceElementCategory getResourceElementCategory(ResourceElement resElt) throws RemoteException, DunesServerException {
		ResourceElementCategory retCat = null;
		if (resElt != null && resElt.getResourceElementCategoryId() != null) {
			try {
				ResourceElementCategoryLocal entity = findResourceElementCategoryForId(resElt.getResourceElementCategoryId());
				if (entity != null) {
					retCat = (ResourceElementCategory)entity.getData();
				}
			}
			catch (Exception ex) {
				retCat = null;
				log.warn("Unable to get ResourceElementCategory ('"+resElt.getResourceElementCategoryId()+"')", ex);
			}
		}
		return retCat;
	}
	
	/**
	 * A root category, whose parent id is null, yields null without a lookup.
	 */
	public ResourceElementCategory getParentResourceElementCategory(ResourceElementCategory category) throws RemoteException, DunesServerException {
		ResourceElementCategory retCat = null;
		if (category != null && category.getParentResourceElementCategoryId() != null) {
			try {
				ResourceElementCategoryLocal entity = findResourceElementCategoryForId(category.getParentResourceElementCategoryId());
				if (entity != null) {
					retCat = (ResourceElementCategory)entity.getData();
				}
			}
			catch (Exception ex) {
				retCat = null;
				log.warn("Unable to get parent ResourceElementCategory object for a category", ex);
			}
		}
		return retCat;
	}

	/**
	 * Lists the direct subcategories only; failure yields null.
	 */
	public List<ResourceElementCategory> getResourceElementCategorys(ResourceElementCategory category) throws RemoteException, DunesServerException {
		List<ResourceElementCategory> retCategories = null;
		if (category != null) {
			try {
				Collection entitiesCol = homeObjectsHolder.getResourceElementCategoryHome().findAllForParentCategoryId(category.getId());
				retCategories = DunesObjectConvertor.convertToDataObjects(entitiesCol);
			}
			catch (Exception ex) {
				retCategories = null;
				log.warn("Unable to get ResourceElementCategory objects for a parent category", ex);
			}
		}
		return retCategories;
	}
	
	/**
	 * Adds the subcategory count to the element count; for example, 3 subcategories and 5 elements
	 * give 8. Each finder is expected to return a collection whose first item is a Long. The two
	 * queries are guarded separately, so if one fails, the other's count is still returned.
	 */
	public long getChildsCountForResourceElementCategory(ResourceElementCategory category) throws RemoteException, DunesServerException {
		long result = 0;
		if (category != null && category.getId() != null) {
			Collection col = null;
			// ResourceElementCategorys count
			try {
				col = homeObjectsHolder.getResourceElementCategoryHome().findCountForParentCategoryId(category.getId());
				if (col != null && !col.isEmpty()) {
					result = ((Long)col.iterator().next()).longValue();
				}
			}
			catch(Exception ex) {
				log.warn("Unable to get childs counts for a ResourceElementCategory", ex);
			}
			// ResourceElement count
			try {
				col = homeObjectsHolder.getResourceElementHome().findCountForCategoryId(category.getId());
				if (col != null && !col.isEmpty()) {
					result += ((Long)col.iterator().next()).longValue();
				}
			}
			catch(Exception ex) {
				log.warn("Unable to get childs count for a ResourceElement", ex);
			}
		}
		return result;
	}
	// Private methods -------------------------------------------------------------------------------------------------------------------------
	private ResourceElementLocal findResourceElementForId(String anId) {
		ResourceElementLocal entity = null;
		if (anId != null) {
			try {
				entity = homeObjectsHolder.getResourceElementHome().findByPrimaryKey(anId);
			}
			catch (Exception ex) {
				entity = null;
			}
		}
		return entity;
	}
	/**
	 * Returns null rather than an empty collection on a null id or failure; callers check for
	 * both.
	 */
	private Collection findResourceElementsForCategoryId(String categoryId) {
		Collection col = null;
		if (categoryId != null) {
			try {
				col = homeObjectsHolder.getResourceElementHome().findAllForCategoryId(categoryId);
			}
			catch (Exception ex) {
				col = null;
			}
		}
		return col;
	}
	/**
	 * Order matters: the element's data is read before removal, because a removed entity bean can
	 * no longer be used. Access rights owned by the element are deleted first, then the element,
	 * then listeners of the element and of its category are notified with the given flag.
	 */
	private void delete(ResourceElementLocal entity, boolean notifyLocalClient) throws RemoteException {
		ResourceElement resElt = (ResourceElement)entity.getData();
		// Delete access rights set for this element
		Collection ars = findAccessRightsForOnwerId(resElt.getId());
		if (ars != null && !ars.isEmpty()) {
			Iterator iter = ars.iterator();
			while (iter.hasNext()) {
				AccessRightsLocal ar = (AccessRightsLocal)iter.next();
				delete(ar);
			}
		}
		// Delete this resource element
		entity.delete();
		// Notify remote object listeners
		jmsHelper.notifyDunesObjectDeleted(resElt, notifyLocalClient);
		// Notify remote parent object listeners
		jmsHelper.notifyDunesParentObjectUpdated(resElt.getResourceElementCategoryId(), notifyLocalClient);
	}
	/**
	 * Looks up content by its own primary key, unlike
	 * findResourceElementContentForResourceElementId, which searches by element id.
	 */
	private ResourceElementContentLocal findResourceElementContentForId(String anId) {
		ResourceElementContentLocal entity = null;
		if (anId != null) {
			try {
				entity = homeObjectsHolder.getResourceElementContentHome().findByPrimaryKey(anId);
			}
			catch (Exception ex) {
				entity = null;
			}
		}
		return entity;
	}
	/**
	 * Returns only the first content record found for the element id.
	 */
	private ResourceElementContentLocal findResourceElementContentForResourceElementId(String anId) {
		ResourceElementContentLocal entity = null;
		if (anId != null) {
			try {
				Collection col = homeObjectsHolder.getResourceElementContentHome().findAllForResourceElementId(anId);
				if (col != null && !col.isEmpty()) {
					entity = (ResourceElementContentLocal)col.iterator().next();
				}
			}
			catch (Exception ex) {
				entity = null;
			}
		}
		return entity;
	}
	/**
	 * Gives null for a null id or any lookup error.
	 */
	private ResourceElementCategoryLocal findResourceElementCategoryForId(String anId) {
		ResourceElementCategoryLocal entity = null;
		if (anId != null) {
			try {
				entity = homeObjectsHolder.getResourceElementCategoryHome().findByPrimaryKey(anId);
			}
			catch (Exception ex) {
				entity = null;
			}
		}
		return entity;
	}
	private Collection findResourceElementCategoriesForCategoryId(String categoryId) {
		Collection col = null;
		if (categoryId != null) {
			try {
				col = homeObjectsHolder.getResourceElementCategoryHome().findAllForParentCategoryId(categoryId);
			}
			catch (Exception ex) {
				col = null;
			}
		}
		return col;
	}
	/**
	 * Deletes depth-first: access rights, then elements, with notifyLocalClient set to true, then
	 * each subcategory through this same method, then the category itself. Recursion depth equals
	 * the nesting depth of the subtree. An exception stops the cascade, and deletions already done
	 * remain.
	 */
	private void delete(ResourceElementCategoryLocal entity) throws RemoteException {
		ResourceElementCategory category = (ResourceElementCategory)entity.getData();
		// Delete access rights set for this element
		Collection ars = findAccessRightsForOnwerId(entity.getId());
		if (ars != null && !ars.isEmpty()) {
			Iterator iter = ars.iterator();
			while (iter.hasNext()) {
				AccessRightsLocal ar = (AccessRightsLocal)iter.next();
				delete(ar);
			}
		}
		// Delete resource elements
		Collection cfgElts = findResourceElementsForCategoryId(entity.getId());
		if (cfgElts != null && !cfgElts.isEmpty()) {
			Iterator iter = cfgElts.iterator();
			while (iter.hasNext()) {
				ResourceElementLocal cfgElt = (ResourceElementLocal)iter.next();
				delete(cfgElt, true);
			}
		}
		// Delete sub categories
		Collection cats = findResourceElementCategoriesForCategoryId(entity.getId());
		if (cats != null && !cats.isEmpty()) {
			Iterator iter = cats.iterator();
			while (iter.hasNext()) {
				ResourceElementCategoryLocal cat = (ResourceElementCategoryLocal)iter.next();
				delete(cat);
			}
		}
		// Delete this element
		entity.delete();
		// Send notification
		jmsHelper.notifyDunesObjectDeleted(category, false);	
		// Only a nested category notifies a parent here; for a root category, the deletion
		// notification alone is sent.
		if (category.getParentResourceElementCategoryId() != null) {
			jmsHelper.notifyDunesParentObjectUpdated(category.getParentResourceElementCategoryId(), true);
		}
	}
	/**
	 * Gives null for a null owner id or a failed finder; callers treat null and empty alike.
	 */
	private Collection findAccessRightsForOnwerId(String ownerId) {
		Collection col = null;
		if (ownerId != null) {
			try {
				col = homeObjectsHolder.getAccessRightsHome().findAllForDunesObjectId(ownerId);
			}
			catch (Exception ex) {
				col = null;
			}
		}
		return col;
	}
	/**
	 * Reads the data before removal, then notifies deletion and tells the owning object that its
	 * children changed, both with the flag set to true.
	 */
	private void delete(AccessRightsLocal entity) throws RemoteException {
		AccessRights ar = (AccessRights)entity.getData();
		entity.delete();
		jmsHelper.notifyDunesObjectDeleted(ar, true);
		// Notify remote parent object listeners
		jmsHelper.notifyDunesParentObjectUpdated(ar.getOwnerId(), true);
	}
	/**
	 * Returns the first version history found for the object id, or null.
	 */
	private VersionHistoryLocal findVersionHistoryForDunesObjectId(String anId) {
		VersionHistoryLocal entity = null;
		if (anId != null) {
			try {
				Collection col = homeObjectsHolder.getVersionHistoryHome().findAllForDunesObjectId(anId);
				if (col != null && !col.isEmpty()) {
					entity = (VersionHistoryLocal)col.iterator().next();
				}
			}
			catch (Exception ex) {
				entity = null;
			}
		}
		return entity;
	}
	/**
	 * Import passes a content record's id here, since signatures are stored against content
	 * records; only the first match is returned.
	 */
	private ContentSignatureLocal findContentSignatureForDunesObjectId(String anId) {
		ContentSignatureLocal entity = null;
		if (anId != null) {
			try {
				Collection col = homeObjectsHolder.getContentSignatureHome().findAllForDunesObjectId(anId);
				if (col != null && !col.isEmpty()) {
					entity = (ContentSignatureLocal)col.iterator().next();
				}
			}
			catch (Exception ex) {
				entity = null;
			}
		}
		return entity;
	}
}
