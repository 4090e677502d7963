/*
 * Local home for authorization elements: a caller obtains it through COMP_NAME or JNDI_NAME, then
 * creates an element from an AuthorizationElement model object or finds elements by String key, by
 * name, or all.
 */
package ch.dunes.model.ejb.client.entities.local;

import ch.dunes.model.authorization.AuthorizationElement;
import ch.dunes.model.ejb.util.IDunesObjectLocalHome;

import java.util.Collection;

import javax.ejb.CreateException;
import javax.ejb.FinderException;

public interface AuthorizationElementLocalHome extends IDunesObjectLocalHome {

	String COMP_NAME="java:comp/env/ejb/AuthorizationElementLocal";
	
    String JNDI_NAME="vso-local/AuthorizationElement";

    public AuthorizationElementLocal create(AuthorizationElement entity)
            throws CreateException;

    public AuthorizationElementLocal create(AuthorizationElement entity,
            String entityId) throws CreateException;

    public AuthorizationElementLocal findByPrimaryKey(String key)
    throws FinderException;

    public Collection findAll() throws FinderException;

    /**
     * Returns a Collection, so one name may match several elements, or none.
     */
    public Collection findAllForName(String name) throws FinderException;
    
}
