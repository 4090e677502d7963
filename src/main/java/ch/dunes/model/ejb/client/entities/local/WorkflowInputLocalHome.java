/*
 * Local home that creates workflow input entities from a WorkflowInput value and finds them by
 * key, by workflow token id or by input state.
 */
package ch.dunes.model.ejb.client.entities.local;

import ch.dunes.model.ejb.util.IDunesObjectLocalHome;
import ch.dunes.model.workflow.WorkflowInput;

import java.util.Collection;

import javax.ejb.CreateException;
import javax.ejb.FinderException;

public interface WorkflowInputLocalHome extends IDunesObjectLocalHome {
    public static final String COMP_NAME = "java:comp/env/ejb/WorkflowInputLocal";
    public static final String JNDI_NAME = "vso-local/WorkflowInput";

    public WorkflowInputLocal create(WorkflowInput _value) throws CreateException;

    public WorkflowInputLocal create(WorkflowInput _value, String _id)
            throws CreateException;

    @Override
    public Collection findAll() throws FinderException;

    public Collection findAllForWorkflowTokenId(String _workflowtokenid)
            throws FinderException;

    /**
     * Matches the int returned by WorkflowInputLocal.getInputState, so callers must pass the same
     * numeric code the entity stores.
     */
    public Collection findAllForState(int _inputState) throws FinderException;

    WorkflowInputLocal findByPrimaryKey(String _id) throws FinderException;
}
