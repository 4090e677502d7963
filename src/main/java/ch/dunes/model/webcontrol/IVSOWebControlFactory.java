/*
 * Declares the remote calls a client makes on a web control center. Each call names its target
 * server by serverUri and may fail with DunesServerException or RemoteException. echo,
 * echoWorkflow and sendCustomEvent take no UserToken. Every workflow listing, lookup, run, cancel
 * and rights call takes one. Workflows travel as WorkflowData and runs as WorkflowTokenData.
 */
package ch.dunes.model.webcontrol;

import java.rmi.RemoteException;

import ch.dunes.util.DunesServerException;
import ch.dunes.util.UserToken;

/**
 * Remote access to the workflows of a server through its web control center, the server being
 * named by serverUri.
 */
public interface IVSOWebControlFactory {

	/**
	 * Returns a String for the given echo text, with no user token involved.
	 */
	public String echo(String serverUri, String echo) throws DunesServerException, RemoteException;

	public WorkflowData echoWorkflow(String serverUri, WorkflowData workflow) throws DunesServerException, RemoteException;

	public void sendCustomEvent(String serverUri, String eventName, String serializedProperties) throws DunesServerException, RemoteException;

	public WorkflowData[] getAllWorkflows(String serverUri, UserToken userToken) throws DunesServerException, RemoteException;

	public WorkflowData[] getWorkflowsWithName(String serverUri, UserToken userToken, String workflowName) throws DunesServerException, RemoteException;

	public WorkflowData getWorkflowForId(String serverUri, UserToken userToken, String workflowId) throws DunesServerException, RemoteException;

	public WorkflowTokenData getWorkflowTokenForId(String serverUri, UserToken userToken, String workflowTokenId) throws DunesServerException, RemoteException;

	/**
	 * Takes several run ids in one call and returns an array of status strings.
	 */
	public String[] getWorkflowTokenStatus(String serverUri, UserToken userToken, String[] workflowTokenIds) throws DunesServerException, RemoteException;

	public void cancelWorkflow(String serverUri, UserToken userToken, String workflowTokenId) throws DunesServerException, RemoteException;

	/**
	 * Passes the run's attributes as typed WorkflowTokenAttributeData objects.
	 * simpleExecuteWorkflow below takes them as one string instead.
	 */
	public WorkflowTokenData executeWorkflow(String serverUri, UserToken userToken, String workflowId, WorkflowTokenAttributeData[] attributes) throws DunesServerException, RemoteException;

	public WorkflowTokenData simpleExecuteWorkflow(String serverUri, UserToken userToken, String workflowId, String attributes) throws DunesServerException, RemoteException;

	/**
	 * rights is passed as a plain int.
	 */
	public boolean hasRights(String serverUri, String workflowId, UserToken userToken, int rights) throws DunesServerException, RemoteException;
}
