/*
 * Local home for authorization references, reached through COMP_NAME or JNDI_NAME: it creates them
 * from an AuthorizationReference model object and finds them by key, all, owning element id, or
 * return type.
 */
package ch.dunes.model.ejb.client.entities.local;

import ch.dunes.model.authorization.AuthorizationReference;
import ch.dunes.model.ejb.util.IDunesObjectLocalHome;

import java.util.Collection;

import javax.ejb.CreateException;
import javax.ejb.FinderException;

public interface AuthorizationReferenceLocalHome extends IDunesObjectLocalHome {

	String COMP_NAME="java:comp/env/ejb/AuthorizationReferenceLocal";
	
    String JNDI_NAME="vso-local/AuthorizationReference";

    public AuthorizationReferenceLocal create(AuthorizationReference entity)
            throws CreateException;

    public AuthorizationReferenceLocal create(AuthorizationReference entity,
            String entityId) throws CreateException;

    /**
     * As an EJB single-object finder it throws FinderException, ObjectNotFoundException in the EJB
     * contract, when no reference has this key.
     */
    public AuthorizationReferenceLocal findByPrimaryKey(String key)
    throws FinderException;

    public Collection findAll() throws FinderException;

    /**
     * Multi-object finder; under the EJB contract no match gives an empty Collection, not an
     * exception.
     */
    public Collection findAllForAuthorizationElementId(String id) throws FinderException;
    
    /**
     * Returns all references which return the given role.
     * 
     * @param role Value of the role.
     * @return Collection of AuthorizationReference entities
     * @throws FinderException
     */
    public Collection findAllForReturnType(String role) throws FinderException;
}
