/*
 * Manages access rights records for Dunes objects through the access-rights home from a
 * HomeObjectsHolder, converts entities to data objects and announces changes through the JMS
 * helper. Lookups by id go through findAccessRightsForId, which turns a null id or any finder
 * error into null, so update and delete quietly do nothing for unknown records. Every public
 * method catches its own failures and only logs them, returning an empty collection or null
 * instead.
 */
package ch.dunes.model.ejb.server.helper;

import ch.dunes.model.ar.AccessRights;
import ch.dunes.model.ejb.client.entities.local.AccessRightsLocal;
import ch.dunes.util.DunesServerException;

import java.rmi.RemoteException;
import java.util.Collection;
import java.util.Vector;

import org.jboss.logging.Logger;

/**
 * <b> Factory for dunes object access rights.</b>
 */
public class AccessRightsFactoryHelper
{

    private Logger log = Logger.getLogger(getClass().getName());

    private HomeObjectsHolder homeObjectsHolder = null;
    private DunesObjectJMSHelper jmsHelper = null;


    public AccessRightsFactoryHelper(HomeObjectsHolder aHolder,
            DunesObjectJMSHelper aJmsHelper)
    {
        homeObjectsHolder = aHolder;
        jmsHelper = aJmsHelper;
    }


    /**
     * A failed lookup or conversion gives an empty Vector, so callers cannot tell a failure from
     * an owner with no rights.
     */
    public Collection getAccessRights(String ownerId)
            throws RemoteException, DunesServerException
    {
        Collection retCol = null;

        try
        {
            Collection entitiesCol = 
                    homeObjectsHolder.getAccessRightsHome().findAllForDunesObjectId(ownerId);

            retCol = DunesObjectConvertor.convertToDataObjects(entitiesCol);
        }
        catch (Exception ex)
        {
            //return empty collection
            retCol = new Vector<AccessRights>();
            //no error handling
            log.warn("Unable to find all access rights", ex);
        }

        return retCol;
    }


    public AccessRights insertAccessRights(AccessRights ar)
            throws RemoteException, DunesServerException
    {
        AccessRights retAccessRights = null;
        if (ar != null)
        {
            try
            {
                // Insertion is announced as an update of the owning object, keyed by the owner id,
                // not as a new object.
                AccessRightsLocal entity =
                        homeObjectsHolder.getAccessRightsHome().create(ar);

                //todo: maybe use a seperate topic instead of the DunesParentObject mechanism
                jmsHelper.notifyDunesParentObjectUpdated(ar.getOwnerId(), false);
                retAccessRights = (AccessRights) entity.getData();
            }
            catch (Exception ex)
            {
                // Any failure after create, such as in the notice or in getData, also returns null
                // even though the row may already exist.
                retAccessRights = null;
                //no error handling
                log.warn("Unable to insert a AccessRights", ex);
            }
        }

        return retAccessRights;
    }


    public void updateAccessRights(AccessRights ar)
            throws RemoteException, DunesServerException
    {
        if (ar != null)
        {
            try
            {
                AccessRightsLocal entity = findAccessRightsForId(ar.getId());
                if (entity != null)
                {
                    // The update notice carries the entity's re-read data, not the caller's
                    // object.
                    entity.setData(ar);
                    //todo: maybe use a seperate topic instead of the DunesObject mechanism
                    jmsHelper.notifyDunesObjectUpdated(entity.getData(), false);
                }
            }
            catch (Exception ex)
            {
                //no error handling
                log.warn("Unable to update a AccessRights", ex);
            }
        }
    }


    public void deleteAccessRights(AccessRights ar)
            throws RemoteException, DunesServerException
    {
        if (ar != null)
        {
            try
            {
                AccessRightsLocal entity = findAccessRightsForId(ar.getId());
                if (entity != null)
                {
                    // The notices after removal use the caller's object rather than entity data;
                    // they announce both the deleted object and its owner.
                    entity.delete();

                    jmsHelper.notifyDunesObjectDeleted(ar, false);
                    //todo: maybe use a seperate topic instead of the DunesParentObject mechanism
                    jmsHelper.notifyDunesParentObjectUpdated(ar.getOwnerId(), false);
                }
            }
            catch (Exception ex)
            {
                //no error handling
                log.warn("Unable to delete AccessRights ('" + ar.getId() + "')", ex);
            }
        }
    }


    /* ---helper---------------------------------------------------------*/

    private AccessRightsLocal findAccessRightsForId(String anId)
    {
        AccessRightsLocal entity = null;

        if (anId != null)
        {
            try
            {
                // A missing record shows up as a finder exception, which is mapped to null like
                // any other lookup error.
                entity = homeObjectsHolder.getAccessRightsHome().findByPrimaryKey(anId);
            }
            catch (Exception ex)
            {
                entity = null;
            }
        }
        return entity;
    }


}
