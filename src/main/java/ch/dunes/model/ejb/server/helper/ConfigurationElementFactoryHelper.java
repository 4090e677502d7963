/*
 * Stores and reads configuration elements, their categories, content rows, version histories and
 * signatures through entity homes from the HomeObjectsHolder, turning data objects into entities
 * and reading them back with getData. Each write follows the same order: create or update the
 * entities, re-sign the content where content changes, write an action log entry, then send
 * notices through the JMS helper so listeners refresh the object, its parent category or the root
 * list. Most public methods catch every exception, log a warning and return null or nothing, so
 * callers see failure as an empty result rather than an exception. The private finders turn lookup
 * failures into null, and the private delete overloads cascade from a category to its elements,
 * subcategories and access rights.
 */
package ch.dunes.model.ejb.server.helper;

import ch.dunes.crypto.KeyStoreManager;
import ch.dunes.model.IVSOFactory;
import ch.dunes.model.ar.AccessRights;
import ch.dunes.model.configuration.ConfigurationElement;
import ch.dunes.model.configuration.ConfigurationElementCategory;
import ch.dunes.model.configuration.ConfigurationElementContent;
import ch.dunes.model.configuration.ConfigurationElementHelper;
import ch.dunes.model.configuration.IConfigurationElementFactory;
import ch.dunes.model.dunes.ContentSignature;
import ch.dunes.model.dunes.ContentSignatureHelper;
import ch.dunes.model.dunes.IContentApproval;
import ch.dunes.model.dunes.VersionHistory;
import ch.dunes.model.ejb.client.entities.local.AccessRightsLocal;
import ch.dunes.model.ejb.client.entities.local.ConfigurationElementCategoryLocal;
import ch.dunes.model.ejb.client.entities.local.ConfigurationElementContentLocal;
import ch.dunes.model.ejb.client.entities.local.ConfigurationElementLocal;
import ch.dunes.model.ejb.client.entities.local.ContentSignatureLocal;
import ch.dunes.model.ejb.client.entities.local.VersionHistoryLocal;
import ch.dunes.util.DunesServerException;

import java.rmi.RemoteException;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.ejb.EJBContext;

import org.jboss.logging.Logger;

public class ConfigurationElementFactoryHelper implements IConfigurationElementFactory {

    /**
     * Receives the warnings for every failure that the public methods swallow.
     */
    private Logger log = Logger.getLogger(this.getClass().getName());
    /**
     * Supplies every entity home used here; all reads and writes go through it.
     */
    private HomeObjectsHolder homeObjectsHolder;
    /**
     * Sends the change notices; the boolean passed with each notice is named notifyLocalClient in
     * the element delete.
     */
    private DunesObjectJMSHelper jmsHelper;
    /**
     * Handed both to the signature helper when content is signed and to the log writer built in
     * the constructor.
     */
    private IVSOFactory factory;
    private ContentSignatureHelper contentSigHelper;
    private LogWriterHelper logWriter;

    /**
     * Builds the signature helper and log writer once, so every method of this instance shares
     * them; the keystore lookup runs here, so a failed lookup stops construction before any method
     * can be called.
     */
    public ConfigurationElementFactoryHelper(HomeObjectsHolder aHolder, DunesObjectJMSHelper aJmsHelper, IVSOFactory aFactory, EJBContext ejbContext) {
        this.homeObjectsHolder = aHolder;
        this.jmsHelper = aJmsHelper;
        this.factory = aFactory;
        KeyStoreManager ksm = (KeyStoreManager) ejbContext.lookup("java:/dunes/KeystoreManager");
        contentSigHelper = new ContentSignatureHelper(ksm);
        logWriter = new LogWriterHelper(aFactory);

    }

    /**
     * Returns the stored element's data, or null when the id is null or no entity matches, because
     * the finder maps both cases to null.
     */
    @Override
    public ConfigurationElement getConfigurationElementForId(String id) throws RemoteException, DunesServerException {
        ConfigurationElement retCfgElt = null;
        ConfigurationElementLocal entity = findConfigurationElementForId(id);
        if (entity != null) {
            retCfgElt = (ConfigurationElement) entity.getData();
        }
        return retCfgElt;
    }

