/*
 * Local home that creates workflow content entities from a WorkflowContent value and finds them by
 * key or by owning workflow id.
 */
package ch.dunes.model.ejb.client.entities.local;

import ch.dunes.model.ejb.util.IDunesObjectLocalHome;
import ch.dunes.model.workflow.WorkflowContent;

import java.util.Collection;

import javax.ejb.CreateException;
import javax.ejb.FinderException;

public interface WorkflowContentLocalHome extends IDunesObjectLocalHome {
    public static final String COMP_NAME = "java:comp/env/ejb/WorkflowContentLocal";
    public static final String JNDI_NAME = "vso-local/WorkflowContent";

    public WorkflowContentLocal create(WorkflowContent _value) throws CreateException;

    public WorkflowContentLocal create(WorkflowContent _value, String _id)
            throws CreateException;

    @Override
    public Collection findAll() throws FinderException;

    /**
     * One workflow id can match several content rows, so this returns a Collection; under EJB
     * finder rules it is empty, not an exception, when none match.
     */
    public Collection findAllForWorkflowId(String _workflowid)
            throws FinderException;

    WorkflowContentLocal findByPrimaryKey(String _id) throws FinderException;
}
