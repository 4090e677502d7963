/*
 * Creates, updates, deletes and reads configuration categories and items through the local entity
 * homes held by the shared HomeObjectsHolder, and announces each change through the JMS helper.
 * Reads return the entities' data objects rather than the entities. Failures are caught and logged
 * as warnings, so callers get null, an empty collection or no change at all instead of an
 * exception. A new category reports the server object as its updated parent, while item changes
 * report the item's category id as the parent. Deleting a category removes its items first, and
 * each item delete sends its own notifications.
 */
package ch.dunes.model.ejb.server.helper;

import ch.dunes.model.AlreadyRegisteredException;
import ch.dunes.model.IModelObject;
import ch.dunes.model.NotRegisteredException;
import ch.dunes.model.ServerDunesObject;
import ch.dunes.model.config.ConfigCategory;
import ch.dunes.model.config.ConfigItem;
import ch.dunes.model.config.IConfigFactory;
import ch.dunes.model.ejb.client.entities.local.ConfigCategoryLocal;
import ch.dunes.model.ejb.client.entities.local.ConfigItemLocal;
import ch.dunes.util.DunesServerException;

import java.rmi.RemoteException;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.jboss.logging.Logger;

/**
 * A convenient class for creating Configs (ConfigItems and ConfigCategories).
 */
public class ConfigFactoryHelper implements IConfigFactory {
  private Logger log = Logger.getLogger(getClass().getName());
  private HomeObjectsHolder homeObjectsHolder;
  /**
   * Sends the change notifications; every call in this class passes false as the second argument.
   */
  private DunesObjectJMSHelper jmsHelper;
  /**
   * Its id is the parent reported when a category is inserted or deleted.
   */
  private ServerDunesObject serverObject;

  /**
   * Constructor
   */
  public ConfigFactoryHelper(HomeObjectsHolder aHolder,
                             DunesObjectJMSHelper aJmsHelper,
                             ServerDunesObject aSrvObj) {
    this.homeObjectsHolder = aHolder;
    this.jmsHelper = aJmsHelper;
    this.serverObject = aSrvObj;
  }

  /**
   * Insert a new Config Category with the given data. Returns the new inserted
   * config category.
   */
  public ConfigCategory insertConfigCategory(ConfigCategory category) throws RemoteException, DunesServerException{
    ConfigCategory        retConfigCat = null;
    
    if (category != null) {
      try {
        // The returned object is read back from the new entity, not taken from the caller's
        // argument.
        ConfigCategoryLocal entity = homeObjectsHolder.getConfigCategoryHome().create(category);
        retConfigCat = (ConfigCategory)entity.getData();
        // The notification is sent only after create and getData succeed; if either throws,
        // nothing is sent and null is returned.
        jmsHelper.notifyDunesParentObjectUpdated(serverObject.getId(),false);
      } catch (Exception ex) {
        retConfigCat = null;
        log.warn("Unable to insert a ConfigCategory",ex);
      }
    }
    
    return retConfigCat;
  }

  /**
   * Update a config category
   */
  public void updateConfigCategory(ConfigCategory category) throws RemoteException, DunesServerException{
    if (category != null) {
      try {
        // A failed lookup and a missing entity both come back as null here, so an unknown id
        // updates nothing and logs nothing.
        ConfigCategoryLocal entity = findConfigCategoryForId(category.getId());
        if (entity != null) {
          entity.setData(category);
          // The notification carries the data read back from the entity after setData, not the
          // caller's object.
          jmsHelper.notifyDunesObjectUpdated(entity.getData(),false);
        }
        } catch (Exception ex) {
          log.warn("Unable to update ConfigCategory ('"+category.getId()+"')",ex);  
        }
    }
  }

  /**
   * Delete a config category
   */
  public void deleteConfigCategory(ConfigCategory category) throws RemoteException, DunesServerException{
    if (category != null) {
      try {
        ConfigCategoryLocal entity = findConfigCategoryForId(category.getId());
        if (entity != null) {
          // Delete all config items
          Collection configItems = findConfigItemsForCategoryId(category.getId());
          if (configItems != null && !configItems.isEmpty()) {
            // Delete every config item
            Iterator iter = configItems.iterator();
            while (iter.hasNext()) {
              ConfigItemLocal item = (ConfigItemLocal) iter.next();
              delete(item);
            }
          }
          // Delete config category
          entity.delete();
          // The caller's object is sent as the deleted one, and then the server object is reported
          // as the changed parent.
          jmsHelper.notifyDunesObjectDeleted(category,false);
          jmsHelper.notifyDunesParentObjectUpdated(serverObject.getId(),false);
        }      
      } catch (Exception ex) {
          log.warn("Unable to delete ConfigCategory ('"+category.getId()+"')",ex);  
      }
    }
  }