    /**
     * Creates the element, then an empty content row and an empty version history tied to its
     * generated id, signs the new content and notifies the owning category; returns null on any
     * failure.
     */
    @Override
    public ConfigurationElement insertConfigurationElement(ConfigurationElement configElt) throws RemoteException, DunesServerException {
        ConfigurationElement retCfgElt = null;

        if (configElt != null) {
            try {
                ConfigurationElementLocal entity =
                        this.homeObjectsHolder.getConfigurationElementHome().create(configElt);
                // The content and version history need the id generated for the element, so the
                // element entity must be created first.
                ConfigurationElementContent newContent = new ConfigurationElementContent("_none_");
                newContent.setConfigurationElementId(entity.getData().getId());
                ConfigurationElementContentLocal contentEntity =
                        this.homeObjectsHolder.getConfigurationElementContentHome().create(newContent);
                VersionHistory newVh = new VersionHistory("_none_");
                newVh.setDunesObjectId(entity.getData().getId());
                this.homeObjectsHolder.getVersionHistoryHome().create(newVh);

                retCfgElt = (ConfigurationElement) entity.getData();

                // The cast through Object is checked only at runtime; a content object that is not
                // an IContentApproval throws here and lands in the catch, which returns null.
                contentSigHelper.signContent((IContentApproval) (Object) contentEntity.getData(), factory, true);
                logWriter.logAction(retCfgElt, "ConfigurationElement created", "ConfigurationElement '" + retCfgElt.getName() + "' created.");

                // Tells listeners that the category, not the element itself, changed, since the
                // element now appears among its children.
                this.jmsHelper.notifyDunesParentObjectUpdated(retCfgElt.getConfigurationElementCategoryId(), false);
            } catch (Exception ex) {
                // Rows already created in this try are not removed by this code when a later step
                // fails; only the returned value is reset.
                retCfgElt = null;
                log.warn("Unable to insert a ConfigurationElement", ex);
            }
        }

        return retCfgElt;
    }

    /**
     * Stores new data for an existing element and, when its category changed, notifies both the
     * old and the new category; an unknown id does nothing.
     */
    @Override
    public void updateConfigurationElementOnly(ConfigurationElement configElt) throws RemoteException, DunesServerException {
        if (configElt != null) {
            try {
                ConfigurationElementLocal entity = findConfigurationElementForId(configElt.getId());
                if (entity != null) {
                    // Read before setData, since afterwards the entity holds the new category and
                    // the move could no longer be seen.
                    String originalCategoryId = entity.getConfigurationElementCategoryId();
                    entity.setData(configElt);

                    ConfigurationElement newCfgElt = (ConfigurationElement) entity.getData();

                    this.jmsHelper.notifyDunesObjectUpdated(newCfgElt, false);

                    logWriter.logAction(newCfgElt, "ConfigurationElement saved", "ConfigurationElement '" + newCfgElt.getName() + "' saved.");

                    // Null-aware inequality: "A" to "B" notifies A then B, null to "B" notifies
                    // only B, and null to null or "A" to "A" sends no category notices.
                    if (originalCategoryId != null ? !originalCategoryId.equals(newCfgElt.getConfigurationElementCategoryId()) : newCfgElt.getConfigurationElementCategoryId() != null) {
                        // configurationElement has been moved from one category to another
                        if (originalCategoryId != null) {
                            this.jmsHelper.notifyDunesParentObjectUpdated(originalCategoryId, false); // original cat
                        }
                        this.jmsHelper.notifyDunesParentObjectUpdated(newCfgElt.getConfigurationElementCategoryId(), false); // new cat
                    }
                }
            } catch (Exception ex) {
                log.warn("Unable to update a ConfigurationElement", ex);
            }
        }
    }

    /**
     * Looks the element up by id and cascades the delete through the private overload with
     * notifyLocalClient false; an unknown id does nothing.
     */
    @Override
    public void deleteConfigurationElement(ConfigurationElement configElt) throws RemoteException, DunesServerException {
        if (configElt != null) {
            try {
                ConfigurationElementLocal entity = findConfigurationElementForId(configElt.getId());
                if (entity != null) {
                    delete(entity, false);
                }
            } catch (Exception ex) {
                log.warn("Unable to delete ConfigurationElement ('" + configElt.getId() + "')", ex);
            }
        }
    }

