package ch.dunes.model.ejb.server.helper;

import ch.dunes.model.ServerDunesObject;
import ch.dunes.model.ar.AccessRights;
import ch.dunes.model.ejb.client.entities.local.AccessRightsLocal;
import ch.dunes.model.ejb.client.entities.local.TaskLocal;
import ch.dunes.model.task.ITaskFactory;
import ch.dunes.model.task.Task;
import ch.dunes.model.util.invokers.TaskCenterInvoker;
import ch.dunes.model.workflow.Workflow;
import ch.dunes.util.DunesServerException;

import java.rmi.RemoteException;

import org.jboss.logging.Logger;

/**
 * TaskFactoryHelper 
 * 
 * Implements the ITaskFactory interface
 *
 */
public class TaskFactoryHelper implements ITaskFactory {

    private Logger log = Logger.getLogger(this.getClass().getName());

    private HomeObjectsHolder homeObjectsHolder;
    private DunesObjectJMSHelper jmsHelper;
    private TaskCenterInvoker taskCenterInvoker;
    private ServerDunesObject serverObject;

    /**
     * Creates a new factory
     */
    public TaskFactoryHelper(HomeObjectsHolder aHolder, DunesObjectJMSHelper aJmsHelper, ServerDunesObject aSrvObj){
        this.homeObjectsHolder = aHolder;
        this.jmsHelper = aJmsHelper;
        // Each factory owns its own TaskCenterInvoker.
        this.taskCenterInvoker = new TaskCenterInvoker();
        this.serverObject = aSrvObj;
    }

    //TASK
    /**
     * @param id The unique identifier
     * @return The Task or null
     */
    public Task getTaskForId(java.lang.String id) throws RemoteException, DunesServerException {
        // Null when id is null, no entity matches, or the lookup fails, because findTaskForId
        // swallows lookup errors.
        Task retTask = null;
        TaskLocal entity = this.findTaskForId(id);
        if (entity != null){
            retTask = (Task)entity.getData();
        }
        return retTask;

    }

    /**
     * Save/Insert a Task object
     *
     * @param task The Task to insert
     * @return The stored Task or null
     */
    public Task insertTask(Task task) throws RemoteException, DunesServerException {
        // Order is create the entity, publish the insert, then tell the Task Center. If any step
        // throws, null is returned even though the entity may already have been created.
        Task retTask = null;
        if (task != null){
            try{
                TaskLocal entity = this.homeObjectsHolder.getTaskHome().create(task);
                // Publishes the data read back from the stored entity, not the argument.
                this.jmsHelper.notifyDunesObjectInsertedInRoot(entity.getData(),false);
                retTask = (Task)entity.getData();
                // inform the Task Center
                this.taskCenterInvoker.taskHasBeenInserted(retTask);
            }catch(Exception ex){
                retTask = null;
                log.warn("Unable to insert a Task",ex);
            }
        }
        return retTask;
    }

    /**
     * Update a Task object
     *
     * @param task The Task to update
     */
    public void updateTask(Task task) throws RemoteException, DunesServerException {
        // Does nothing when task is null or no stored task has its id. The Task Center gets the
        // argument, while the JMS notice carries the data read back from the entity.
        if (task != null){
            try{
                TaskLocal entity = this.findTaskForId(task.getId());
                if (entity != null){
                    entity.setData(task);
                    // inform the Task Center
                    this.taskCenterInvoker.taskHasBeenUpdated(task);
                    this.jmsHelper.notifyDunesObjectUpdated(entity.getData(),true);
                }
            }catch(Exception ex){
                log.warn("Unable to update a Task",ex);
            }
        }
    }

