/*
 * Local EJB home for sub-workflow tokens. After lookup by COMP_NAME or JNDI_NAME, it creates
 * tokens from a SubWorkflowToken model object and finds them by id, workflow id, workflow token id
 * or parent token id.
 */
package ch.dunes.model.ejb.client.entities.local;

import ch.dunes.model.ejb.util.IDunesObjectLocalHome;
import ch.dunes.model.workflow.SubWorkflowToken;

import java.util.Collection;

import javax.ejb.CreateException;
import javax.ejb.FinderException;

public interface SubWorkflowTokenLocalHome extends IDunesObjectLocalHome {
    public static final String COMP_NAME = "java:comp/env/ejb/SubWorkflowTokenLocal";
    public static final String JNDI_NAME = "vso-local/SubWorkflowToken";

    public SubWorkflowTokenLocal create(SubWorkflowToken subWorkflowToken) throws CreateException;
    public SubWorkflowTokenLocal create(SubWorkflowToken subWorkflowToken, String newEntityId) throws CreateException;
    public Collection findAll() throws FinderException;
    public Collection findAllForWorkflowId(String workflowId) throws FinderException;
    public Collection findAllForWorkflowTokenId(String workflowTokenId) throws FinderException;
    /**
     * Finds the tokens whose parent token id equals the argument; the result is empty when there
     * are none.
     */
    public Collection findAllForParentWorkflowTokenId(String parentWorkflowTokenId) throws FinderException;
    /**
     * Returns a Collection, not a number, despite the name.
     */
    public Collection findCountForParentWorkflowTokenId(String parentWorkflowTokenId) throws FinderException;
    /**
     * Throws ObjectNotFoundException when no token has this id.
     */
    public SubWorkflowTokenLocal findByPrimaryKey(String id) throws FinderException;
}
