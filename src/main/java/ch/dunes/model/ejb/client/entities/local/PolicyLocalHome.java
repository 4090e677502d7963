/*
 * Local home for policies: it creates them from a Policy model object and finds them by key, all,
 * holder id, name, or int policy type.
 */
package ch.dunes.model.ejb.client.entities.local;

import ch.dunes.model.dunes.Policy;
import ch.dunes.model.ejb.util.IDunesObjectLocalHome;

import java.util.Collection;

import javax.ejb.CreateException;
import javax.ejb.FinderException;

public interface PolicyLocalHome extends IDunesObjectLocalHome {

	String COMP_NAME="java:comp/env/ejb/PolicyLocal";
    
	String JNDI_NAME="vso-local/Policy";

    public PolicyLocal create(Policy entity) throws CreateException;

    public PolicyLocal create(Policy entity, String entityId) throws CreateException;

    /**
     * As an EJB single-object finder, a missing key raises FinderException rather than returning
     * null.
     */
    public PolicyLocal findByPrimaryKey(String key) throws FinderException;

    public Collection findAll() throws FinderException;
    
    public Collection findAllForHolderId(String holderId) throws FinderException;
    
    public Collection findAllForName(String name) throws FinderException;
    
    public Collection findAllForType(int type) throws FinderException;
    
}
