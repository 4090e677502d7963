/*
 * Local home that creates workflow token content entities and finds them by key or by workflow
 * token id.
 */
package ch.dunes.model.ejb.client.entities.local;

import ch.dunes.model.ejb.util.IDunesObjectLocalHome;
import ch.dunes.model.workflow.WorkflowTokenContent;

import java.util.Collection;

import javax.ejb.CreateException;
import javax.ejb.FinderException;

public interface WorkflowTokenContentLocalHome extends IDunesObjectLocalHome {
    public static final String COMP_NAME = "java:comp/env/ejb/WorkflowTokenContentLocal";
    public static final String JNDI_NAME = "vso-local/WorkflowTokenContent";

    public WorkflowTokenContentLocal create(WorkflowTokenContent _value)
            throws CreateException;

    /**
     * Overload that takes the String id explicitly alongside the WorkflowTokenContent value.
     */
    public WorkflowTokenContentLocal create(WorkflowTokenContent _value,
            String _id) throws CreateException;

    @Override
    public Collection findAll() throws FinderException;

    /**
     * Returns a Collection, so callers handle zero, one or many content rows for a given token id.
     */
    public Collection findAllForWorkflowTokenId(String _workflowtokenId)
            throws FinderException;

    WorkflowTokenContentLocal findByPrimaryKey(String _id)
            throws FinderException;
}
