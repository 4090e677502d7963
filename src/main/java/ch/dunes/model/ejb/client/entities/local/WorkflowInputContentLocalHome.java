/*
 * Local home that creates workflow input content entities and finds them by key or by workflow
 * input id.
 */
package ch.dunes.model.ejb.client.entities.local;

import ch.dunes.model.ejb.util.IDunesObjectLocalHome;
import ch.dunes.model.workflow.WorkflowInputContent;

import java.util.Collection;

import javax.ejb.CreateException;
import javax.ejb.FinderException;

public interface WorkflowInputContentLocalHome extends IDunesObjectLocalHome {
    public static final String COMP_NAME = "java:comp/env/ejb/WorkflowInputContentLocal";
    public static final String JNDI_NAME = "vso-local/WorkflowInputContent";

    public WorkflowInputContentLocal create(WorkflowInputContent _value)
            throws CreateException;

    /**
     * Same as the one-argument create, but the caller passes the String id, the same kind of key
     * findByPrimaryKey takes.
     */
    public WorkflowInputContentLocal create(WorkflowInputContent _value,
            String _id) throws CreateException;

    @Override
    public Collection findAll() throws FinderException;

    public Collection findAllForWorkflowInputId(String _workflowInputId)
            throws FinderException;

    /**
     * Single-object finder; by EJB rules a missing key raises a FinderException subtype rather
     * than returning null.
     */
    WorkflowInputContentLocal findByPrimaryKey(String _id)
            throws FinderException;
}
