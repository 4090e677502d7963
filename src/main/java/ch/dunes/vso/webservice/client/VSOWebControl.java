/*
 * Declares the operations a client can call; VSOWebControlServiceLocator's proxy sends each call
 * as the operation of the same name in urn:vso-webcontrol, passing the arguments in declared order
 * as arg0, arg1 and so on.
 */
package ch.dunes.vso.webservice.client;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * Client view of the VSOWebControl web service (the server's WebServiceImpl), with the
 * operations its callers use; the arguments are in the order the server's operations take them.
 */
public interface VSOWebControl extends Remote {

	String echo(String msg) throws RemoteException;

	Workflow echoWorkflow(Workflow workflow) throws RemoteException;

	/**
	 * The proxy gives a void method xsd:anyType as its return type, so the call still has a
	 * declared result type.
	 */
	void sendCustomEvent(String eventType, String eventProps) throws RemoteException;

	Workflow[] getAllWorkflows(String username, String password) throws RemoteException;

	Workflow[] getWorkflowsWithName(String workflowName, String username, String password) throws RemoteException;

	Workflow getWorkflowForId(String workflowId, String username, String password) throws RemoteException;

	WorkflowToken getWorkflowTokenForId(String workflowTokenId, String username, String password) throws RemoteException;

	/**
	 * The proxy declares array arguments and results, here String[], as SOAP arrays instead of
	 * looking them up in the type mapping.
	 */
	String[] getWorkflowTokenStatus(String[] workflowTokenIds, String username, String password) throws RemoteException;

	void cancelWorkflow(String workflowTokenId, String username, String password) throws RemoteException;

	WorkflowToken executeWorkflow(String workflowId, String username, String password,
			WorkflowTokenAttribute[] attributes) throws RemoteException;

	WorkflowToken simpleExecuteWorkflow(String workflowId, String username, String password, String attributes)
			throws RemoteException;

	boolean hasRights(String workflowId, String username, String password, int rights) throws RemoteException;
}
