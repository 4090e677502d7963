/*
 * Creates, reads, updates and deletes custom properties through the custom property entity home
 * and reports the changes through the JMS helper. Single lookups go through one private finder
 * that returns null for a null or unknown id. Write failures are logged and swallowed. An insert
 * names the server object as the updated parent, while updates and deletes report only the
 * property itself.
 */
package ch.dunes.model.ejb.server.helper;

import ch.dunes.model.CustomProperty;
import ch.dunes.model.ICustomPropertyFactory;
import ch.dunes.model.ServerDunesObject;
import ch.dunes.model.ejb.client.entities.local.CustomPropertyLocal;
import ch.dunes.util.DunesServerException;

import java.rmi.RemoteException;
import java.util.Collection;

import javax.ejb.FinderException;

import org.jboss.logging.Logger;

public class CustomPropertyFactoryHelper implements ICustomPropertyFactory {
  private Logger log = Logger.getLogger(getClass().getName());
  private HomeObjectsHolder homeObjectsHolder;
  private DunesObjectJMSHelper jmsHelper;
  private ServerDunesObject serverObject;
  
  /**
   * Constructor
   */
  public CustomPropertyFactoryHelper(HomeObjectsHolder aHolder,
                                     DunesObjectJMSHelper aJmsHelper,
                                     ServerDunesObject aSrvObj) {
    this.homeObjectsHolder = aHolder;
    this.jmsHelper = aJmsHelper;
    this.serverObject = aSrvObj;
  }
  
  public CustomProperty getCustomPropertyForId(String id) throws RemoteException, DunesServerException{
    CustomProperty        retCustomProperty = null;
    
    // A null id or any finder failure gives null here, without logging.
    CustomPropertyLocal   entity = findCustomPropertyForId(id);
    if (entity != null) {
      retCustomProperty = (CustomProperty)entity.getData();
    }
    return retCustomProperty;
  }

  public CustomProperty insertCustomProperty(CustomProperty cp) throws RemoteException, DunesServerException{
    CustomProperty    retCustomProperty = null;
    
    if (cp != null) {
      try {
        CustomPropertyLocal   entity = homeObjectsHolder.getCustomPropertyHome().create(cp);
        // The parent notification is sent before the data is read back. If getData then throws,
        // the notification has already gone out and null is returned.
        jmsHelper.notifyDunesParentObjectUpdated(serverObject.getId(),false);
        retCustomProperty = (CustomProperty)entity.getData();
      } catch (Exception ex) {
        retCustomProperty = null;
          log.warn("Unable to insert a CustomProperty",ex);
      }
    }
    
    return retCustomProperty;
  }

  public void updateCustomProperty(CustomProperty cp) throws RemoteException, DunesServerException{
    if (cp != null) {
      try {
        CustomPropertyLocal   entity = findCustomPropertyForId(cp.getId());
        if (entity != null) {
          entity.setData(cp);
          // This sends the state read back from the entity after setData.
          jmsHelper.notifyDunesObjectUpdated(entity.getData(),false);
        }        
      } catch (Exception ex) {
          log.warn("Unable to update a CustomProperty",ex);  
      } 
    }
  }

  public void deleteCustomProperty(CustomProperty cp) throws RemoteException, DunesServerException{
    if (cp != null) {
      try {
        CustomPropertyLocal   entity = findCustomPropertyForId(cp.getId());
        if (entity != null) {
          // Delete entity
          entity.delete();
          // This sends the caller's object rather than a stored copy, and no parent update follows
          // a delete.
          jmsHelper.notifyDunesObjectDeleted(cp,false);
        }                  
      } catch (Exception ex) {
        log.warn("Unable to delete CustomProperty ('"+cp.getId()+"')",ex);  
      }
    }
  }

  public Collection<String> getAllCustomPropertyPossibleKeys() throws RemoteException, DunesServerException{
    Collection<String>          retCol = null;
    
    try {
      retCol = homeObjectsHolder.getCustomPropertyHome().findAllPossibleKeys();
    } catch (FinderException ex) {
      retCol = null;  
      log.warn("Unable to find all possible keys",ex);
    }
    return retCol;
  }

  /**
   * Find custom property for a given id
   */
  private CustomPropertyLocal findCustomPropertyForId(String anId) {
    CustomPropertyLocal   entity = null;
    
    if (anId != null) {
      try {
        entity = homeObjectsHolder.getCustomPropertyHome().findByPrimaryKey(anId);
      } catch (Exception ex) {
        entity = null;
      }
    }
    return entity;
  }
}