  /**
   * Get all config categories in the db
   */
  public Collection getAllConfigCategorys() throws RemoteException, DunesServerException{
    Collection retCol = null;
    
    try {
      Collection entitiesCol = homeObjectsHolder.getConfigCategoryHome().findAll();
      // The convertor drops entities whose data can't be read, so the result can be shorter than
      // what findAll returned.
      retCol = DunesObjectConvertor.convertToDataObjects(entitiesCol);
    } catch (Exception ex) {
      // On failure an empty Vector is returned rather than null.
      retCol = new Vector();
      log.warn("Unable to find all config categories",ex);
    }
    return retCol;
  }

  /**
   * get the parent category for a config item
   */
  public ConfigCategory getConfigCategory(ConfigItem item) throws RemoteException, DunesServerException{
    ConfigCategory    retConfigCat = null;
    
    // An item without a category id yields null without any lookup.
    if (item != null && item.getConfigCategoryId() != null) {
      try {
        ConfigCategoryLocal entity = findConfigCategoryForId(item.getConfigCategoryId());
        if (entity != null) {
          retConfigCat = (ConfigCategory)entity.getData();
        }
      } catch (Exception ex) {
        retConfigCat = null;  
          log.warn("Unable to get ConfigCategory ('"+item.getConfigCategoryId()+"')",ex);
      }
    }
    return retConfigCat;
  }

  /**
   * get a config item for a given name
   */
  public ConfigItem getConfigItemForName(String name) throws RemoteException, DunesServerException{
    ConfigItem    retConfigItem = null;
    
    // No try block is needed here because the private finder already turns a null name and any
    // finder error into null. Only getData on a found entity can still throw out of this method.
    ConfigItemLocal   entity = findConfigItemForName(name);
    if (entity != null) {
      retConfigItem = (ConfigItem)entity.getData();
    }
    return retConfigItem;
  }

  /**
   * insert a new config item
   */
  public ConfigItem insertConfigItem(ConfigItem item) throws RemoteException, DunesServerException{
    ConfigItem    retConfigItem = null;
    
    if (item != null) {
      try {
        ConfigItemLocal entity = homeObjectsHolder.getConfigItemHome().create(item);
        retConfigItem = (ConfigItem)entity.getData();
        // The item's category id, not the server object, is reported as the updated parent, and it
        // is passed on even when it is null.
        jmsHelper.notifyDunesParentObjectUpdated(item.getConfigCategoryId(),false);
      } catch (Exception ex) {
        retConfigItem = null;
        log.warn("Unable to insert a ConfigItem",ex);
      }
    }
    return retConfigItem;
  }

  /**
   * update a config item
   */
  public void updateConfigItem(ConfigItem item) throws RemoteException, DunesServerException{
    if (item != null) {
      try {
        // This follows the same pattern as updateConfigCategory: an unknown id is ignored
        // silently, and other errors are logged.
        ConfigItemLocal entity = findConfigItemForId(item.getId());
        if (entity != null) {
          entity.setData(item);
          jmsHelper.notifyDunesObjectUpdated(entity.getData(),false);
        }
      } catch (Exception ex) {
        log.warn("Unable to update ConfigItem ('"+item.getId()+"')",ex);  
      } 
    }
  }

  /**
   * delete a config item
   */
  public void deleteConfigItem(ConfigItem item) throws RemoteException, DunesServerException{
    if (item != null) {
      try {
        ConfigItemLocal entity = findConfigItemForId(item.getId());
        if (entity != null) {
          // This goes through the shared delete helper, so the same two notifications are sent as
          // when a category delete removes its items.
          delete(entity);
        }
      } catch (Exception ex) {
          log.warn("Unable to delete ConfigItem ('"+item.getId()+"')",ex);  
      }
    }
  }