    /**
     * Returns the data objects of all elements in the category, or null when the category or its
     * id is null or conversion fails.
     */
    @Override
    public List<ConfigurationElement> getConfigurationElements(ConfigurationElementCategory category) throws RemoteException, DunesServerException {
        List<ConfigurationElement> retList = null;
        if (category != null && category.getId() != null) {
            try {
                Collection col = null;
                // A finder failure becomes a null collection passed on to the convertor, so its
                // handling of null decides the result; only a convertor failure reaches the outer
                // catch.
                try {
                    col = this.homeObjectsHolder.getConfigurationElementHome().findAllForCategoryId(category.getId());
                } catch (Exception ex) {
                    col = null;
                }
                retList = DunesObjectConvertor.convertToDataObjects(col);
            } catch (Exception ex) {
                retList = null;
                log.warn("Unable to get ConfigurationElements for a category", ex);
            }
        }
        return retList;
    }

    /**
     * Same steps as insertConfigurationElement, but the new content row takes the XML of the given
     * content and the version history takes the XML of vh when vh is not null.
     */
    @Override
    public ConfigurationElement insertNewConfigurationElement(ConfigurationElement configElt, ConfigurationElementContent content, VersionHistory vh) throws RemoteException, DunesServerException {
        ConfigurationElement retCfgElt = null;

        if (configElt != null) {
            try {
                ConfigurationElementLocal entity =
                        this.homeObjectsHolder.getConfigurationElementHome().create(configElt);
                ConfigurationElementContent newContent = new ConfigurationElementContent("_none_");
                newContent.setConfigurationElementId(entity.getData().getId());
                // content must not be null; a null content throws here, after the element row is
                // created, and the method returns null.
                newContent.setXmlContent(content.getXmlContent());
                ConfigurationElementContentLocal contentEntity =
                        this.homeObjectsHolder.getConfigurationElementContentHome().create(newContent);
                VersionHistory newVh = new VersionHistory("_none_");
                newVh.setDunesObjectId(entity.getData().getId());
                if (vh != null) {
                    newVh.setXmlContent(vh.getXmlContent());
                }
                this.homeObjectsHolder.getVersionHistoryHome().create(newVh);

                retCfgElt = (ConfigurationElement) entity.getData();

                contentSigHelper.signContent((IContentApproval) (Object) contentEntity.getData(), factory, true);
                logWriter.logAction(retCfgElt, "ConfigurationElement created", "ConfigurationElement '" + retCfgElt.getName() + "' created.");

                // Uses the category id of the incoming element rather than the stored one.
                this.jmsHelper.notifyDunesParentObjectUpdated(configElt.getConfigurationElementCategoryId(), false);
            } catch (Exception ex) {
                retCfgElt = null;
                log.warn("Unable to insert new ConfigurationElement", ex);
            }
        }

        return retCfgElt;
    }

