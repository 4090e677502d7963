package ch.dunes.model.ejb.server.entities;

import ch.dunes.model.dunes.DunesObject;
import ch.dunes.model.ejb.server.helper.AbstractUUIDEntityBean;
import ch.dunes.model.ejb.util.IDunesObjectEntitiy;
import ch.dunes.model.task.Task;
import ch.dunes.query.DunesQuery;
import ch.dunes.query.DunesQueryResult;

import java.util.Date;

import javax.ejb.CreateException;
import javax.ejb.EJBException;
import javax.ejb.EJBLocalObject;
import javax.ejb.EntityBean;
import javax.ejb.FinderException;

/**
 * Dunes objects: TaskBean
 * 
 */
public abstract class TaskBean extends AbstractUUIDEntityBean implements
        EntityBean, IDunesObjectEntitiy {

    /** ctor **/
    public TaskBean() {
        // The container creates entity beans through a public no-argument constructor, so this one
        // has to stay.
        super();
    }

    /**
	 * creates.
	 * 
	 * @param data DunesObject
	 * @return String
	 * @throws CreateException CreateException
	 */
	public String ejbCreate(Task data) throws CreateException {
        // setData copies thirteen fields but never an id, so a new key always comes from
        // provideObjectUUID on the next line.
        setData(data);
        setId(this.provideObjectUUID());
        return null;
    }

    /**
	 * creates.
	 * 
	 * @param data DunesObject
	 * @param id String
	 * @return String
	 * @throws CreateException CreateException
	 */
	public String ejbCreate(Task data, String id) throws CreateException {
        setData(data);
        // The caller's id is used as given; the key can only be set here, inside ejbCreate.
        setId(id);
        // With container-managed persistence ejbCreate returns null and the container builds the
        // key from the id field.
        return null;
    }

    /**
	 * retrieves the dunesObject
	 * 
	 * @return the dunesObject
	 */
	public DunesObject getData() {
        Task newTaskData;
        // reconstruct the correct model
        newTaskData = new Task(getId());
        newTaskData.setWorkflowId(getWorkflowId());
        newTaskData.setName(getName());
        newTaskData.setXmlParameters(getXmlParameters());
        // The model's state is kept in the taskState field; the names differ, the value is the
        // same.
        newTaskData.setState(getTaskState());
        newTaskData.setExecutionDate(getExecutionDate());
        newTaskData.setRecurrencePattern(getRecurrencePattern());
        newTaskData.setRecurrenceCycle(getRecurrenceCycle());
        newTaskData.setRecurrenceEndDate(getRecurrenceEndDate());
        newTaskData.setLastExecutionDate(getLastExecutionDate());
        newTaskData.setRunningUserName(getRunningUserName());
        // The running password passes through as given in both directions; nothing in this bean
        // changes it.
        newTaskData.setRunningPassword(getRunningPassword());
        newTaskData.setRestartMode(getRestartMode());
        newTaskData.setDescription(getDescription());
        return newTaskData;
    }

    /**
	 * sets the data fields
	 * 
	 * @param data DunesObject
	 */
	public void setData(DunesObject data) {
        Task objData;

        // cast correct model
        objData = (Task) data;
        // Mirrors getData field for field, thirteen in all. A field added in only one of the two
        // methods is lost when data goes through a round trip.
        setWorkflowId(objData.getWorkflowId());
        setName(objData.getName());
        setXmlParameters(objData.getXmlParameters());
        // taskState and restartMode are int fields, so these two never hold null.
        setTaskState(objData.getState());
        setExecutionDate(objData.getExecutionDate());
        setRecurrencePattern(objData.getRecurrencePattern());
        setRecurrenceCycle(objData.getRecurrenceCycle());
        setRecurrenceEndDate(objData.getRecurrenceEndDate());
        setLastExecutionDate(objData.getLastExecutionDate());
        setRunningUserName(objData.getRunningUserName());
        setRunningPassword(objData.getRunningPassword());
        setRestartMode(objData.getRestartMode());
        setDescription(objData.getDescription());
    }

    /** cmp fields **/
    /**
	 * id
	 * 
	 * @return String
	 */
    public abstract String getId();

    /**
	 * sets id
	 * 
	 * @param id String
	 */
	public abstract void setId(String id);

    /** postcreates **/
    /** postcreate method **/
    /**
	 * postcreate
	 * 
	 * @param data data
	 * @throws CreateException CreateException
	 */
	public void ejbPostCreate(Task data) throws CreateException {
    }

    /**
	 * postcreate
	 * 
	 * @param data data
	 * @param id id
	 * @throws CreateException CreateException
	 */
	public void ejbPostCreate(Task data, String id) throws CreateException {
    }

    /**
     * Deletes the EJBLocalObject
     */
	public void delete() {
        try {
            EJBLocalObject obj = this.ejbContext.getEJBLocalObject();
            // Any exception is passed on to the caller as an EJBException, so a failed removal is
            // reported.
            obj.remove();
        } catch (Exception e) {
            throw new EJBException(e);
        }
    }

    /**
     * finds all elements according the query and returns them with the values
     * of the fields defined in the query
     * 
     * @param query the query
     * @return the values of the matching elements
     * @throws FinderException FinderException
     */
    public DunesQueryResult ejbHomeSelectForQuery(DunesQuery query)
            throws FinderException {
        // Passes this entity's name to the shared query helper.
        return super.executeQuery("Task", query);
    }

    /**
     * gets the workflowId
     * 
     * @return the workflowId
     */
    public abstract String getWorkflowId();

    /**
     * sets the workflowId
     * 
     * @param workflowId the workflowId
     */
    public abstract void setWorkflowId(String workflowId);

    /** public methods **/
    /**
     * retrieves the name
     * 
     * @return the name
     */
    public abstract String getName();

    /**
     * sets the name
     * 
     * @param name the name
     */
    public abstract void setName(String name);

    /**
     * gets the xmlParameters
     * 
     * @return the xmlParameters
     */
    public abstract String getXmlParameters();

    /**
     * sets the xmlParameters
     * 
     * @param xmlParameters the xmlParameters
     */
    public abstract void setXmlParameters(String xmlParameters);

    /**
     * loads the taskState
     * 
     * @return the task state
     */
    public abstract int getTaskState();

    /**
     * sets the taskState
     * 
     * @param taskState the taskState
     */
    public abstract void setTaskState(int taskState);

    /**
     * loads the executionDate
     * 
     * @return the execution date
     */
    public abstract Date getExecutionDate();

    /**
     * sets the executionDate
     * 
     * @param executionDate the execution date
     */
    public abstract void setExecutionDate(Date executionDate);

    /**
     * loads the recurrence pattern
     * 
     * @return the recurrence pattern
     */
    public abstract String getRecurrencePattern();

    /**
     * sets the recurrence pattern
     * 
     * @param pattern the recurrence pattern
     */
    public abstract void setRecurrencePattern(String pattern);

    /**
     * loads the recurrence cycle
     * 
     * @return the recurrence cycle
     */
    public abstract String getRecurrenceCycle();

    /**
     * sets the recurrence cycle
     * 
     * @param cycle the recurrence cycle
     */
    public abstract void setRecurrenceCycle(String cycle);

    /**
     * loads the recurrence end date
     * 
     * @return the recurrence end date
     */
    public abstract Date getRecurrenceEndDate();

    /**
     * sets the recurrence end date
     * 
     * @param date the recurrence end date
     */
    public abstract void setRecurrenceEndDate(Date date);

    /**
     * loads the last execution date.
     * 
     * @return the last execution date
     */
    public abstract Date getLastExecutionDate();

    /**
     * sets the last execution date
     * 
     * @param date the last execution date
     */
    public abstract void setLastExecutionDate(Date date);

    /**
     * retrieves the runningUserName
     * 
     * @return the runningUserName
     */
    public abstract String getRunningUserName();

    /**
     * sets the runningUserName
     * 
     * @param name the runningUserName
     */
    public abstract void setRunningUserName(String name);

    /**
     * retrieves the runningPassword
     * 
     * @return the runningPassword
     */
    public abstract String getRunningPassword();

    /**
     * sets the runningPassword
     * 
     * @param runningPassword the runningPassword
     */
    public abstract void setRunningPassword(String runningPassword);

    /**
     * retrieves the restartMode
     * 
     * @return the restartMode
     */
    public abstract int getRestartMode();

    /**
     * sets the restartMode
     * 
     * @param restartMode the restartMode
     */
    public abstract void setRestartMode(int restartMode);
    
    /**
     * gets the description
     * @return the description
     */
    public abstract String getDescription();
    
    /**
     * sets the description
     * @param description the description
     */
    public abstract void setDescription(String description);
    
    /** cmp fields end **/
}
