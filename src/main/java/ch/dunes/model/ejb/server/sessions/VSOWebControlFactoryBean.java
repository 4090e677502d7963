package ch.dunes.model.ejb.server.sessions;

import ch.dunes.ejb.util.AbstractSessionBean;
import ch.dunes.model.util.invokers.VSOWebControlCenterInvoker;
import ch.dunes.model.webcontrol.IVSOWebControlFactory;
import ch.dunes.model.webcontrol.WorkflowData;
import ch.dunes.model.webcontrol.WorkflowTokenAttributeData;
import ch.dunes.model.webcontrol.WorkflowTokenData;
import ch.dunes.util.DunesServerException;
import ch.dunes.util.UserToken;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBException;
import javax.ejb.SessionBean;

import org.jboss.logging.Logger;

/**
 * VSOWebControlFactoryBean is the factory for the VSOWebControlCenter.<br>
 * This one handles the all the interaction with the vso web control center.
 * 
 * @see ch.dunes.model.webcontrol.IVSOWebControlFactory
 */
public class VSOWebControlFactoryBean extends AbstractSessionBean implements SessionBean, IVSOWebControlFactory
{
	/**
	 * Session facade that forwards each call to a VSOWebControlCenterInvoker. Every call needs the
	 * invoker that initNonSerializable creates.
	 */
	private Logger log = null;
	
	/**
	 * Transient because it is not serializable. It is built on create and activation and dropped
	 * on passivation and removal.
	 */
	private transient VSOWebControlCenterInvoker webControlInvoker = null;

	public void ejbCreate() throws CreateException, RemoteException
	{
		try{
			log = Logger.getLogger( getClass().getName() );
			
			// If this fails, the error is only logged. webControlInvoker then stays null, and
			// every call below falls into its generic catch.
			initNonSerializable();
			
			log.debug("--VSOWebControlFactory initialized");
			
		}catch(Exception ex){
			log.error("Unable to create the VSOWebControlFactory session",ex);
		}
	}
	
	public void ejbPassivate() throws EJBException, RemoteException {
		try{
			super.ejbPassivate();
			log.debug("--VSOWebControlFactoryBean - ejbPassivate called");
			
			// Drops the invoker before passivation, so a passivated bean holds no invoker until
			// ejbActivate rebuilds it.
			closeSession();
		}catch(Exception ex){
			log.error("Unable to passivate the session bean",ex);
		}
	}

	public void ejbActivate() throws EJBException, RemoteException {
		try{
			super.ejbActivate();
			// Must run before any business call after activation, because passivation set the
			// invoker to null.
			initNonSerializable();
			
			log.debug("--VSOWebControlFactoryBean - ejbActivate called");
		}catch(Exception ex){
			log.error("Unable to activate the session bean",ex);
		}
	}

	public void ejbRemove() throws EJBException, RemoteException {
		try{
			super.ejbRemove();
			
			log.debug("--VSOWebControlFactoryBean - ejbRemove called");
			closeSession();
		}catch(Exception ex){
			log.error("Unable to remove the session bean",ex);
		}
	}

	/**
	 * echo is just a test method to check the connection with the VSO server.<br>
	 * The web control center should just echo the give value.
	 * 
	 * @param echo the string value to send.
	 * @return the echo string
	 */
	public String echo(String serverUri, String echo) throws DunesServerException, RemoteException
	{
		try{
			// Needs no user. Any failure is logged and turns into null, so null can mean either a
			// lost connection or a null echo.
			return webControlInvoker.echo(serverUri, echo);
		}catch(Exception ex){
			log.warn("Error while executing 'echo' method",ex);
			return null;
		}
	}
	
	/**
	 * echoWorkflow is just a test method to check the connection with the VSO server.<br>
	 * The web control center should just echo the give WorkflowData, so use this method to check ehether you can send data to the web control center.
	 * 
	 * @param workflow the WorkflowData to send
	 * @return the echo WorkflowData
	 */
	public WorkflowData echoWorkflow(String serverUri, WorkflowData workflow) throws DunesServerException, RemoteException
	{
		try{
			return webControlInvoker.echoWorkflow(serverUri, workflow);
		}catch(Exception ex){
			log.warn("Error while executing 'echoWorkflow' method",ex);
			return null;
		}
	}
	
