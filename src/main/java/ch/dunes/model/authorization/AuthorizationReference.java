/*
 * Persistent link from one AuthorizationElement, held by authElementId, to the objects it
 * authorizes. Those objects are described by a return type, an object type, an optional string
 * representation and an optional relation name. The combination selects the mode: no string rep
 * means all objects of objType, and a relation name means the objects reached through that
 * relation of the object in the string rep. Otherwise it is the single object the string rep
 * names. The owning element and the resolved single object are cached in transient fields that
 * invalidate clears, and AuthorizationElementHelper reads these fields and calls the fetch
 * methods.
 */
package ch.dunes.model.authorization;

import ch.dunes.model.IObjectFactory;
import ch.dunes.model.IVSOFactory;
import ch.dunes.model.StringRepresentation;
import ch.dunes.model.dunes.DunesObject;
import ch.dunes.model.sdk.SDKFinderException;
import ch.dunes.model.sdk.SDKNoSuchTypeException;
import ch.dunes.model.type.ConvertorContext;
import ch.dunes.model.type.ConvertorException;
import ch.dunes.model.type.UnsupportedTypeException;
import ch.dunes.query.DunesQueryResult;
import ch.dunes.util.DunesServerException;
import ch.dunes.util.MalformedURIException;
import ch.dunes.util.StringTruncator;
import ch.dunes.util.URI;

import java.rmi.RemoteException;
import java.util.List;

/**
 * Reference of an authorization element to authorized objects.
 * AuthorizationReferences identify objects via their string representation.
 * This could be a single object, the objects of a relation of an object or
 * all objects of a type.
 *
 */
public class AuthorizationReference extends DunesObject {

    private static final long serialVersionUID = 1L;

    /**
     * Type of objects, on tree root level. V:name
     */
    public String returnType;

    /**
     * This is compared by prefix against a requested return type in
     * AuthorizationElementHelper.isAuthorized. It is also used as the type when converting the
     * string rep or querying all objects.
     */
    public String objType;

    /**
     * String representation of associated object!
     */
    public String objStringRep;

    /**
     * Null or empty means the reference is not relation based.
     */
    public String relationName;

    //relation to authorization element
    public String authElementId;

    private transient AuthorizationElement authElement;

    /**
     * Cache for getReferenceObject. refLoaded tells an unresolved null apart from a resolved one.
     */
    private transient Object refObject;
    private transient boolean refLoaded = false;

    /**
     * @see DunesObject
     */
    public AuthorizationReference(String id) {
        super(id);
    }

    public AuthorizationReference(IObjectFactory factory, String id) {
        super(factory, id);
    }

    /**
     * Type of objects on tree root level.
     */
    public String getReturnType() {
        return returnType;
    }

    /**
     * Type of objects on tree root level.
     */
    public void setReturnType(String returnType) {
        this.returnType = StringTruncator.truncate(returnType, 100);
    }

    /**
     * Get the type of object this authorization is assigned to. It is not the
     * return type.
     *
     * @see #getReturnType()
     */
    public String getObjType() {
        return objType;
    }

    /**
     * Set the type of object this authorized to. It is not the return type.
     *
     * @see #setReturnType(String)
     */
    public void setObjType(String type) {
        this.objType = StringTruncator.truncate(type, 100);
    }

    /**
     * If this authorization is a normal object authorization (not based on a
     * relationship) then this reference identifies the object. Otherwise if it
     * is based on a relationship then the string rep holds the containing
     * object.
     *
     * @return string representation
     */
    public String getObjStringRep() {
        return objStringRep;
    }

    /**
     * If this authorization is a normal object authorization (not based on a
     * relationship) then this reference identifies the object. Otherwise if it
     * is based on a relationship then the string rep holds the containing
     * object.
     *
     * @param rep string representation
     */
    public void setObjStringRep(String rep) {
        this.objStringRep = StringTruncator.truncate(rep, 1024);
    }

    /**
     * If this authorization is a relation then this value holds the relation
     * name.
     *
     * @return relation name
     */
    public String getRelationName() {
        return relationName;
    }

    public void setRelationName(String name) {
        this.relationName = StringTruncator.truncate(name, 100);
    }

    public String getAuthorizationElementId() {
        return authElementId;
    }

    public void setAuthorizationElementId(String id) {
        // The id is stored as given, unlike the values in the other setters.
        // setAuthorizationElement overwrites it with the element's id.
        authElementId = id;
    }

