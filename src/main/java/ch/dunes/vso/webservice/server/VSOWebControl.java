package ch.dunes.vso.webservice.server;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * VSOWebControl - Webservice definition interface
 */

public interface VSOWebControl extends Remote {
	/**
	 * Queries the server for objects.
	 * @param username user name
	 * @param password password
	 * @param querytyp type of query (Workflow, Task, Action, ScheduledItems)
	 * @param query query string (e.g. sql query), but can be a simple string
	 * @return QueryResult of found objects
	 */
	public QueryResult find(String username,String password,String querytyp,String query) throws java.rmi.RemoteException;


	/**
	 * Echos the message to the client. Used to test connectivity
	 * @param msg message
	 * @return echoed message
	 */
	public String echo(String msg) throws java.rmi.RemoteException;


	/**
	 * Echos the workflow to the client. Used to test connectivity
	 * @param workflow workflow
	 * @return echoed workflow
	 */
	public Workflow echoWorkflow(Workflow workflow) throws java.rmi.RemoteException;


	/**
	 * sends a custom event to orchestrator. This event will be used to trigger a "CustomEvent"
	 * in the system. The "CustomEvent" subcode will be the "eventType"
	 * usage: send("MyCustomEvent","name=value\nname1=value1")
	 *
	 * @param eventType - eventtype
	 * @param eventProps - eventproperties
	 */
	public void sendCustomEvent(String eventType, String eventProps) throws java.rmi.RemoteException;


	/**
	 * retrieves a basic workflow item
	 * @param userName
	 * @param password
	 * @param id workflow id
	 * @return Workflow for the id
	 */
	public Workflow getWorkflowForId(String userName,String password,String id) throws java.rmi.RemoteException;

	/**
	 * retrieves all basic workflow items
	 * @param userName
	 * @param password
	 * @return Workflow[] of all workflows
	 */
	public Workflow[] getAllWorkflows(String userName, String password) throws java.rmi.RemoteException;


	/**
	 * retrieves all workflows for given name (* = wildcard)
	 * @param userName
	 * @param password
	 * @param name
	 * @return Workflow[] found
	 */
	 public Workflow[] getWorkflowsWithName(String userName,String password, String name) throws java.rmi.RemoteException;

	/**
	 * Executes the workflow
	 * @param workflowId, id of the workflow to execute
	 * @param initialAttributes attributes used to initialize workflow
	 * @return WorkflowToken that has been created
	 */
	public WorkflowToken executeWorkflow(String userName,String password, String workflowId, WorkflowTokenAttribute[] initialAttributes) throws java.rmi.RemoteException;

	/**
	 * Executes the workflow
	 * @param id, id of the workflow to execute
	 * @param input input
	 * @return WorkflowToken
	 */
	public WorkflowToken simpleExecuteWorkflow(String userName,String password, String id, String input) throws java.rmi.RemoteException;

	/**
	 * cancels a workflow.
	 * @param workflowName
	 */
	public void cancelWorkflow(String userName, String password,String workflowName) throws java.rmi.RemoteException;

	/**
	 * retrieves the workflowResult
	 * @param userName
	 * @param password
	 * @param id
	 * @return all WorkflowTokenAttribute
	 */
	public WorkflowTokenAttribute[] getWorkflowTokenResult(String userName, String password, String id) throws java.rmi.RemoteException;

	/**
	 * retrieves the workflow token by using a token id.
	 * @param userName
	 * @param password
	 * @param id
	 * @return WorkflowToken
	 */
	 public WorkflowToken getWorkflowTokenForId(String userName, String password, String id) throws java.rmi.RemoteException;

	 /**
	  * retrieve the status of workflow tokens
	  * @param id
	  * @param userName
	  * @param password
	  * @return status of each token
	  */
	public String[] getWorkflowTokenStatus(String[] id,String userName, String password) throws java.rmi.RemoteException;

	/**
	 * Answers a workflow input
	 * @param id
	 * @param input
	 * @param userName
	 * @param password
	 */
	public void answerWorkflowInput(String id, WorkflowTokenAttribute[] input, String userName, String password) throws java.rmi.RemoteException;

	/**
	* defines if a user has a process right on a object
	* @param username , user to test
	* @param password , password
	* @param targetType , workflow, task ...
	* @param processRight , the process right
	* @return true if enabled, false if disabled
	*/
	public boolean hasRights(String username, String password, String targetType, int processRight) throws java.rmi.RemoteException;

	/**
	 * get all plugins installed in the Orchestrator engine
	 * @return Array of ModuleInfo with information of all plugins installed
	 * @throws java.rmi.RemoteException
	 */
	public ModuleInfo[] getAllPlugin(String username, String password) throws java.rmi.RemoteException;

	/**
	 * get all plugins installed in the Orchestrator engine
	 * @return Array of ModuleInfo with information of all plugins installed
	 * @throws java.rmi.RemoteException
	 */
	public ModuleInfo[] getAllPlugins(String username, String password) throws java.rmi.RemoteException;


	/**
	 * 
	 * @param username
	 * @param password
	 * @param objectType
	 * @param objectId
	 * @return FinderResult with the description of the object
	 * @throws java.rmi.RemoteException
	 */
	public FinderResult findForId(String username, String password, String objectType, String objectId) throws java.rmi.RemoteException;

	/**
	 * Find all objects of a specific relation
	 * @param username
	 * @param password
	 * @param objectId
	 * @param relationName
	 * @param direction
	 * @return FinderResult[] of the related objects
	 * @throws java.rmi.RemoteException
	 */
	public FinderResult[] findRelation(String username, String password, String objectId, String relationName, String direction) throws java.rmi.RemoteException;
	
	/**
	 * 
	 * @param username
	 * @param password
	 * @param objectType
	 * @param objectId
	 * @param direction
	 * @return children indicator
	 * @throws java.rmi.RemoteException
	 */
	public int hasChildrenInRelation(String username, String password, String objectType, String objectId, String direction) throws java.rmi.RemoteException;
}