	/**
	 * Send custom event to the VSO server.
	 */
	public void sendCustomEvent(String serverUri, String eventName, String serializedProperties) throws DunesServerException, RemoteException 
	{
		try{
			webControlInvoker.sendCustomEvent(serverUri, eventName, serializedProperties);
		}catch(Exception ex){
			// Failures are logged and passed on, so the caller knows the event was not delivered.
			log.warn("Error while executing 'sendCustomEvent' method",ex);
			throw new RemoteException("Error while executing 'sendCustomEvent' method", ex);
		}
	}
	
	/**
	 * Return all the workflow defined on this server.
	 * 
	 * @return and array of all the workflows.
	 * @throws DunesServerException if the user is not filled.
	 */
	public WorkflowData[] getAllWorkflows(String serverUri, UserToken userToken) throws DunesServerException, RemoteException
	{
		try{
			// Thrown inside the try so that the dedicated catch below passes it on unchanged
			// instead of turning it into a null result.
			if (userToken == null) throw new DunesServerException("No user");
			
			// The user name and password are forwarded on every call. No session with the remote
			// server is kept in this bean.
			return webControlInvoker.getAllWorkflows(serverUri, userToken.getUserName(), String.valueOf(userToken.getPassword()));
		}catch(DunesServerException ex) {
			// Only DunesServerException reaches the caller. Any other failure is logged and
			// returns null, so a null array does not mean the server has no workflows.
			throw ex;
		}catch(Exception ex){
			log.warn("Error while executing 'getAllWorkflows' method",ex);
			return null;
		}
	}
	
	/**
	 * Return all the workflows with the specified name
	 * 
	 * @param workflowName the name of the workflow
	 * @return an array of all the workflows with the specified name
	 * 
	 * @throws DunesServerException if the user is not filled.
	 */
	public WorkflowData[] getWorkflowsWithName(String serverUri, UserToken userToken, String workflowName) throws DunesServerException, RemoteException
	{
		try{
			if (userToken == null) throw new DunesServerException("No user");
			
			return webControlInvoker.getWorkflowsWithName(serverUri, workflowName, userToken.getUserName(), String.valueOf(userToken.getPassword()));
		}catch(DunesServerException ex) {
			throw ex;
		}catch(Exception ex){
			log.warn("Error while executing 'getWorkflowsWithName' method",ex);
			return null;
		}
	}
	
	/**
	 * Return the workflow with the specified id
	 * 
	 * @param workflowId
	 * @return the workflow with the specified id. If no workflow are found null is returned.
	 * 
	 * @throws DunesServerException if the user is not filled.
	 */
	public WorkflowData getWorkflowForId(String serverUri, UserToken userToken, String workflowId) throws DunesServerException, RemoteException
	{
		try{
			if (userToken == null) throw new DunesServerException("No user");
			
			return webControlInvoker.getWorkflowForId(serverUri, workflowId, userToken.getUserName(), String.valueOf(userToken.getPassword()));
		}catch(DunesServerException ex) {
			throw ex;
		}catch(Exception ex){
			log.warn("Error while executing 'getWorkflowForId' method",ex);
			return null;
		}
	}
	
	/**
	 * Return the workflow token with the specified id
	 * 
	 * @param workflowTokenId
	 * @return the workflow token with the specified id. If no workflow are found null is returned.
	 * 
	 * @throws DunesServerException if the user is not filled.
	 */
	public WorkflowTokenData getWorkflowTokenForId(String serverUri, UserToken userToken, String workflowTokenId) throws DunesServerException, RemoteException
	{
		try{
			if (userToken == null) throw new DunesServerException("No user");
			
			return webControlInvoker.getWorkflowTokenForId(serverUri, workflowTokenId, userToken.getUserName(), String.valueOf(userToken.getPassword()));
		}catch(DunesServerException ex) {
			throw ex;
		}catch(Exception ex){
			log.warn("Error while executing 'getWorkflowTokenForId' method",ex);
			return null;
		}
	}
	
	/**
	 * Returns an array of status for the specified workflow tokens.<br>
	 * The order of the status is the same as the order of the array.
	 * 
	 * @param workflowTokenID the ids of the worklow tokens to check
	 * @return an array of status for the specified workflow tokens.<br>
	 * 		   The order of the status is the same as the order of the array.
	 * 
	 * @throws DunesServerException if the user is not filled.
	 */
	public String[] getWorkflowTokenStatus(String serverUri, UserToken userToken, String[] workflowTokenID) throws DunesServerException, RemoteException
	{
		try{
			if (userToken == null) throw new DunesServerException("No user");
			
			// The result order follows the order of workflowTokenID, and any failure other than a
			// DunesServerException returns null instead of a partial array.
			return webControlInvoker.getWorkflowTokenStatus(serverUri, workflowTokenID, userToken.getUserName(), String.valueOf(userToken.getPassword()));
		}catch(DunesServerException ex) {
			throw ex;
		}catch(Exception ex){
			log.warn("Error while executing 'getWorkflowTokenStatus' method",ex);
			return null;
		}
	}
	