    /**
     * Creates or updates an element from imported parts, keeping stored content keys when the
     * element already exists; needs both configElt and content, else returns null.
     */
    @Override
    public ConfigurationElement importConfigurationElement(ConfigurationElement configElt, ConfigurationElementContent content, VersionHistory vh, ContentSignature sig) throws RemoteException, DunesServerException {
        ConfigurationElement retCfgElt = null;
        boolean isInserted = false;

        if (configElt != null && content != null) {
            try {
                ConfigurationElementLocal entity = null;
                // Three cases: no id creates with a generated id; an id with a stored entity
                // updates it; an id with no stored entity creates with that same id.
                if (configElt.getId() == null) {
                    // does not exist: create
                    entity = this.homeObjectsHolder.getConfigurationElementHome().create(configElt);
                    isInserted = true;
                } else {
                    // Need to check if the id is already taken
                    entity = findConfigurationElementForId(configElt.getId());
                    if (entity != null) {
                        //already exists: update
                        retCfgElt = (ConfigurationElement) entity.getData();
                        // The status value 1 is written onto the incoming element before it
                        // replaces the stored data.
                        configElt.setConfigStatus(1);
                        entity.setData(configElt);
                        isInserted = false;
                    } else {
                        // id not taken: create ConfigurationElementLocal with specific id
                        entity = this.homeObjectsHolder.getConfigurationElementHome().create(configElt, configElt.getId());
                        isInserted = true;
                    }
                }

                // either updated or created
                retCfgElt = (ConfigurationElement) entity.getData();

                // The content is tied to the final id, which for a no-id import is the one
                // generated just above.
                content.setConfigurationElementId(retCfgElt.getId());
                // Now handle the content (always)
                ConfigurationElementContentLocal contentEntity = null;
                // Looks for the content row by element id, not by the content's own id, so an
                // import never adds a second row for an element that already has one.
                contentEntity = findConfigurationElementContentForConfigurationElementId(retCfgElt.getId());
                if (contentEntity != null) {
                    // Was already there, set content and update entity
                    retCfgElt.setConfigurationElementContent((ConfigurationElementContent) contentEntity.getData());
                    // The stored element carries the stored content and the incoming element
                    // carries the imported content, so mergeKeys can combine both; only the merged
                    // XML is saved, not the imported content object.
                    configElt.setConfigurationElementContent(content);
                    // IF EXISTING CONFIG ELEMENT, DO NOT ERASE VALUES
                    String mergedContent = ConfigurationElementHelper.mergeKeys(retCfgElt, configElt);
                    contentEntity.setXmlContent(mergedContent);
                    // Re-saves the element with the stored content attached after the merge.
                    entity.setData(retCfgElt);
                } else {
                    // new content
                    contentEntity = this.homeObjectsHolder.getConfigurationElementContentHome().create(content);
                }

                // version history
                if (vh != null) {
                    // The history is tied to the final element id, then replaces an existing
                    // history for that element or becomes a new row; a null vh leaves any history
                    // untouched.
                    vh.setDunesObjectId(retCfgElt.getId());
                    VersionHistoryLocal vhEntity = null;
                    vhEntity = findVersionHistoryForDunesObjectId(retCfgElt.getId());
                    if (vhEntity != null) {
                        // Was already there, set content and update entity
                        vhEntity.setData(vh);
                    } else {
                        // new version history
                        vhEntity = this.homeObjectsHolder.getVersionHistoryHome().create(vh);
                    }
                }

                // signature
                if (sig != null) {
                    // Signatures are keyed by the content entity id, not the element id; an
                    // existing one gets the imported signature and owner, otherwise the imported
                    // signature becomes a new row.
                    ContentSignatureLocal sigEntity = findContentSignatureForDunesObjectId(contentEntity.getId());
                    if (sigEntity != null) {
                        // there is an existing signature: update
                        sigEntity.setSignature(sig.getSignature());
                        sigEntity.setSignatureOwner(sig.getSignatureOwner());
                        sigEntity.setDunesObjectId(contentEntity.getId());
                    } else {
                        // new signature
                        sig.setDunesObjectId(contentEntity.getId());
                        sigEntity = this.homeObjectsHolder.getContentSignatureHome().create(sig);
                    }
                }
                // Unlike the insert methods, no new signature is computed here; the only signature
                // stored is the one passed in sig.
                if (isInserted) {
                    logWriter.logAction(retCfgElt, "ConfigurationElement created (via import)", "ConfigurationElement '" + retCfgElt.getName() + "' created (via import).");

                    this.jmsHelper.notifyDunesParentObjectUpdated(retCfgElt.getConfigurationElementCategoryId(), false);
                } else {
                    logWriter.logAction(retCfgElt, "ConfigurationElement saved (via import)", "ConfigurationElement '" + retCfgElt.getName() + "' saved (via import).");

                    this.jmsHelper.notifyDunesObjectUpdated(retCfgElt, false);
                }
            } catch (Exception ex) {
                retCfgElt = null;
                log.warn("Unable to import a ConfigurationElement", ex);
            }
        }

        return retCfgElt;
    }

    /**
     * Returns the first content row found for the element's id, or null when none exists or the
     * lookup fails.
     */
    @Override
    public ConfigurationElementContent getConfigurationElementContent(ConfigurationElement configElt) throws RemoteException, DunesServerException {
        ConfigurationElementContent retContent = null;
        if (configElt != null) {
            try {
                Collection col = null;
                try {
                    col = this.homeObjectsHolder.getConfigurationElementContentHome().findAllForConfigurationElementId(configElt.getId());
                } catch (Exception ex) {
                    log.warn("Can't find ConfigurationElementContent for " + "configurationElementId '" + configElt.getId() + "'", ex);
                    col = null;
                }
                // With several rows for one element, the first in the collection's iteration order
                // is returned.
                if (col != null && !col.isEmpty()) {
                    retContent = (ConfigurationElementContent) ((ConfigurationElementContentLocal) col.iterator().next()).getData();
                }
            } catch (Exception ex) {
                retContent = null;
                log.warn("Unable to get workflow ConfigurationElementContent" + " for configurationElementId '" + configElt.getId() + "'", ex);
            }
        }
        return retContent;
    }

