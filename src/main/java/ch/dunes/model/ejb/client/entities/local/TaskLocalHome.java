/*
 * Local EJB home for tasks. It creates tasks from a Task model object and finds them by id,
 * workflow id, name, integer state, or a date window that is bounded on one or both sides.
 */
package ch.dunes.model.ejb.client.entities.local;

import ch.dunes.model.ejb.util.IDunesObjectLocalHome;
import ch.dunes.model.task.Task;

import java.util.Collection;

import javax.ejb.CreateException;
import javax.ejb.FinderException;

public interface TaskLocalHome extends IDunesObjectLocalHome {

    public static final String COMP_NAME = "java:comp/env/ejb/TaskLocal";
    public static final String JNDI_NAME = "vso-local/Task";

    public TaskLocal create(Task task) throws CreateException;
    public TaskLocal create(Task task, String newEntityId) throws CreateException;
    public Collection findAll() throws FinderException;
    public Collection findAllForWorkflowId(String workflowId) throws FinderException;
    public Collection findAllForName(String name) throws FinderException;
    /**
     * Takes the same int code that TaskLocal exposes through getTaskState.
     */
    public Collection findAllForState(int state) throws FinderException;
    /**
     * Bounded on both sides. findAllFromDate and findAllToDate cover the open-ended cases with one
     * bound each.
     */
    public Collection findAllFromDateToDate(java.util.Date from, java.util.Date to) throws FinderException;
    public Collection findAllFromDate(java.util.Date from) throws FinderException;
    public Collection findAllToDate(java.util.Date to) throws FinderException;
    /**
     * Throws ObjectNotFoundException when the id matches no task.
     */
    public TaskLocal findByPrimaryKey(String id) throws FinderException;
}