	/**
	 * Cancel the specified workflow token.
	 * 
	 * @param workflowTokenId the id of the worklow token to cancel
	 * 
	 * @throws DunesServerException if the user is not filled.
	 */
	public void cancelWorkflow(String serverUri, UserToken userToken, String workflowTokenId) throws DunesServerException, RemoteException
	{
		try{
			if (userToken == null) throw new DunesServerException("No user");
			
			webControlInvoker.cancelWorkflow(serverUri, workflowTokenId, userToken.getUserName(), String.valueOf(userToken.getPassword()));
		}catch(DunesServerException ex) {
			throw ex;
		}catch(Exception ex){
			// A failed cancel is logged and passed on, so returning normally means the cancel call
			// succeeded.
			log.warn("Error while executing 'cancelWorkflow' method",ex);
			throw new RemoteException("Error while executing 'cancelWorkflow' method", ex);
		}
	}
	
	/**
	 * Exectue the specified workflow
	 * 
	 * @param workflowId the id of the worklow to execute
	 * 
	 * @return the created workflow token
	 * 
	 * @throws DunesServerException if the user is not filled.
	 */
	public WorkflowTokenData executeWorkflow(String serverUri, UserToken userToken, String workflowId, WorkflowTokenAttributeData[] attributes) throws DunesServerException, RemoteException 
	{
		try{
			if (userToken == null) throw new DunesServerException("No user");
			
			return webControlInvoker.executeWorkflow(serverUri, workflowId, userToken.getUserName(), String.valueOf(userToken.getPassword()), attributes);
		}catch(DunesServerException ex) {
			throw ex;
		}catch(Exception ex){
			// A null return may mean the workflow did not start, or that it started but the reply
			// was lost.
			log.warn("Error while executing 'executeWorkflow' method",ex);
			return null;
		}
	}
	
	/**
	 * Execute the specified workflow.
	 * 
	 * @param workflowId
	 * @param attributes
	 * 
	 * @throws DunesServerException
	 * @throws RemoteException
	 */
	public WorkflowTokenData simpleExecuteWorkflow(String serverUri, UserToken userToken, String workflowId, String attributes) throws DunesServerException, RemoteException 
	{
		try{
			if (userToken == null) throw new DunesServerException("No user");
			
			return webControlInvoker.simpleExecuteWorkflow(serverUri, workflowId, userToken.getUserName(), 
																								String.valueOf(userToken.getPassword()), attributes);
		}catch(DunesServerException ex) {
			throw ex;
		}catch(Exception ex){
			log.warn("Error while executing 'simpleExecuteWorkflow' method",ex);
			return null;
		}
	}
	
	/**
	 * Return true if the user has the specified rights on the workflow with the the specified id.
	 * 
	 * @param serverUri  
	 * @param workflowId
	 * @param userToken user and password
	 * @param rights the rights to check
	 * @return true if the user has the rights. False otherwise.
	 * 
	 * @throws DunesServerException if the user is not filled.
	 */
	public boolean hasRights(String serverUri, String workflowId, UserToken userToken, int rights) throws DunesServerException, RemoteException 
	{
		try{
			if (userToken == null) throw new DunesServerException("No user");
			
			return webControlInvoker.hasRights(serverUri, workflowId, userToken.getUserName(), String.valueOf(userToken.getPassword()), rights);
		}catch(DunesServerException ex) {
			throw ex;
		}catch(Exception ex){
			log.warn("Error while executing 'hasRights' method",ex);
			// An error and a refusal both give false, so false is also what the caller sees when
			// the remote call fails.
			return false;
		}
	}
	
	
	/***************************************************************
	 * Non-serializable objects handling
	 ***************************************************************/
	
	private void initNonSerializable() throws Exception {
		// A new invoker is created each time, so no invoker is carried over across passivation.
		webControlInvoker = new VSOWebControlCenterInvoker();
	}

	private void closeSession() throws Exception {
		webControlInvoker = null;
	}
}
