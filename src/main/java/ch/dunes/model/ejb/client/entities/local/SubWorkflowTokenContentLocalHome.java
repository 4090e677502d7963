/*
 * Local EJB home for sub-workflow token content. It creates records from a SubWorkflowTokenContent
 * model object and finds them by id, all at once, or by token id.
 */
package ch.dunes.model.ejb.client.entities.local;

import ch.dunes.model.ejb.util.IDunesObjectLocalHome;
import ch.dunes.model.workflow.SubWorkflowTokenContent;

import java.util.Collection;

import javax.ejb.CreateException;
import javax.ejb.FinderException;

public interface SubWorkflowTokenContentLocalHome extends IDunesObjectLocalHome {
    public static final String COMP_NAME = "java:comp/env/ejb/SubWorkflowTokenContentLocal";
    public static final String JNDI_NAME = "vso-local/SubWorkflowTokenContent";

    public SubWorkflowTokenContentLocal create(SubWorkflowTokenContent subWorkflowTokenContent) throws CreateException;
    public SubWorkflowTokenContentLocal create(SubWorkflowTokenContent subWorkflowTokenContent, String newEntityId) throws CreateException;
    public Collection findAll() throws FinderException;
    /**
     * A multi-object finder: the result is an empty Collection, not an exception, when nothing
     * refers to the token id.
     */
    public Collection findAllForSubWorkflowTokenId(String subWorkflowTokenId) throws FinderException;
    public SubWorkflowTokenContentLocal findByPrimaryKey(String id) throws FinderException;
}