    /**
     * Get reference to associated authorization element. If this reference is
     * not set, then it will be set on demand.
     *
     * @return if associated then authorization element
     */
    public synchronized AuthorizationElement getAuthorizationElement() {
        if (authElement == null) {
            try {
                // This requires the factory to implement IAuhtorizationFactory. Any failure is
                // printed and leaves authElement null, so the next call tries again.
                authElement = ((IAuhtorizationFactory) getFactory()).getAuthorizationElement(this);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return authElement;
    }

    /**
     * Set the authorization element associated to this authorization reference.
     * This method is used by the AuthorizationElement on retrieval of linked
     * authorization references.
     */
    public synchronized void setAuthorizationElement(AuthorizationElement auth) {
        authElement = auth;
        // Passing null clears the cached element but keeps the stored id.
        if (authElement != null) {
            authElementId = authElement.getId();
        }
    }

    public void invalidate() {
        super.invalidate();
        authElement = null;
        refLoaded = false;
        refObject = null;
    }

    public String getDunesObjectName() {
        return "AuthorizationReference";
    }

    /**
     * Fetch the defined relation objects on the corresponding factory. This is
     * only possible if the reference has a relation name.
     *
     * @param factory the factory to search for to .
     * @param context the context to make conversion.
     *
     * @return list of related objects.
     */
    public List fetchRelationObjects(IVSOFactory factory, ConvertorContext context) throws AuthorizationReferenceException {
        try {
            if (relationName == null || relationName.length() <= 0) {
                // AuthorizationReferenceException extends DunesServerException, so this is caught
                // by the DunesServerException clause below. It is then rethrown as the cause of a
                // new AuthorizationReferenceException.
                throw new AuthorizationReferenceException("Not a relation");
            }

            //parse the containing object
            URI objRef = new URI(objStringRep);

            String objId = objRef.getId();

            // The containing object's type and id come from the parsed URI, and the list is
            // returned as the factory gives it. isAuthorized expects its elements to be
            // FinderResult.
            return factory.findRelation(objRef.getDunesObjectName(), objId, relationName, context);

        } catch (RemoteException e) {
            throw new AuthorizationReferenceException(e);
        } catch (SDKNoSuchTypeException e) {
            throw new AuthorizationReferenceException(e);
        } catch (SDKFinderException e) {
            throw new AuthorizationReferenceException(e);
        } catch (DunesServerException e) {
            throw new AuthorizationReferenceException(e);
        } catch (MalformedURIException e) {
            throw new AuthorizationReferenceException(e);
        }
    }

    /**
     * Fetch the authorized objects on the corresponding factory: all objects
     * of the type if there is no string representation, the relation objects
     * if a relation name is set, otherwise the referenced object.
     *
     * @param factory the factory to search for to .
     * @param context the context to make conversion.
     *
     * @return authorized objects.
     */
    public Object fetchAuthorizedObjects(IVSOFactory factory, ConvertorContext context) throws AuthorizationReferenceException {
        Object object = null;

        try {
            // Only null selects the all-objects query. An empty string rep with no relation name
            // falls through to the single-object branch.
            if (objStringRep == null) {
                DunesQueryResult result = factory.find(objType, "", context);
                if (result != null) {
                    object = result.getElements();
                }
            } else if (relationName != null && relationName.length() > 0) {
                //parse the containing object
                URI objRef = new URI(objStringRep);

                String objId = objRef.getId();

                object = factory.findRelation(objRef.getDunesObjectName(), objId, relationName, context);

            } else {
                // Converting the string rep uses the factory of the owning element, loaded through
                // getAuthorizationElement, not the factory passed in.
                AuthorizationElement element = getAuthorizationElement();
                if (element == null) {
                    throw new AuthorizationReferenceException("Authorization element not available");
                }
                object = new StringRepresentation(objType, objStringRep).getObjectValue(element.getFactory());
            }

        } catch (UnsupportedTypeException e) {
            throw new AuthorizationReferenceException(e);
        } catch (ConvertorException e) {
            throw new AuthorizationReferenceException(e);
        } catch (RemoteException e) {
            throw new AuthorizationReferenceException(e);
        } catch (SDKNoSuchTypeException e) {
            throw new AuthorizationReferenceException(e);
        } catch (SDKFinderException e) {
            throw new AuthorizationReferenceException(e);
        } catch (DunesServerException e) {
            throw new AuthorizationReferenceException(e);
        } catch (MalformedURIException e) {
            throw new AuthorizationReferenceException(e);
        }

        return object;
    }

    /**
     * Get object associated to this authorization reference. The object is
     * loaded on the first call. Use the #isObjectLoaded method to check if
     * loaded
     *
     * @return associated object or null if none
     */
    public Object getReferenceObject() {
        if (refLoaded) {
            return refObject;
        }

        AuthorizationElement element = null;
        if (objStringRep != null && !"".equals(objStringRep)) {
            element = getAuthorizationElement();
            if (element == null) {
                return null;
            }
        }

        try {
            if (objStringRep != null && !"".equals(objStringRep)) {
                refObject = new StringRepresentation(objType, objStringRep).getObjectValue(element.getFactory());
            }
        } catch (UnsupportedTypeException e) {
            e.printStackTrace();
        } catch (ConvertorException e) {
            e.printStackTrace();
        } finally {
            // This is set in finally, so a failed conversion is not retried until invalidate
            // resets the flag. A null or empty string rep leaves refObject null.
            refLoaded = true;
        }

        return refObject;
    }

    /**
     * Check if we tried to load the object from factory. For the sole purpose
     * to check if we have to load it.
     *
     * @return true if we tried to load and won't do it again
     */
    public boolean isObjectLoaded() {
        return refLoaded;
    }
}