    /**
     * Saves both the element and its content, re-signing the content; a null content does nothing,
     * and a null element throws inside the try and is only logged.
     */
    @Override
    public void updateConfigurationElementWithContent(ConfigurationElement configElt, ConfigurationElementContent configEltContent) throws RemoteException, DunesServerException {
        if (configEltContent != null) {
            try {
                // The element and the content are each updated only when found; the log entry and
                // the update notice follow even when neither was found.
                ConfigurationElementLocal entity = findConfigurationElementForId(configElt.getId());
                if (entity != null) {
                    entity.setData(configElt);
                }
                ConfigurationElementContentLocal contentEntity = null;
                contentEntity = findConfigurationElementContentForId(configEltContent.getId());
                if (contentEntity != null) {
                    contentEntity.setData(configEltContent);
                    // Signing follows setData so the signature covers the content just stored.
                    contentSigHelper.signContent((IContentApproval) (Object) contentEntity.getData(), factory, true);
                }
                logWriter.logAction(configElt, "ConfigurationElement saved", "ConfigurationElement '" + configElt.getName() + "' saved.");
                this.jmsHelper.notifyDunesObjectUpdated(configElt, false);
            } catch (Exception ex) {
                log.warn("Unable to update ConfigurationElementContent for id '" + configEltContent.getId() + "'", ex);
            }
        }
    }

    /**
     * Creates a category and notifies either the root list, when it has no parent, or the parent
     * category; returns null on failure.
     */
    @Override
    public ConfigurationElementCategory insertConfigurationElementCategory(ConfigurationElementCategory category) throws RemoteException, DunesServerException {
        ConfigurationElementCategory retCat = null;
        if (category != null) {
            try {
                ConfigurationElementCategoryLocal entity =
                        this.homeObjectsHolder.getConfigurationElementCategoryHome().create(category);
                retCat = (ConfigurationElementCategory) entity.getData();
// TODO: put that into a method
                if (retCat.getParentConfigurationElementCategoryId() == null) {
                    this.jmsHelper.notifyDunesObjectInsertedInRoot(retCat, false);
                } else {
                    this.jmsHelper.notifyDunesParentObjectUpdated(retCat.getParentConfigurationElementCategoryId(), false);
                }
            } catch (Exception ex) {
                retCat = null;
                log.warn("Unable to insert a ConfigurationElementCategory", ex);
            }
        }
        return retCat;
    }

    /**
     * Stores new data for a category and, when its parent changed, notifies the old and new
     * places; an unknown id does nothing.
     */
    @Override
    public void updateConfigurationElementCategory(ConfigurationElementCategory category) throws RemoteException, DunesServerException {
        if (category != null) {
            try {
                ConfigurationElementCategoryLocal entity = findConfigurationElementCategoryForId(category.getId());
                if (entity != null) {
                    // Captured before setData, since the move is found by comparing it with the
                    // parent carried by the new data.
                    String originalParentId = entity.getParentCategoryId();
                    entity.setData(category);
                    this.jmsHelper.notifyDunesObjectUpdated(entity.getData(), false);
                    // Moves traced: "P" to "Q" notifies P then Q; null to "P" sends
                    // removed-from-root then P; "P" to null notifies P then inserted-in-root; null
                    // to null and an unchanged parent send only the update notice.
                    if (category.getParentConfigurationElementCategoryId() != null) {
                        if (!category.getParentConfigurationElementCategoryId().equals(originalParentId)) {
                            // category has been moved to another one
                            if (originalParentId != null) {
                                this.jmsHelper.notifyDunesParentObjectUpdated(originalParentId, false); // original parent
                            } else {
                                this.jmsHelper.notifyDunesObjectRemovedInRoot(category, false); // original parent was root
                            }
                            this.jmsHelper.notifyDunesParentObjectUpdated(category.getParentConfigurationElementCategoryId(), false); // new parent
                        }
                    } else {
                        // category has been moved to root
                        if (originalParentId != null) {
                            this.jmsHelper.notifyDunesParentObjectUpdated(originalParentId, false); // original parent
                            this.jmsHelper.notifyDunesObjectInsertedInRoot(category, false); // now in root
                        }
                    }
                }
            } catch (Exception ex) {
                log.warn("Unable to update a ConfigurationElementCategory", ex);
            }
        }
    }

    /**
     * Looks the category up by id and deletes it along with its access rights, elements and whole
     * subtree.
     */
    @Override
    public void deleteConfigurationElementCategory(ConfigurationElementCategory category) throws RemoteException, DunesServerException {
        if (category != null) {
            try {
                ConfigurationElementCategoryLocal entity = findConfigurationElementCategoryForId(category.getId());
                if (entity != null) {
                    delete(entity);
                }
            } catch (Exception ex) {
                log.warn("Unable to delete ConfigurationElementCategory ('" + category.getId() + "')", ex);
            }
        }
    }