    /**
     * Update/Change the state and the lastDate of a Task object
     *
     * @param task The Task to change the state
     * @param state The new State of the Task
     * @param lastExecutionDate The new Date of the Task.  If
     * null then will not be set
     */
    public void updateTaskState(Task task,int state,java.util.Date lastExecutionDate) throws RemoteException, DunesServerException {
        // State and date are written after setData, so they are the last values set on the entity.
        // A null lastExecutionDate keeps the stored date. Unlike updateTask, the Task Center is
        // not informed.
        if (task != null){
            try{
                TaskLocal entity = this.findTaskForId(task.getId());
                if (entity != null){
                    entity.setData(task);
                    entity.setTaskState(state);
                    if (lastExecutionDate != null)
                        entity.setLastExecutionDate(lastExecutionDate);
                    // TODO How to inform the Task Center about the new state of the task?
                    this.jmsHelper.notifyDunesObjectUpdated(entity.getData(),true);
                }
            }catch(Exception ex){
                log.warn("Unable to update a Task state",ex);
            }
        }
    }

    /**
     * Delete a Task object from the DB
     *
     * @param task The Task to remove
     */
    public void deleteTask(Task task) throws RemoteException, DunesServerException {
        if (task != null){
            try{
                TaskLocal entity = this.findTaskForId(task.getId());
                if (entity != null){
                    // Delete AccessRights objects if any
                    java.util.Collection ars = this.findAccessRightsForOnwerId(task.getId());
                    // Access rights owned by the task are removed first, each with its own
                    // notification. If one of these deletes throws, the loop stops, the task
                    // entity stays, and the error is only logged.
                    if ((ars != null) && (!ars.isEmpty())){
                        java.util.Iterator iter = ars.iterator();
                        while(iter.hasNext()){
                            AccessRightsLocal ar = (AccessRightsLocal)iter.next();
                            this.delete(ar);
                        }
                    }
                    entity.delete();
                    // The notification and the Task Center both receive the argument, since the
                    // entity has already been deleted at this point.
                    this.jmsHelper.notifyDunesObjectDeleted(task,false);
                    // inform the Task Center
                    this.taskCenterInvoker.taskHasBeenRemoved(task);
                }
            }catch(Exception ex){
                log.warn("Unable to delete a Task",ex);
            }
        }
    }

    /**
     * Suspend the execution of a Task
     *
     * @param task The Task
     */
    public void suspendTask(Task task) throws RemoteException, DunesServerException {
        if (task != null){
            try{
                // The Task Center receives the stored task, so unsaved changes in the argument are
                // not passed on.
                TaskLocal entity = this.findTaskForId(task.getId());
                if (entity != null){
                    // inform the Task Center
                    this.taskCenterInvoker.suspendTask((Task)entity.getData());
                }
            }catch(Exception ex){
                log.warn("Unable to suspend a Task",ex);
            }
        }
    }

    /**
     * Resume the execution of a Task
     *
     * @param task The Task
     */
    public void resumeTask(Task task) throws RemoteException, DunesServerException {
        if (task != null){
            try{
                // As with suspendTask, the stored task is passed, not the argument.
                TaskLocal entity = this.findTaskForId(task.getId());
                if (entity != null){
                    this.taskCenterInvoker.resumeTask((Task)entity.getData());
                }
            }catch(Exception ex){
                log.warn("Unable to resume a Task",ex);
            }
        }
    }

    /**
     * Get all the Tasks
     *
     * @return A collection of Tasks, or an empty collection on failure
     */
    public java.util.Collection getAllTasks() throws RemoteException, DunesServerException {
        // On failure an empty Vector is returned, never null.
        java.util.Collection retCol = null;
        try{
            java.util.Collection entitiesCol = this.homeObjectsHolder.getTaskHome().findAll();
            retCol = DunesObjectConvertor.convertToDataObjects(entitiesCol);
        }catch(Exception ex){
            retCol = new java.util.Vector();
            log.warn("Unable to find all tasks",ex);
        }
        return retCol;
    }

