/*
 * Implements the authorization factory over two entity kinds: authorization elements, and
 * references that point to them by element id. It gets homes from a HomeObjectsHolder and sends
 * change notices through the JMS helper. Private finders return null for a null id or any finder
 * error, and most public methods log failures and return null or an empty list. Deleting an
 * element is the exception: it cascades to every reference with that element id and rethrows
 * failures as RemoteException. Reference inserts and deletes also announce the owning element as
 * updated.
 */
package ch.dunes.model.ejb.server.helper;

import ch.dunes.model.authorization.AuthorizationElement;
import ch.dunes.model.authorization.AuthorizationReference;
import ch.dunes.model.authorization.IAuhtorizationFactory;
import ch.dunes.model.ejb.client.entities.local.AuthorizationElementLocal;
import ch.dunes.model.ejb.client.entities.local.AuthorizationReferenceLocal;
import ch.dunes.util.DunesServerException;

import java.rmi.RemoteException;
import java.util.Collection;
import java.util.List;
import java.util.Vector;

import org.jboss.logging.Logger;

/**
 * <b> Factory for dunes authorization. </b>
 */
public class AuthorizationFactoryHelper
        implements IAuhtorizationFactory
{

    private Logger log = Logger.getLogger(getClass().getName());

    /**
     * Supplies the element and reference homes used by every lookup, create and finder call.
     */
    private HomeObjectsHolder homeObjectsHolder = null;

    /**
     * Receives every change notice; all public paths pass false as the local-client flag.
     */
    private DunesObjectJMSHelper jmsHelper = null;


    public AuthorizationFactoryHelper(HomeObjectsHolder aHolder,
            DunesObjectJMSHelper aJmsHelper)
    {
        homeObjectsHolder = aHolder;
        jmsHelper = aJmsHelper;
    }


    /**
     * Relies on the finder helper to turn a null id or lookup error into null, so an unknown id
     * returns null; only errors from getData reach the caller.
     */
    public AuthorizationElement getAuthorizationElementForId(String id)
            throws RemoteException, DunesServerException
    {
        AuthorizationElement retAuthElt = null;

        AuthorizationElementLocal entity = findAuthorizationElementForId(id);
        if (entity != null)
        {
            retAuthElt = (AuthorizationElement) entity.getData();
        }

        return retAuthElt;
    }


    public AuthorizationElement insertAuthorizationElement(
            AuthorizationElement authElt) throws RemoteException, DunesServerException
    {
        AuthorizationElement retAuthElt = null;
        if (authElt != null)
        {
            try
            {
                AuthorizationElementLocal entity =
                        homeObjectsHolder.getAuthorizationElementHome().create(authElt);

                // The notice is built from the stored data, so it reflects what was persisted
                // rather than the caller's object; the element is announced as inserted at the
                // root, not under a parent.
                retAuthElt = (AuthorizationElement) entity.getData();

                jmsHelper.notifyDunesObjectInsertedInRoot(retAuthElt, false);
            }
            catch (Exception ex)
            {
                // A failure in the notice after create also returns null, though the element may
                // already be stored.
                retAuthElt = null;
                //no error handling
                log.warn("Unable to insert a AuthorizationElement", ex);
            }
        }

        return retAuthElt;
    }


    public void updateAuthorizationElement(AuthorizationElement authElt)
            throws RemoteException, DunesServerException
    {
        if (authElt != null)
        {
            try
            {
                AuthorizationElementLocal entity =
                        findAuthorizationElementForId(authElt.getId());
                if (entity != null)
                {
                    entity.setData(authElt);
                    // The data is read back after setData so the update notice reflects the stored
                    // state.
                    AuthorizationElement newAuthElt = (AuthorizationElement) entity.getData();
                    jmsHelper.notifyDunesObjectUpdated(newAuthElt, false);
                }
            }
            catch (Exception ex)
            {
                //no error handling
                log.warn("Unable to update a AuthorizationElement", ex);
            }
        }
    }


    public void deleteAuthorizationElement(AuthorizationElement authElt)
            throws RemoteException, DunesServerException
    {
        if (authElt != null)
        {
            try
            {
                AuthorizationElementLocal entity =
                        findAuthorizationElementForId(authElt.getId());
                if (entity != null)
                {
                    // Goes through the cascading delete, which removes the element's references
                    // first.
                    delete(entity, false);
                }
            }
            catch (Exception ex)
            {
                log.warn("Unable to delete AuthorizationElement ('" + authElt.getId() + "')", ex);
                // Unlike the other write methods, deletion failures are rethrown after logging, so
                // callers learn the element may still exist.
                throw new RemoteException("Unable to delete AuthorizationElement ('"
                        + authElt.getId() + "')", ex);
            }
        }
    }


    public AuthorizationElement getAuthorizationElement(AuthorizationReference authRef)
            throws RemoteException, DunesServerException
    {
        AuthorizationElement retAuthElt = null;
        // A reference without an element id gives null without any lookup; otherwise the reference
        // is resolved to its element.
        if (authRef != null && authRef.getAuthorizationElementId() != null)
        {
            try
            {
                AuthorizationElementLocal entity =
                        findAuthorizationElementForId(authRef.getAuthorizationElementId());
                if (entity != null)
                {
                    retAuthElt = (AuthorizationElement) entity.getData();
                }
            }
            catch (Exception ex)
            {
                // Since the finder helper already returns null on lookup errors, this catch only
                // sees failures from getData.
                retAuthElt = null;
                //no error handling
                log.warn("Unable to get AuthorizationElement ('" + authRef.getAuthorizationElementId() + "')", ex);
            }
        }

        return retAuthElt;
    }


    public AuthorizationReference getAuthorizationReferenceForId(String id)
            throws RemoteException, DunesServerException
    {
        AuthorizationReference retAuthRef = null;

        // As with the element lookup, a null or unknown id returns null.
        AuthorizationReferenceLocal entity = findAuthorizationReferenceForId(id);
        if (entity != null)
        {
            retAuthRef = (AuthorizationReference) entity.getData();
        }

        return retAuthRef;
    }


    public AuthorizationReference insertAuthorizationReference(
            AuthorizationReference authRef)
            throws RemoteException, DunesServerException
    {
        AuthorizationReference retAuthRef = null;
        if (authRef != null)
        {
            try
            {
                AuthorizationReferenceLocal entity =
                        homeObjectsHolder.getAuthorizationReferenceHome().create(authRef);

                retAuthRef = (AuthorizationReference) entity.getData();

                // The parent notice uses the element id read back from the stored reference.
                jmsHelper.notifyDunesParentObjectUpdated(retAuthRef.getAuthorizationElementId(),
                        false);
            }
            catch (Exception ex)
            {
                retAuthRef = null;
                //no error handling
                log.warn("Unable to insert a AuthorizationReference", ex);
            }
        }

        return retAuthRef;
    }


    public void updateAuthorizationReference(AuthorizationReference authRef)
            throws RemoteException, DunesServerException
    {
        if (authRef != null)
        {
            try
            {
                AuthorizationReferenceLocal entity =
                        findAuthorizationReferenceForId(authRef.getId());
                if (entity != null)
                {
                    entity.setData(authRef);
                    // As with elements, the notice carries the data read back after setData.
                    AuthorizationReference newAuthRef = (AuthorizationReference) entity.getData();
                    jmsHelper.notifyDunesObjectUpdated(newAuthRef, false);
                }
            }
            catch (Exception ex)
            {
                //no error handling
                log.warn("Unable to update a AuthorizationReference", ex);
            }
        }
    }


    public void deleteAuthorizationReference(AuthorizationReference authRef)
            throws RemoteException, DunesServerException
    {
        if (authRef != null)
        {
            try
            {
                AuthorizationReferenceLocal entity =
                        findAuthorizationReferenceForId(authRef.getId());
                if (entity != null)
                {
                    // Uses the private reference delete, which also announces the owning element;
                    // failures here are only logged, unlike element deletion.
                    delete(entity, false);
                }
            }
            catch (Exception ex)
            {
                //no error handling
                log.warn("Unable to delete AuthorizationReference ('" + authRef.getId() + "')", ex);
            }
        }
    }


    public List<AuthorizationReference> getAuthorizationReferences(AuthorizationElement authElt)
            throws RemoteException, DunesServerException
    {
        List<AuthorizationReference> retList = null;

        try
        {
            // A null authElt throws on getId inside the try, so it also ends in an empty list.
            Collection entitiesCol = 
                    homeObjectsHolder.getAuthorizationReferenceHome().findAllForAuthorizationElementId(
                    authElt.getId());

            retList = DunesObjectConvertor.convertToDataObjects(entitiesCol);
        }
        catch (Exception ex)
        {
            //return an empty list
            retList = new Vector<AuthorizationReference>();
            //no error handling
            log.warn("Unable to find all AuthorizationReferences for an authorization element",
                    ex);
        }

        return retList;
    }


    public List<AuthorizationReference> getAuthorizationReferencesForReturnType(
            String returnType)
            throws RemoteException, DunesServerException
    {
        List<AuthorizationReference> retList = null;

        try
        {
            // Finder or conversion errors give an empty list, which looks the same as no matches.
            Collection entitiesCol = 
                    homeObjectsHolder.getAuthorizationReferenceHome().findAllForReturnType(returnType);

            retList = DunesObjectConvertor.convertToDataObjects(entitiesCol);
        }
        catch (Exception ex)
        {
            //return an empty list
            retList = new Vector<AuthorizationReference>();
            //no error handling
            log.warn("Unable to find all AuthorizationReferences for a return type", ex);
        }

        return retList;
    }


    /* ---helper---------------------------------------------------------*/

    private AuthorizationElementLocal findAuthorizationElementForId(String anId)
    {
        AuthorizationElementLocal entity = null;

        if (anId != null)
        {
            try
            {
                // Finder errors, including no row for the key, become null, so callers treat
                // unknown ids as a silent no-op.
                entity = homeObjectsHolder.getAuthorizationElementHome().findByPrimaryKey(anId);
            }
            catch (Exception ex)
            {
                entity = null;
            }
        }
        return entity;
    }


    private void delete(AuthorizationElementLocal entity,
            boolean notifyLocalClient) throws RemoteException
    {
        // The element data is captured first because the deletion notice is sent after the entity
        // has been removed.
        AuthorizationElement authElt = (AuthorizationElement) entity.getData();

        Collection<AuthorizationReferenceLocal> authRefs = null;

        //delete related AuthorizationReferences
        try
        {
            // If the lookup fails nothing is deleted and the failure is passed to the caller.
            authRefs = 
                    homeObjectsHolder.getAuthorizationReferenceHome().findAllForAuthorizationElementId(
                    authElt.getId());
        }
        catch (Exception ex)
        {
            authRefs = null;
            log.debug("Unable to find AuthorizationReferences for an authorization element", ex);
            throw new RemoteException(
                    "Unable to find AuthorizationReferences for an authorization element", ex);
        }

        // References are removed with their own delete, not the private reference delete, so no
        // notice is sent per reference; if one fails, the loop stops, the element's delete is not
        // reached and the exception goes to the caller.
        if (authRefs != null && !authRefs.isEmpty())
        {
            for (AuthorizationReferenceLocal reference : authRefs)
            {
                reference.delete();
            }
        }


        // Removing the element last means a failure while removing references leaves the element
        // in place.
        entity.delete();

        jmsHelper.notifyDunesObjectDeleted(authElt, notifyLocalClient);
    }

    private AuthorizationReferenceLocal findAuthorizationReferenceForId(String anId)
    {
        AuthorizationReferenceLocal entity = null;

        if (anId != null)
        {
            try
            {
                // Same null-on-error mapping as the element finder.
                entity = homeObjectsHolder.getAuthorizationReferenceHome().findByPrimaryKey(anId);
            }
            catch (Exception ex)
            {
                entity = null;
            }
        }
        return entity;
    }


    private void delete(AuthorizationReferenceLocal entity,
            boolean notifyLocalClient) throws RemoteException
    {
        // The reference data is read before removal because both notices need its id and element
        // id afterwards.
        AuthorizationReference authRef = (AuthorizationReference) entity.getData();

        entity.delete();

        jmsHelper.notifyDunesObjectDeleted(authRef, notifyLocalClient);

        // Announces the owning element, by its element id, as updated once the reference is gone.
        jmsHelper.notifyDunesParentObjectUpdated(authRef.getAuthorizationElementId(),
                notifyLocalClient);
    }


}