    /**
     * On failure returns an empty list rather than null, unlike the other list getters here.
     */
    @Override
    public List<ConfigurationElementCategory> getRootConfigurationElementCategorys() throws RemoteException, DunesServerException {
        List<ConfigurationElementCategory> retList = null;
        try {
            Collection entitiesCol = this.homeObjectsHolder.getConfigurationElementCategoryHome().findAllRoot();
            retList = DunesObjectConvertor.convertToDataObjects(entitiesCol);
        } catch (Exception ex) {
            retList = new Vector<ConfigurationElementCategory>();
            log.warn("Unable to find all root ConfigurationElementCategories", ex);
        }
        return retList;
    }

    /**
     * Returns the category of the given element, or null when the element or its category id is
     * null, or the category is missing or cannot be read.
     */
    @Override
    public ConfigurationElementCategory getConfigurationElementCategory(ConfigurationElement configElt) throws RemoteException, DunesServerException {
        ConfigurationElementCategory retCat = null;
        if (configElt != null) {
            if (configElt.getConfigurationElementCategoryId() != null) {
                try {
                    ConfigurationElementCategoryLocal entity =
                            findConfigurationElementCategoryForId(configElt.getConfigurationElementCategoryId());
                    if (entity != null) {
                        retCat = (ConfigurationElementCategory) entity.getData();
                    }
                } catch (Exception ex) {
                    retCat = null;
                    log.warn("Unable to get ConfigurationElementCategory ('" + configElt.getConfigurationElementCategoryId() + "')", ex);
                }
            }
        }
        return retCat;
    }

    /**
     * Returns the parent category, or null for a root category, a null argument or a failed
     * lookup.
     */
    @Override
    public ConfigurationElementCategory getParentConfigurationElementCategory(ConfigurationElementCategory category) throws RemoteException, DunesServerException {
        ConfigurationElementCategory retCat = null;
        if (category != null) {
            if (category.getParentConfigurationElementCategoryId() != null) {
                try {
                    ConfigurationElementCategoryLocal entity =
                            findConfigurationElementCategoryForId(category.getParentConfigurationElementCategoryId());
                    if (entity != null) {
                        retCat = (ConfigurationElementCategory) entity.getData();
                    }
                } catch (Exception ex) {
                    retCat = null;
                    log.warn("Unable to get parent ConfigurationElementCategory object for a category", ex);
                }
            }
        }
        return retCat;
    }

    /**
     * Returns the data of the direct subcategories, or null when the argument is null or the
     * lookup fails.
     */
    @Override
    public List<ConfigurationElementCategory> getConfigurationElementCategorys(ConfigurationElementCategory category) throws RemoteException, DunesServerException {
        List<ConfigurationElementCategory> retCategories = null;
        if (category != null) {
            try {
                Collection entitiesCol =
                        this.homeObjectsHolder.getConfigurationElementCategoryHome().findAllForParentCategoryId(category.getId());
                retCategories = DunesObjectConvertor.convertToDataObjects(entitiesCol);
            } catch (Exception ex) {
                retCategories = null;
                log.warn("Unable to get ConfigurationElementCategory objects for a parent category", ex);
            }
        }
        return retCategories;
    }

    /**
     * Counts direct children as subcategories plus elements; with 3 subcategories and 5 elements
     * the result is 8.
     */
    @Override
    public long getChildsCountForConfigurationElementCategory(ConfigurationElementCategory category) throws RemoteException, DunesServerException {
        long result = 0;
        if (category != null && category.getId() != null) {
            Collection col = null;
            try {
                // Each count query has its own try, so if the element count fails the subcategory
                // count still stands, giving 3 in the example above.
                col = this.homeObjectsHolder.getConfigurationElementCategoryHome().findCountForParentCategoryId(category.getId());
                if (col != null && !col.isEmpty()) {
                    // The first item of the finder's collection is cast to Long; another type
                    // throws and is only logged, leaving the count at its prior value.
                    result = (Long) col.iterator().next();
                }
            } catch (Exception ex) {
                log.warn("Unable to get childs counts for a ConfigurationElementCategory", ex);
            }
            try {
                col = this.homeObjectsHolder.getConfigurationElementHome().findCountForCategoryId(category.getId());
                if (col != null && !col.isEmpty()) {
                    result += (Long) col.iterator().next();
                }
            } catch (Exception ex) {
                log.warn("Unable to get childs count for a ConfigurationElement", ex);
            }
        }
        return result;
    }

