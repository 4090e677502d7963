/*
 * Declares the remote operations for loading, saving, deleting and changing the state of Task
 * objects. Every method throws RemoteException as well as DunesServerException, so callers must
 * handle transport failures as well as server errors. Each method carries a VSOMethodId equal to
 * its name. Read-only methods carry VSOAllowedLicense with no arguments, the modifying ones
 * restrict it to SERVER and PLAYER, and updateTaskState carries no VSOAllowedLicense. Collections
 * come back raw, so callers cast the elements themselves.
 */
package ch.dunes.model.task;

import ch.dunes.model.annotation.VSOAllowedLicense;
import ch.dunes.model.annotation.VSOMethodId;
import ch.dunes.model.annotation.VSOServerType;
import ch.dunes.model.workflow.Workflow;
import ch.dunes.util.DunesServerException;

import java.rmi.RemoteException;
import java.util.Collection;
import java.util.Date;

/**
 * The <b>ITaskFactory</b> interface is used to load and save tasks. All
 * methods the Client has to use to get Task Objects can be found here.
 *
 */
public interface ITaskFactory
{
    /**
     * Retrieves a Task-Object by ID
     */
    @VSOMethodId("getTaskForId")
	@VSOAllowedLicense
    public Task getTaskForId(String _strId) throws RemoteException, DunesServerException;

    /**
     * Inserts a new Task
     */
    @VSOMethodId("insertTask")
   	@VSOAllowedLicense({VSOServerType.SERVER, VSOServerType.PLAYER})
    public Task insertTask(Task _newTask) throws RemoteException, DunesServerException;
    
    /**
     * Update a Task
     */
    @VSOMethodId("updateTask")
   	@VSOAllowedLicense({VSOServerType.SERVER, VSOServerType.PLAYER})
    public void updateTask(Task updateTask) throws RemoteException, DunesServerException;

    /**
     * Change a task state
     */
    @VSOMethodId("updateTaskState")
    public void updateTaskState(Task task, int state, Date serverDate) throws RemoteException, DunesServerException;

    /**
     * Remove a Task
     */
    @VSOMethodId("deleteTask")
   	@VSOAllowedLicense({VSOServerType.SERVER, VSOServerType.PLAYER})
    public void deleteTask(Task deleteTask) throws RemoteException, DunesServerException;

    /**
     * Suspend a task
     */
    @VSOMethodId("suspendTask")
   	@VSOAllowedLicense({VSOServerType.SERVER, VSOServerType.PLAYER})
    void suspendTask (Task pOptTask) throws RemoteException, DunesServerException;

    /**
     * Resume a suspended task
     */
    @VSOMethodId("resumeTask")
   	@VSOAllowedLicense({VSOServerType.SERVER, VSOServerType.PLAYER})
    void resumeTask (Task pOptTask) throws RemoteException, DunesServerException;


    /**
     * Retrieves all Task's
     * 
     */
    @VSOMethodId("getAllTasks")
	@VSOAllowedLicense
    public Collection getAllTasks() throws RemoteException, DunesServerException;

    /**
     * Retrieves all Task's executions between fromDate and toDate
     */
    @VSOMethodId("getTasksFromDateToDate")
   	@VSOAllowedLicense
    public Collection getTasksFromDateToDate(Date fromDate, Date toDate) throws RemoteException, DunesServerException;

    /**
     * Looks tasks up by workflow; the raw Collection return type means the element type is not
     * checked at compile time.
     */
    @VSOMethodId("getTasks")
   	@VSOAllowedLicense
    Collection getTasks (Workflow pWorkflow) throws RemoteException, DunesServerException;


    /**
     * Task.getWorkflowTokens calls this through its factory and caches the result in a transient
     * field until invalidate() clears it.
     */
    @VSOMethodId("getWorkflowTokens")
	@VSOAllowedLicense
    public Collection getWorkflowTokens(Task pTask) throws RemoteException, DunesServerException;
    
    /**
     * Retrieve the number of childs directly under the task.
     */
    @VSOMethodId("getChildsCountForTask")
	@VSOAllowedLicense
    public long getChildsCountForTask(Task _optTask) throws RemoteException, DunesServerException;
}