  /**
   * get all config items
   */
  public Collection getAllConfigItems() throws RemoteException, DunesServerException{
    Collection retCol = null;
    
    try {
      Collection entitiesCol = homeObjectsHolder.getConfigItemHome().findAll();
      retCol = DunesObjectConvertor.convertToDataObjects(entitiesCol);
    } catch (Exception ex) {
      retCol = new Vector();
      log.warn("Unable to find all config items",ex);
    }
    return retCol;
  }

  /**
   * get config items for a given config category
   */
  public Collection getConfigItems(ConfigCategory category) throws RemoteException, DunesServerException{
    List          retCol = null;
    
    if (category != null && category.getId() != null) {
      try {
        Collection col = null;
        try {
          // A finder failure becomes null, and the convertor maps null to an empty list, so a
          // failing lookup looks the same as a category with no items.
          col = homeObjectsHolder.getConfigItemHome().findAllForCategoryId(category.getId());
        } catch (Exception ex) {
        	col = null;
        }
        retCol = DunesObjectConvertor.convertToDataObjects(col);      
      } catch (Exception ex) {
        // This is reached only if the conversion throws, for example on an element that is not a
        // local entity. In that case null is returned, just as for a null category or id.
        retCol = null;
        log.warn("Unable to get config items for a category",ex);
      }
    }
    return retCol;
  }

    public void registerObject(IModelObject modelObject) throws AlreadyRegisteredException, RemoteException, DunesServerException {
        // do nothing - ignore this method call
    }

    public void unregisterObject(IModelObject modelObject) throws NotRegisteredException, RemoteException, DunesServerException {
    	// do nothing - ignore this method call
    }

    public void unregisterAll() throws RemoteException, DunesServerException {
    	// do nothing - ignore this method call
    }

    public boolean hasRegisteredObjectWithId(String id) throws RemoteException, DunesServerException {
    	// do nothing - ignore this method call
    	return false;
    }

    public IModelObject getRegisteredObjectWithId(String id) throws RemoteException, DunesServerException {
    	// do nothing - ignore this method call
    	return null;
    }

    public boolean isRemote() throws RemoteException, DunesServerException {
    	// do nothing - ignore this method call
    	return false;
    }
  
  /**
   * Find a config category for a given id
   */
  private ConfigCategoryLocal findConfigCategoryForId(String anId) {
    ConfigCategoryLocal   entity = null;
    
    // Each private finder returns null both for a null key and for any finder exception, including
    // a key that doesn't exist, so callers cannot tell the two apart.
    if (anId != null) {
      try {
        entity = homeObjectsHolder.getConfigCategoryHome().findByPrimaryKey(anId);
      } catch (Exception ex) {
        entity = null;
      }
    }
    return entity;
  }

  /**
   * Find the config items for a config category Id
   */
  private Collection findConfigItemsForCategoryId(String anId) {
    Collection        col = null;
    
    if (anId != null) {
      try {
        col = homeObjectsHolder.getConfigItemHome().findAllForCategoryId(anId);
      } catch (Exception ex) {
        col = null;
      }
    }
    return col;
  }
  
  /**
   * Find a config item for the given id
   */
  private ConfigItemLocal findConfigItemForId(String anId) {
    ConfigItemLocal   entity = null;
    
    if (anId != null) {
      try {
        entity = homeObjectsHolder.getConfigItemHome().findByPrimaryKey(anId);
      } catch (Exception ex) {
        entity = null;
      }
    }
    return entity;
  }

  /**
   * Find a config item for the given name
   */
  private ConfigItemLocal findConfigItemForName(String aName) {
    ConfigItemLocal   entity = null;
    
    if (aName != null) {
      try {
        // The finder can return several items with the same name, and only the first one the
        // iterator yields is used, so with duplicate names the choice follows the finder's order.
        Collection      col = homeObjectsHolder.getConfigItemHome().findAllForName(aName);
        if (col != null && !col.isEmpty()) {
          entity = (ConfigItemLocal)col.iterator().next();
        }
      } catch (Exception ex) {
        entity = null;
      }
    }
    return entity;
  }

  /**
   * delete a config item for a given local entity object
   */
  private void delete(ConfigItemLocal entity) throws RemoteException{
    // The data is read before the entity is deleted, so the item and its category id are still at
    // hand for the two notifications afterwards.
    ConfigItem item = (ConfigItem)entity.getData();
    entity.delete();
    jmsHelper.notifyDunesObjectDeleted(item,false);
    jmsHelper.notifyDunesParentObjectUpdated(item.getConfigCategoryId(),false);
  }
}