    /**
     * Finds an element by primary key, returning null both for a null id and for any finder
     * exception, so callers cannot tell a missing row from a failed lookup.
     */
    private ConfigurationElementLocal findConfigurationElementForId(String anId) {
        ConfigurationElementLocal entity = null;
        if (anId != null) {
            try {
                entity = this.homeObjectsHolder.getConfigurationElementHome().findByPrimaryKey(anId);
            } catch (Exception ex) {
                entity = null;
            }
        }
        return entity;
    }

    /**
     * Returns the element entities of a category, or null for a null id or a finder failure.
     */
    private Collection findConfigurationElementsForCategoryId(String categoryId) {
        Collection col = null;
        if (categoryId != null) {
            try {
                col = this.homeObjectsHolder.getConfigurationElementHome().findAllForCategoryId(categoryId);
            } catch (Exception ex) {
                col = null;
            }
        }
        return col;
    }

    /**
     * Deletes the element's access rights first, then the element, then sends a deleted notice and
     * a category update with the given flag.
     */
    private void delete(ConfigurationElementLocal entity, boolean notifyLocalClient) throws RemoteException {
        // Data is read before entity.delete so its id and category id stay available for the
        // notices after the row is gone.
        ConfigurationElement cfgElt = (ConfigurationElement) entity.getData();
        //TODO: delegate to another fct
        // Remove related AccessRights (if any)
        Collection ars = findAccessRightsForOnwerId(cfgElt.getId());
        if (ars != null && !ars.isEmpty()) {
            Iterator iter = ars.iterator();
            while (iter.hasNext()) {
                AccessRightsLocal ar = (AccessRightsLocal) iter.next();
                delete(ar);
            }
        }
        // Access rights were removed first, so no access rights owned by this element outlive it.
        entity.delete();
        this.jmsHelper.notifyDunesObjectDeleted(cfgElt, notifyLocalClient);
        // The category id may be null for an element that has none; it is passed on as is.
        this.jmsHelper.notifyDunesParentObjectUpdated(cfgElt.getConfigurationElementCategoryId(), notifyLocalClient);
    }

    /**
     * Finds a content row by its own primary key; null id or finder exception gives null.
     */
    private ConfigurationElementContentLocal findConfigurationElementContentForId(String anId) {
        ConfigurationElementContentLocal entity = null;
        if (anId != null) {
            try {
                entity = this.homeObjectsHolder.getConfigurationElementContentHome().findByPrimaryKey(anId);
            } catch (Exception ex) {
                entity = null;
            }
        }
        return entity;
    }

    /**
     * Finds the content row belonging to an element id and returns the first one, or null when
     * there is none or the lookup fails.
     */
    private ConfigurationElementContentLocal findConfigurationElementContentForConfigurationElementId(String anId) {
        ConfigurationElementContentLocal entity = null;
        if (anId != null) {
            try {
                Collection col = this.homeObjectsHolder.getConfigurationElementContentHome().findAllForConfigurationElementId(anId);
                if (col != null && !col.isEmpty()) {
                    entity = (ConfigurationElementContentLocal) col.iterator().next();
                }
            } catch (Exception ex) {
                entity = null;
            }
        }
        return entity;
    }

    /**
     * Finds a category by primary key; null id or finder exception gives null.
     */
    private ConfigurationElementCategoryLocal findConfigurationElementCategoryForId(String anId) {
        ConfigurationElementCategoryLocal entity = null;
        if (anId != null) {
            try {
                entity = this.homeObjectsHolder.getConfigurationElementCategoryHome().findByPrimaryKey(anId);
            } catch (Exception ex) {
                entity = null;
            }
        }
        return entity;
    }

    /**
     * Returns the direct subcategory entities of a category, or null for a null id or a finder
     * failure.
     */
    private Collection findConfigurationElementCategoriesForCategoryId(String categoryId) {
        Collection col = null;
        if (categoryId != null) {
            try {
                col = this.homeObjectsHolder.getConfigurationElementCategoryHome().findAllForParentCategoryId(categoryId);
            } catch (Exception ex) {
                col = null;
            }
        }
        return col;
    }

