/*
 * Local home for access-rights entities: a caller looks it up by COMP_NAME or JNDI_NAME, then
 * creates records from an AccessRights model object or finds them by String key, all of them, or
 * by linked object id.
 */
package ch.dunes.model.ejb.client.entities.local;

import ch.dunes.model.ar.AccessRights;
import ch.dunes.model.ejb.util.IDunesObjectLocalHome;

import java.util.Collection;

import javax.ejb.CreateException;
import javax.ejb.FinderException;

public interface AccessRightsLocalHome extends IDunesObjectLocalHome {

	String COMP_NAME="java:comp/env/ejb/AccessRightsLocal";
	
    String JNDI_NAME="vso-local/AccessRights";

    public AccessRightsLocal create(AccessRights entity) throws CreateException;

    public AccessRightsLocal create(AccessRights entity, String entityId) throws CreateException;

    public AccessRightsLocal findByPrimaryKey(String key) throws FinderException;

    public Collection findAll() throws FinderException;
    
    public Collection findAllForDunesObjectId(String dunesObjectId)
            throws FinderException;
    
}