    /**
     * Get all the Tasks between two dates
     *
     * @param from A start date
     * @param to A end date
     */
    public java.util.Collection getTasksFromDateToDate(java.util.Date from, java.util.Date to) throws RemoteException, DunesServerException {
        java.util.Collection retCol = null;
        try{
            java.util.Collection entitiesCol = this.homeObjectsHolder.getTaskHome().findAllFromDateToDate(from,to);
            retCol = DunesObjectConvertor.convertToDataObjects(entitiesCol);
        }catch(Exception ex){
            retCol = new java.util.Vector();
            log.warn("Unable to find all tasks from date to date",ex);
        }
        return retCol;
    }

    /**
     * Get all the Tasks for a Workflow
     *
     * @param workflow The Workflow
     */
    public java.util.Collection getTasks(Workflow workflow) throws RemoteException, DunesServerException {
        // Unlike getAllTasks, this returns null when the workflow or its id is null or the lookup
        // fails.
        java.util.Collection retCol = null;
        if ((workflow != null) && (workflow.getId() != null)){
            try {
                java.util.Collection entitiesCol = this.homeObjectsHolder.getTaskHome().findAllForWorkflowId(workflow.getId());
                retCol = DunesObjectConvertor.convertToDataObjects(entitiesCol);
            } catch (Exception ex){
                retCol = null;
                log.warn("Unable to get tasks for a workflow",ex);
            }
        }
        return retCol;
    }

    /**
     * Get the workflowToken
     *
     * @param task The Task
     * @return A Collection of WorkflowTokens for a Task or null
     */
    //WORKFLOW TOKEN
    public java.util.Collection getWorkflowTokens(Task task) throws RemoteException, DunesServerException {
        // Null when the task or its id is null, or the lookup fails.
        java.util.Collection retCol = null;
        if ((task != null) && (task.getId() != null)){
            try {
                java.util.Collection entitiesCol = this.homeObjectsHolder.getWorkflowTokenHome().findAllForTaskId(task.getId());
                retCol = DunesObjectConvertor.convertToDataObjects(entitiesCol);
            } catch (Exception ex){
                retCol = null;
                log.warn("Unable to get workflow tokens for a task",ex);
            }
        }
        return retCol;
    }

    /**
     * Get the number of children for a task in the WorkflowToken table
     */
    public long getChildsCountForTask(Task task) throws RemoteException, DunesServerException {
        long result = 0;
        if ((task != null) && (task.getId() != null)){
            try {
                // The finder returns a collection whose first element is the Long count. An empty
                // collection, a null task or id, or any failure, including a non-Long element,
                // gives 0.
                java.util.Collection col = this.homeObjectsHolder.getWorkflowTokenHome().findCountForTaskId(task.getId());
                if ((col != null) && (!col.isEmpty())){
                    result = ((Long)col.iterator().next()).longValue();
                }
            } catch (Exception ex){
                result = 0;
                log.warn("Unable to get childs count for a task",ex);
            }
        }
        return result;
    }

//private support methods
    private TaskLocal findTaskForId(java.lang.String anId){
        TaskLocal entity = null;
        if (anId != null){
            try{
                // Any finder exception, including not found, becomes null, so callers cannot tell
                // a missing task from a failed lookup.
                entity = this.homeObjectsHolder.getTaskHome().findByPrimaryKey(anId);
            }catch(Exception ex){
                entity = null;
            }
        }
        return entity;
    }

    private java.util.Collection findAccessRightsForOnwerId(java.lang.String ownerId){
        // Null for a null owner id or on failure. deleteTask checks for both null and empty.
        java.util.Collection col = null;
        if (ownerId != null){
            try{
                col = this.homeObjectsHolder.getAccessRightsHome().findAllForDunesObjectId(ownerId);
            }catch(Exception ex){
                col = null;
            }
        }
        return col;
    }

    private void delete(AccessRightsLocal entity) throws RemoteException {
        // Data is read before delete() so the notification carries the access rights as they were
        // stored.
        AccessRights ar = (AccessRights)entity.getData();
        entity.delete();
        this.jmsHelper.notifyDunesObjectDeleted(ar,true);
    }

}