    /**
     * Recursively deletes a category: its access rights, then its elements, then each subcategory
     * in turn, and finally the category itself, so children are always gone before their parent.
     */
    private void delete(ConfigurationElementCategoryLocal entity) throws RemoteException {
        //TODO: delegate to another fct
        ConfigurationElementCategory category = (ConfigurationElementCategory) entity.getData();
        // should remove all childs without asking? (ie. all configurationElement cats,
        // configurationElements anddocuments)
        // Remove related AccessRights (if any)
        Collection ars = findAccessRightsForOnwerId(entity.getId());
        // These are the access rights whose owner is the category itself.
        if (ars != null && !ars.isEmpty()) {
            Iterator iter = ars.iterator();
            while (iter.hasNext()) {
                AccessRightsLocal ar = (AccessRightsLocal) iter.next();
                delete(ar);
            }
        }

        // Remove the configuration elements that are children and their relative access rights
        Collection cfgElts = findConfigurationElementsForCategoryId(entity.getId());
        if (cfgElts != null && !cfgElts.isEmpty()) {
            Iterator iter = cfgElts.iterator();
            while (iter.hasNext()) {
                ConfigurationElementLocal cfgElt = (ConfigurationElementLocal) iter.next();
                // Child elements are deleted with notifyLocalClient true, while
                // deleteConfigurationElement passes false for a single element.
                this.delete(cfgElt, true);
            }
        }

        // Remove all children categories and their accessRights
        Collection cats = findConfigurationElementCategoriesForCategoryId(entity.getId());
        if (cats != null && !cats.isEmpty()) {
            Iterator iter = cats.iterator();
            while (iter.hasNext()) {
                ConfigurationElementCategoryLocal cat = (ConfigurationElementCategoryLocal) iter.next();
                // Recursion goes as deep as the category tree, each level clearing its own
                // children before returning.
                delete(cat);
            }
        }
        // Only after every child is gone is this category removed and announced.
        entity.delete();
        this.jmsHelper.notifyDunesObjectDeleted(category, false);
        // A root category has no parent to refresh, so only the deleted notice is sent for it.
        if (category.getParentConfigurationElementCategoryId() != null) {
            this.jmsHelper.notifyDunesParentObjectUpdated(category.getParentConfigurationElementCategoryId(), true);
        }
    }

    /**
     * Returns every access rights entity whose owner is the given id, or null for a null id or a
     * finder failure.
     */
    private Collection findAccessRightsForOnwerId(String ownerId) {
        Collection col = null;
        if (ownerId != null) {
            try {
                col = this.homeObjectsHolder.getAccessRightsHome().findAllForDunesObjectId(ownerId);
            } catch (Exception ex) {
                col = null;
            }
        }
        return col;
    }

    /**
     * Deletes one access rights entity, then announces the deletion and an update of its owner as
     * a parent, both with the flag true.
     */
    private void delete(AccessRightsLocal entity) throws RemoteException {
        AccessRights ar = (AccessRights) entity.getData();
        entity.delete();
        // Data is taken before delete so the owner id is still known for the owner notice.
        this.jmsHelper.notifyDunesObjectDeleted(ar, true);
// TODO: put that into a method
        this.jmsHelper.notifyDunesParentObjectUpdated(ar.getOwnerId(), true);
    }

    /**
     * Returns the first version history for an object id, or null when there is none, the id is
     * null or the lookup fails.
     */
    private VersionHistoryLocal findVersionHistoryForDunesObjectId(String anId) {
        VersionHistoryLocal entity = null;
        if (anId != null) {
            try {
                Collection col = this.homeObjectsHolder.getVersionHistoryHome().findAllForDunesObjectId(anId);
                if (col != null && !col.isEmpty()) {
                    entity = (VersionHistoryLocal) col.iterator().next();
                }
            } catch (Exception ex) {
                entity = null;
            }
        }
        return entity;
    }

    /**
     * Returns the first signature stored for an object id, here the content entity id, or null
     * when none is found or the lookup fails.
     */
    private ContentSignatureLocal findContentSignatureForDunesObjectId(String anId) {
        ContentSignatureLocal entity = null;
        if (anId != null) {
            try {
                Collection col = this.homeObjectsHolder.getContentSignatureHome().findAllForDunesObjectId(anId);
                if (col != null && !col.isEmpty()) {
                    entity = (ContentSignatureLocal) col.iterator().next();
                }
            } catch (Exception ex) {
                entity = null;
            }
        }
        return entity;
    }
}
