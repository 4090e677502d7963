/*
 * Local home for policy content: it creates content from a PolicyContent model object and finds it
 * by key, all, or policy id; the policy-id finder returns a Collection, so one policy may have
 * several content records.
 */
package ch.dunes.model.ejb.client.entities.local;

import ch.dunes.model.dunes.PolicyContent;
import ch.dunes.model.ejb.util.IDunesObjectLocalHome;

import java.util.Collection;

import javax.ejb.CreateException;
import javax.ejb.FinderException;

public interface PolicyContentLocalHome extends IDunesObjectLocalHome {

	String COMP_NAME="java:comp/env/ejb/PolicyContentLocal";
    
	String JNDI_NAME="vso-local/PolicyContent";

    public PolicyContentLocal create(PolicyContent entity) throws CreateException;

    public PolicyContentLocal create(PolicyContent entity, String entityId) throws CreateException;

    public PolicyContentLocal findByPrimaryKey(String key) throws FinderException;

    public Collection findAll() throws FinderException;
        
    public Collection findAllForPolicyId(String policyId) throws FinderException;
    
}
