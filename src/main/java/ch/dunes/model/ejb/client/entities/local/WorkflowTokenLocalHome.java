/*
 * Local home that creates workflow token entities and finds them by key, by task id, or by root
 * workflow id, with count, completed-only, distinct and row-limited variants. Every finder except
 * the primary-key and limited ones returns a Collection; the limited one returns a List.
 */
package ch.dunes.model.ejb.client.entities.local;

import ch.dunes.model.ejb.util.IDunesObjectLocalHome;
import ch.dunes.model.workflow.WorkflowToken;

import java.util.Collection;
import java.util.List;

import javax.ejb.CreateException;
import javax.ejb.FinderException;

public interface WorkflowTokenLocalHome extends IDunesObjectLocalHome {
    public static final String COMP_NAME = "java:comp/env/ejb/WorkflowTokenLocal";
    public static final String JNDI_NAME = "vso-local/WorkflowToken";

    public WorkflowTokenLocal create(WorkflowToken _value) throws CreateException;

    public WorkflowTokenLocal create(WorkflowToken _value, String _id)
            throws CreateException;

    @Override
    public Collection findAll() throws FinderException;

    public Collection findAllForTaskId(String _taskid) throws FinderException;

    /**
     * Narrows findAllForTaskId to tokens whose start date is set.
     */
    public Collection findAllForTaskIdAndStartDateIsNotNull(String _taskid)
            throws FinderException;

    public Collection findAllForRootWorkflowId(String _rootWorkflowId)
            throws FinderException;

    /**
     * Count finders here return Collections, so the number is read from the returned elements
     * rather than from a numeric return value.
     */
    public Collection findCountForTaskId(String _taskId)
            throws FinderException;

    public Collection findCountForRootWorkflowId(String _rootWorkflowId)
            throws FinderException;

    WorkflowTokenLocal findByPrimaryKey(String _id) throws FinderException;

    public Collection findAllCompletedForRootWorkflowId(String _rootWorkflowId)
            throws FinderException;

    public Collection findCompletedCountForRootWorkflowId(
            String _rootWorkflowId) throws FinderException;

    public Collection findDistinctRootWorkflowId() throws FinderException;

    /**
     * Only finder declared to return a List; rowCount is passed along as the cap on rows returned.
     */
    public List findAllCompletedForRootWorkflowIdAndLimit(
            String _rootWorkflowId, int rowCount) throws FinderException;

}
