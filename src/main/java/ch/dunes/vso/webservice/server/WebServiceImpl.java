package ch.dunes.vso.webservice.server;

import ch.dunes.login.ldap.LdapGroup;
import ch.dunes.model.IParameter;
import ch.dunes.model.IVSOFactory;
import ch.dunes.model.ar.AccessRightsHelper;
import ch.dunes.model.connection.SharedFactoryFinderHelper;
import ch.dunes.model.connection.SharedVSOFactoryClient;
import ch.dunes.model.dunes.ScriptModuleParameter;
import ch.dunes.model.sdk.SDKFinderException;
import ch.dunes.model.sdk.SDKNoSuchTypeException;
import ch.dunes.model.type.ConvertorContext;
import ch.dunes.model.type.ConvertorException;
import ch.dunes.model.type.SecureStringConvertor;
import ch.dunes.model.type.TypeConverter;
import ch.dunes.model.type.UnsupportedTypeException;
import ch.dunes.model.workflow.WorkflowInput;
import ch.dunes.query.DunesQueryResult;
import ch.dunes.util.DunesServerException;
import ch.dunes.util.RecurrencePattern;
import ch.dunes.util.TimeHelper;
import ch.dunes.util.UserToken;
import ch.dunes.vso.webservice.InvokerHelper;

import java.io.ByteArrayInputStream;
import java.io.Serializable;
import java.rmi.RemoteException;
import java.util.Calendar;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;

import org.jboss.logging.Logger;

public class WebServiceImpl implements VSOWebControl, Serializable {

	protected static Logger	log	= Logger.getLogger("WebService");

	private static final String ENFORCE_CHECK_TYPE_KEY = "com.vmware.webservice.execute.enforce-check-type";

	private static final String ENFORCE_CHECK_TYPE_DEF = "true";

	// *********************************************************************************************************
	// Test methods
	// *********************************************************************************************************

	public String echo(String echo) throws RemoteException {
		return echo;
	}

	public Workflow echoWorkflow(Workflow workflow) throws RemoteException {
		return workflow;
	}


	// Custom event endpoint ----------------------------------------------------------------

	public void sendCustomEvent(String eventName, String serializedProperties) throws RemoteException {
		try {
			if (null == eventName || eventName.length() == 0) {
				throw new RemoteException("Event name is invalid. Must specify a valid not empty string");
			}
			if (null == serializedProperties) {
				serializedProperties = "";
			} else if (serializedProperties.length() > 0) {
				if (serializedProperties.indexOf("=") <= 0) {
					throw new RemoteException("'=' sign cannot be the first character");
				}
			}

			// Properties.load needs an input stream, so wrap the serialized properties in a byte array stream
			ByteArrayInputStream inputStream = new ByteArrayInputStream(serializedProperties.getBytes());
			java.util.Properties properties = new java.util.Properties();
			properties.load(inputStream);

			InvokerHelper.sendCustomEvent(eventName, properties);
		} catch (RemoteException e) {
			throw e;
		} catch (Exception e) {
			log.error("sendCustomEvent: " + e.getMessage());
			log.debug("sendCustomEvent: " + e.getMessage(), e);
			throw new RemoteException("sendCustomEvent()", e);
		}
	}

	// *********************************************************************************************************
	// Utils methods
	// *********************************************************************************************************

	public Workflow[] getAllWorkflows(String username, String password) throws RemoteException {
		SharedVSOFactoryClient sharedFactory = null;
		try {
			// Retrieve the remote factory & return a client version
			sharedFactory = retrieveSharedVSOFactory(username, password);
			sharedFactory.retain();

			Collection<ch.dunes.model.workflow.Workflow> modelWorkflows = sharedFactory.findAll("Workflow");
			Workflow[] webWorkflows = new Workflow[0];
			if (modelWorkflows != null) {
				Vector wfs = new Vector();
				for (Iterator<ch.dunes.model.workflow.Workflow> iter = modelWorkflows.iterator();
						iter.hasNext();
						) {
					ch.dunes.model.workflow.Workflow modelWorkflow = iter.next();
					Workflow webWf = wsWorkflowFromModelWorkflow(modelWorkflow);
					wfs.add(webWf);
				}
				if (wfs.size() > 0) {
					webWorkflows = new Workflow[wfs.size()];
					int ii = 0;
					for (Iterator<Workflow> iter = wfs.iterator();
							iter.hasNext();
							) {
						webWorkflows[ii++] = iter.next();
					}
				}
			}
			return webWorkflows;
		} catch (DunesServerException ex) {
			throw new RemoteException("getAllWorkflows()", ex);
		} catch (Exception e) {
			log.error("getAllWorkflows: " + e.getMessage());
			log.debug("getAllWorkflows: " + e.getMessage(), e);
		} finally {
			if (sharedFactory != null && sharedFactory.isConnected()) {
				sharedFactory.release();
			}
		}
		return null;
	}




	/**
	 * Return all plugin modules available within the current orchestrator
	 * @param username the username for authentication
	 * @param password the password for authentication
	 * 
	 * @return a list of plugin modules available within the current orchestrator
	 */
	@Deprecated
	public ModuleInfo[] getAllPlugin(String username, String password) throws RemoteException {
		return getAllPlugins(username, password);
	}

	/**
	 * Return all plugin modules available within the current orchestrator
	 * @param username the username for authentication
	 * @param password the password for authentication
	 * 
	 * @return a list of plugin modules available within the current orchestrator
	 */
	public ModuleInfo[] getAllPlugins(String username, String password) throws RemoteException {
		SharedVSOFactoryClient sharedFactory = null;
		try {
			// Retrieve the remote factory & return a client version
			sharedFactory = retrieveSharedVSOFactory(username, password);
			sharedFactory.retain();

			ch.dunes.model.sdk.ModuleInfo[] modules = sharedFactory.getAllModuleInfo();
			ModuleInfo[] result = new ModuleInfo[modules.length];
			for (int i = 0; i < modules.length; i++) {
				result[i] = new ModuleInfo(
						modules[i].getModuleName(),
						modules[i].getModuleVersion(),
						modules[i].getModuleDescription(),
						modules[i].getModuleDisplayName()
				);
			}
			return result;
		} catch (DunesServerException ex) {
			throw new RemoteException("getAllPlugin()", ex);
		} catch (Exception e) {
			log.error("getAllPlugin: " + e.getMessage());
			log.debug("getAllPlugin: " + e.getMessage(), e);
		} finally {
			if (sharedFactory != null && sharedFactory.isConnected()) {
				sharedFactory.release();
			}
		}
		return null;
	}

	/**
	 * Return all workflows for name. A name containing '*' matches, case-insensitively,
	 * every workflow whose name contains the given name without the '*' characters.
	 */
	public Workflow[] getWorkflowsWithName(String workflowName, String username, String password) throws RemoteException {
		SharedVSOFactoryClient sharedFactory = null;
		try {
			sharedFactory = retrieveSharedVSOFactory(username, password);
			sharedFactory.retain();
			// Find all workflows
			Collection<ch.dunes.model.workflow.Workflow> modelWorkflows = sharedFactory.findAll("Workflow");
			Vector<Workflow> workflows = new Vector<Workflow>();
			if (modelWorkflows != null) {
				for (Iterator<ch.dunes.model.workflow.Workflow> iter = modelWorkflows.iterator(); iter.hasNext();) {
					ch.dunes.model.workflow.Workflow modelWorkflow = iter.next();
					// Search the workflow which has this name
					if (workflowName.contains("*")) {
						if (modelWorkflow.getName().toLowerCase().contains(
								workflowName.replace("*", "").toLowerCase())) {
							workflows.add(wsWorkflowFromModelWorkflow(modelWorkflow));
						}
					} else {
						if (modelWorkflow.getName().equals(workflowName)) {
							workflows.add(wsWorkflowFromModelWorkflow(modelWorkflow));
						}
					}
				}
			}
			// Then return it. If there is no workflow, the empty array will be return
			return workflows.toArray(new Workflow[workflows.size()]);
		} catch (DunesServerException ex) {
			throw new RemoteException("getWorkflowsWithName()", ex);
		} catch (Exception e) {
			log.error("getWorkflowsWithName: " + e.getMessage());
			log.debug("getWorkflowsWithName: " + e.getMessage(), e);
		} finally {
			if (sharedFactory != null && sharedFactory.isConnected()) {
				sharedFactory.release();
			}
		}
		return null;
	}

	public Workflow getWorkflowForId(String workflowId, String username, String password) throws RemoteException {
		SharedVSOFactoryClient sharedFactory = null;
		try {
			// Retrieve the remote factory & return a client version
			sharedFactory = retrieveSharedVSOFactory(username, password);
			sharedFactory.retain();
			// Get the server-side wf
			ch.dunes.model.workflow.Workflow modelWorkflow = sharedFactory.getWorkflowForId(workflowId);
			// Convert if necessary
			if (modelWorkflow == null) {
				return null;
			}
			return wsWorkflowFromModelWorkflow(modelWorkflow);
		} catch (DunesServerException ex) {
			throw new RemoteException("getWorkflowForId()", ex);
		} catch (Exception e) {
			log.error("getWorkflowForId: " + e.getMessage());
			log.debug("getWorkflowForId: " + e.getMessage(), e);
		} finally {
			if (sharedFactory != null && sharedFactory.isConnected()) {
				sharedFactory.release();
			}
		}
		return null;
	}


	public WorkflowToken getWorkflowTokenForId(String workflowTokenId, String username, String password)
		throws RemoteException {
			SharedVSOFactoryClient sharedFactory = null;
			try {
				// Retrieve the remote factory & return a client version
				sharedFactory = retrieveSharedVSOFactory(username, password);
				sharedFactory.retain();
				// Get the server-side wf
				ch.dunes.model.workflow.WorkflowToken modelWorkflowToken = sharedFactory.getWorkflowTokenForId(workflowTokenId);
				// Convert if necessary
				if (modelWorkflowToken == null) {
					return null;
				}
				return wsWorkflowTokenFromModelWorkflowToken(modelWorkflowToken);
			} catch (DunesServerException ex) {
				throw new RemoteException("getWorkflowTokenForId()", ex);
			} catch (Exception e) {
				log.error("getWorkflowTokenForId: " + e.getMessage());
				log.debug("getWorkflowTokenForId: " + e.getMessage(), e);
			} finally {
				if (sharedFactory != null && sharedFactory.isConnected()) {
					sharedFactory.release();
				}
			}
			return null;
		}

	public String[] getWorkflowTokenStatus(String [] workflowTokenID, String username, String password) throws RemoteException {
		SharedVSOFactoryClient sharedFactory = null;
		try {
			// Retrieve the remote factory & return a client version
			sharedFactory = retrieveSharedVSOFactory(username, password);
			sharedFactory.retain();

			String [] tokensStatus = new String[workflowTokenID.length];
			for (int i = 0; i < workflowTokenID.length; i++) {
				ch.dunes.model.workflow.WorkflowToken modelWorkflowToken = sharedFactory.getWorkflowTokenForId(workflowTokenID[i]);
				if (modelWorkflowToken != null) {
					tokensStatus[i] = new String(modelWorkflowToken.getGlobalState());
				}
			}
			return tokensStatus;
		} catch (DunesServerException ex) {
			throw new RemoteException("getWorkflowTokenStatus()", ex);
		} catch (Exception e) {
			log.error("getWorkflowTokenStatus: " + e.getMessage());
			log.debug("getWorkflowTokenStatus: " + e.getMessage(), e);
		} finally {
			if (sharedFactory != null && sharedFactory.isConnected()) {
				sharedFactory.release();
			}
		}
		return null;
	}

	public void answerWorkflowInput(String wfTokenId, 
			WorkflowTokenAttribute[] attributes,
			String username, String password) throws RemoteException {
		SharedVSOFactoryClient sharedFactory = null;
		try {
			// Retrieve the remote factory & return a client version
			sharedFactory = retrieveSharedVSOFactory(username, password);
			sharedFactory.retain();

			WorkflowInput modelWfInput = sharedFactory.getWorkflowInputForWorkflowTokenId(wfTokenId);

			if (modelWfInput == null) {
				throw new DunesServerException("Unable to find workflow input");
			}

			// check the rights
			LdapGroup group = (LdapGroup) modelWfInput.getLdapElement();
			if ( (group != null)
					&& !sharedFactory.getVSOUser().hasAdminRights()
					&& !sharedFactory.getVSOUser().getLdapUser().isMemberOfGroup(group)) {
				throw new DunesServerException("User '" + username + "' doesn't have rights to answer the user interaction");
			}

			// copy the parameters
			Vector	modelAttributes = new Vector();
			if (attributes != null) {
				for (int i = 0; i < attributes.length; i++) {
					// Try to find the corresponding indexed attribute
					WorkflowTokenAttribute	attribute = attributes[i];
					if (attribute != null) {
						ch.dunes.model.workflow.WorkflowTokenAttribute modelAttribute = getWorkflowAnswerAttribute(modelWfInput, attribute);
						if (modelAttribute.getType().equals("SecureString")) {
							if (attribute.getValue() != null && !attribute.getValue().equals("__NULL__")) {
								StringBuffer sb = new StringBuffer();
								new SecureStringConvertor().toString(sb, attribute.getValue(), null);
								modelAttribute.setValue(sb.toString());
							} else {
								modelAttribute.setValue("");
							}
						} else {
							modelAttribute.setValue(attribute.getValue());
						}
						modelAttributes.add(modelAttribute);
					}
				}
			}
			sharedFactory.answerWorkflowInput(modelWfInput.getId(), modelAttributes);
		} catch (DunesServerException ex) {
			throw new RemoteException("answerWorkflowInput()", ex);
		} catch (Exception e) {
			log.error("answerWorkflowInput: " + e.getMessage());
			log.debug("answerWorkflowInput: " + e.getMessage(), e);
			throw new RemoteException("answerWorkflowInput()", e);
		} finally {
			if (sharedFactory != null && sharedFactory.isConnected()) {
				sharedFactory.release();
			}
		}
	}

	public void cancelWorkflow(String workflowTokenId, String username, String password)
		throws RemoteException {
			SharedVSOFactoryClient sharedFactory = null;
			try {
				// Retrieve the remote factory & return a client version
				sharedFactory = retrieveSharedVSOFactory(username, password);
				sharedFactory.retain();

				// Get the server-side wf
				ch.dunes.model.workflow.WorkflowToken modelWorkflowToken = sharedFactory.getWorkflowTokenForId(workflowTokenId);

				if (modelWorkflowToken == null) {
					throw new DunesServerException("Can't find WorkflowToken");
				}

				sharedFactory.cancelWorkflow(modelWorkflowToken, new UserToken(username, password));
			} catch (DunesServerException ex) {
				throw new RemoteException("cancelWorkflow()", ex);
			} catch (Exception e) {
				log.error("cancelWorkflow: " + e.getMessage());
				log.debug("cancelWorkflow: " + e.getMessage(), e);
				throw new RemoteException("cancelWorkflow()", e);
			} finally {
				if (sharedFactory != null && sharedFactory.isConnected()) {
					sharedFactory.release();
				}
			}
		}

	public WorkflowToken executeWorkflow(String workflowId,
			String username, String password,
			WorkflowTokenAttribute[] attributes) throws RemoteException {
		SharedVSOFactoryClient sharedFactory = null;
		try {
			// Retrieve the remote factory & return a client version
			sharedFactory = retrieveSharedVSOFactory(username, password);
			sharedFactory.retain();

			// check the execution rights
			if (!_hasRights(sharedFactory, workflowId, username, 'x')) {
				throw new DunesServerException("User '" + username + "' doesn't have execution rights");
			}
			// Get the server-side wf
			ch.dunes.model.workflow.Workflow modelWorkflow = sharedFactory.getWorkflowForId(workflowId);
			// copy the parameters
			Vector	modelAttributes = new Vector();
			if (attributes != null) {
				for (int i = 0; i < attributes.length; i++) {
					// Try to find the corresponding indexed attribute
					WorkflowTokenAttribute	attribute = attributes[i];
					if (attribute != null) {
						ch.dunes.model.workflow.WorkflowTokenAttribute modelAttribute;
						modelAttribute = getWorkflowAttribute(modelWorkflow, attribute);
						if (modelAttribute.getType().equals("SecureString")) {
							if (attribute.getValue() != null && !attribute.getValue().equals("__NULL__")) {
								StringBuffer sb = new StringBuffer();
								new SecureStringConvertor().toString(sb, attribute.getValue(), null);
								modelAttribute.setValue(sb.toString());
							} else {
								modelAttribute.setValue("");
							}
						} else {
							modelAttribute.setValue(attribute.getValue());
						}
						modelAttributes.add(modelAttribute);
					}
				}
			}
			// Execute the workflow
			ch.dunes.model.workflow.WorkflowToken	modelWorkflowToken =
				sharedFactory.executeWorkflow(modelWorkflow, modelAttributes,
						new UserToken(username, password));
			// Check
			if (modelWorkflowToken == null) {
				throw new DunesServerException("Unable to start Workflow. Please check mandatory parameters");
			}
			return wsWorkflowTokenFromModelWorkflowToken(modelWorkflowToken);
		} catch (DunesServerException ex) {
			throw new RemoteException("executeWorkflow()", ex);
		} catch (Exception e) {
			log.error("executeWorkflow: " + e.getMessage());
			log.debug("executeWorkflow: " + e.getMessage(), e);
			throw new RemoteException("executeWorkflow()", e);
		} finally {
			if (sharedFactory != null && sharedFactory.isConnected()) {
				sharedFactory.release();
			}

		}
	}


	public WorkflowToken simpleExecuteWorkflow(String workflowId,
			String username, String password,
		String attributes) throws RemoteException {

		// analyze the attributes array
		StringTokenizer stringTokenizer = new StringTokenizer(attributes, ",");
		int nbAttributes = stringTokenizer.countTokens() / 3;
		// transform to WSTokenAttribute
		WorkflowTokenAttribute[] workflowTokenAttributes = new WorkflowTokenAttribute[nbAttributes];
		for (int i = 0; i < nbAttributes; i++) {
			workflowTokenAttributes[i] = new WorkflowTokenAttribute();
			workflowTokenAttributes[i].setName(stringTokenizer.nextToken());
			workflowTokenAttributes[i].setType(stringTokenizer.nextToken());
			workflowTokenAttributes[i].setValue(stringTokenizer.nextToken());
		}
		return executeWorkflow(workflowId, username, password, workflowTokenAttributes);
	}


	public WorkflowTokenAttribute[] getWorkflowTokenResult(String workflowTokenId, 
			String username, String password) throws RemoteException {
		SharedVSOFactoryClient sharedFactory = null;
		try {
			// Retrieve the remote factory
			sharedFactory = retrieveSharedVSOFactory(username, password);
			sharedFactory.retain();
			// Get the workflow token
			ch.dunes.model.workflow.WorkflowToken modelWorkflowToken = sharedFactory.getWorkflowTokenForId(workflowTokenId);
			// Check
			if (modelWorkflowToken == null) {
				return null;
			}
			List<WorkflowTokenAttribute> outputAttributes = getOutputParameters(modelWorkflowToken, sharedFactory);
			return outputAttributes.toArray(new WorkflowTokenAttribute[outputAttributes.size()]);
		} catch (DunesServerException ex) {
			throw new RemoteException("getWorkflowTokenResult()", ex);
		} catch (Exception e) {
			log.error("getWorkflowTokenResult: " + e.getMessage());
			log.debug("getWorkflowTokenResult: " + e.getMessage(), e);
		} finally {
			if (sharedFactory != null && sharedFactory.isConnected()) {
				sharedFactory.release();
			}
		}
		return null;
	}


	public boolean hasRights(String workflowId, String username, String password, int rights) throws RemoteException {
		SharedVSOFactoryClient sharedFactory = null;
		try {
			// Retrieve the remote factory & return a client version
			sharedFactory = retrieveSharedVSOFactory(username, password);
			sharedFactory.retain();
			return _hasRights(sharedFactory, workflowId, username, rights);

		} catch (DunesServerException ex) {
			throw new RemoteException("hasRights()", ex);
		} catch (Exception e) {
			log.error("hasRights: " + e.getMessage());
			log.debug("hasRights: " + e.getMessage(), e);
		} finally {
			if (sharedFactory != null && sharedFactory.isConnected()) {
				sharedFactory.release();
			}
		}
		return false;
	}

	private boolean _hasRights(SharedVSOFactoryClient sharedFactory, String workflowId, String username, int rights)
	throws DunesServerException, RemoteException {
		if (sharedFactory == null) {
			throw new DunesServerException("Not connected");
		}
		// check given parameters
		if (workflowId == null || workflowId.length() == 0) {
			throw new DunesServerException("Unable to find workflow");
		}
		// valid codes: read, execute, inspect, content, admin
		if (((char) rights != 'r') &&
				((char) rights != 'x') &&
				((char) rights != 'i') &&
				((char) rights != 'c') &&
				((char) rights != 'a')) {
			throw new DunesServerException("Invalid rights code");
		}
		// retrieve the given workflow
		ch.dunes.model.workflow.Workflow	modelWorkflow =
		sharedFactory.getWorkflowForId(workflowId);
		if (modelWorkflow == null) {
			throw new DunesServerException("Unable to find workflow");
		}
		boolean retValue = AccessRightsHelper.hasRights(modelWorkflow, (char) rights);
		log.debug("Right '" + (char) rights + "' for " + username + " on '" + workflowId + "' : " + Boolean.toString(retValue));
		return retValue;
	}



	/**
	 *
	 * <p/>
	 * 
	 * @param type        the type of object to find
	 * @param query       the simple query syntax for querying. Examples
	 *                    of queries: "propertyName OPERATOR searchedValue [AND
	 *                    propertyName2 ...]" operators are >, <, >=, <=, ~, !=, =;
	 *                    "~" means contains; AND is the only logical operator;
	 *                    spaces between operators are important; Examples of valid
	 *                    queries: [name = VM1] [name = VM1 AND id > 12 AND
	 *                    datastoreUrl ~ 10.0]
	 * @return QueryResult a container with the total count + a list of
	 *         FinderResult
	 * @throws RemoteException
	 */
	public QueryResult find(String type, String query, String username, String password) throws RemoteException {
		SharedVSOFactoryClient sharedFactory = null;
		try {
			// Retrieve the remote factory
			sharedFactory = retrieveSharedVSOFactory(username, password);
			sharedFactory.retain();
			// Call the server-side method
			DunesQueryResult srvObj = sharedFactory.find(type, query, ConvertorContext.REMOTE_CONTEXT);
			// Convert if necessary
			return convertToWeb(srvObj);
		} catch (DunesServerException ex) {
			throw new RemoteException("find()", ex);
		} catch (SDKNoSuchTypeException ex) {
			throw new RemoteException("Unable to find type: " + ex.getMessage());
		} catch (Exception ex) {
			log.warn("find(" + type + ", " + query + "): " + ex.getMessage());
			log.debug("find(" + type + ", " + query + ")", ex);
			throw new RemoteException(ex.getMessage());
		} finally {
			if (sharedFactory != null && sharedFactory.isConnected()) {
				sharedFactory.release();
			}
		}
	}

	public FinderResult findForId(String type, String id, String username, String password) throws RemoteException {
		SharedVSOFactoryClient sharedFactory = null;
		try {
			// Retrieve the remote factory & return a client version
			sharedFactory = retrieveSharedVSOFactory(username, password);
			sharedFactory.retain();
			ch.dunes.model.sdk.FinderResult srvObj =
				(ch.dunes.model.sdk.FinderResult) sharedFactory.findForId(type, id, ConvertorContext.REMOTE_CONTEXT);
			// convert if necessary
			return convertToWeb(srvObj);
		} catch (DunesServerException ex) {
			throw new RemoteException("findForId()", ex);
		}
		catch(Exception ex) {
			log.error("findForId: " + ex.getMessage());
			log.debug("findForId: " + ex.getMessage(), ex);
		} finally {
			if (sharedFactory != null && sharedFactory.isConnected()) {
				sharedFactory.release();
			}
		}
		return null;
	}


	/**
	 * Find all objects linked to the VSO object from the parent type identified by
	 * the parentType and parentId parameters.
	 *
	 * @param parentType The parent type
	 * @param parentId   The parent UUId
	 * @param relation   The relation to take in account. May not be null.
	 * @return FinderResult[]
	 * @throws RemoteException
	 */
	public FinderResult[] findRelation(String parentType, String parentId, String relation,
			String username, String password)
	throws RemoteException{
		SharedVSOFactoryClient sharedFactory = null;
		try {
			// Retrieve the remote factory
			sharedFactory = retrieveSharedVSOFactory(username, password);
			sharedFactory.retain();
			List<ch.dunes.model.sdk.FinderResult>
			srvObjs = 
				sharedFactory.findRelation(parentType, parentId, relation, ConvertorContext.REMOTE_CONTEXT);
			return convertToWeb(srvObjs);
		} catch (DunesServerException ex) {
			throw new RemoteException("findRelation()", ex);
		} catch(SDKFinderException ex) {
			log.error("findRelation: " + ex.getMessage());
			log.debug("findRelation: " + ex.getMessage(), ex);
			throw new RemoteException("findRelation()", ex);
		}
		catch(Exception ex) {
			log.error("findRelation: " + ex.getMessage());
			log.debug("findRelation: " + ex.getMessage(), ex);
		} finally {
			if (sharedFactory != null && sharedFactory.isConnected()) {
				sharedFactory.release();
			}
		}
		return null;
	}

	/**
	 * Check for objects linked to the VSO object from the parent type identified by
	 * the parentType and parentId parameters.
	 * 
	 * @param parentType The parent type
	 * @param parentId   The parent UUId
	 * @param relation   The relation to take in account. May not be null.
	 * @return the value given by the factory for the relation, 0 on error
	 * @throws RemoteException
	 */
	public int hasChildrenInRelation(String parentType, String parentId, String relation,
			String username, String password)
	throws RemoteException {
		SharedVSOFactoryClient sharedFactory = null;
		try {
			// Retrieve the remote factory
			sharedFactory = retrieveSharedVSOFactory(username, password);
			sharedFactory.retain();
			return sharedFactory.hasChildrenInRelation(parentType, parentId, relation);
		} catch (DunesServerException ex) {
			throw new RemoteException("hasChildrenInRelation()", ex);
		} catch(Exception ex) {
			log.error("hasChildrenInRelation: " + ex.getMessage());
			log.debug("hasChildrenInRelation: " + ex.getMessage(), ex);
		} finally {
			if (sharedFactory != null && sharedFactory.isConnected()) {
				sharedFactory.release();
			}
		}
		return 0;
	}





	// *********************************************************************************************************
	// Utils
	// *********************************************************************************************************

	private ch.dunes.model.workflow.WorkflowTokenAttribute getWorkflowAttribute
	(
			ch.dunes.model.workflow.Workflow workflow,
			WorkflowTokenAttribute		 attribute
	)
	throws DunesServerException
	{
		workflow.loadContent();
		boolean checkTypeName = Boolean.valueOf(System.getProperty(ENFORCE_CHECK_TYPE_KEY, ENFORCE_CHECK_TYPE_DEF));
		for (Iterator i = workflow.getParameters().iterator(); i.hasNext();) {
			ScriptModuleParameter p = (ScriptModuleParameter) i.next();
			if (p.getName().equalsIgnoreCase(attribute.getName())) {
				// check type name if enable of if the type name is empty (only client code)
				if (!checkTypeName && (attribute.getType() == null || attribute.getType().length() == 0)
						|| p.getType().equalsIgnoreCase(attribute.getType())) {
					return new ch.dunes.model.workflow.WorkflowTokenAttribute(p.getName(), p.getType());
				}
				throw new DunesServerException("Parameter with name '"
						+ attribute.getName() + "' expected type was '" + p.getType() + "' but was '"
						+ attribute.getType() + "'");
			}
		}
		throw new DunesServerException("No parameter with name '" + attribute.getName() +
				"' on workflow '" + workflow.getName() + "'");
	}


	private ch.dunes.model.workflow.WorkflowTokenAttribute getWorkflowAnswerAttribute
	(
		WorkflowInput		workflowInput,
		WorkflowTokenAttribute	attribute
	)
	throws DunesServerException, RemoteException
	{
		boolean checkTypeName = Boolean.valueOf(System.getProperty(ENFORCE_CHECK_TYPE_KEY, ENFORCE_CHECK_TYPE_DEF));
		for (Iterator i = workflowInput.getParameters().iterator(); i.hasNext();) {
			ScriptModuleParameter	p = (ScriptModuleParameter) i.next();
			if (p.getName().equalsIgnoreCase(attribute.getName())) {
				// check type name if enable of if the type name is empty  (only client code)
				if (!checkTypeName && (attribute.getType() == null || attribute.getType().length() == 0)
						|| p.getType().equalsIgnoreCase(attribute.getType()))
				{
					return new ch.dunes.model.workflow.WorkflowTokenAttribute(p.getName(), p.getType());
				}
				throw new DunesServerException(
						"Parameter with name '" + attribute.getName() +
						"' expected type was '" + p.getType() + "' but was '" + attribute.getType() + "'");
			}
		}
		throw new DunesServerException("No parameter with name '" + attribute.getName() +
				"' on workflow input '" + workflowInput.getName() + "'");
	}

	private Workflow wsWorkflowFromModelWorkflow
	(
		ch.dunes.model.workflow.Workflow modelWorkflow
	)
	throws DunesServerException
	{
		// Retrieve the content
		Workflow	workflow = new Workflow();
		// Force the lazy init
		modelWorkflow.getWorkflowItems();
		// .... now fill the staff :-))
		if (modelWorkflow.getId() != null) {
			workflow.setId(modelWorkflow.getId());
		}
		if (modelWorkflow.getName() != null) {
			workflow.setName(modelWorkflow.getName());
		}
		if (modelWorkflow.getDescription() != null) {
			workflow.setDescription(modelWorkflow.getDescription());
		}
		if (modelWorkflow.getAttributes() != null) {
			workflow.setAttributes(wsWorkflowParametersFromIParametersCollection(modelWorkflow.getAttributes()));
		}
		if (modelWorkflow.getParameters() != null) {
			workflow.setInParameters(wsWorkflowParametersFromIParametersCollection(modelWorkflow.getParameters()));
		}
		if (modelWorkflow.getOutParameters() != null) {
			workflow.setOutParameters(wsWorkflowParametersFromIParametersCollection(modelWorkflow.getOutParameters()));
		}

		return workflow;
	}

	private WorkflowParameter[] wsWorkflowParametersFromIParametersCollection(Collection<? extends IParameter> modelParams)
	throws DunesServerException {
		WorkflowParameter[]	params = new WorkflowParameter[modelParams.size()];
		Iterator<? extends IParameter> iter = modelParams.iterator();
		for (int i = 0; i < params.length; i++) {
			params[i] = new WorkflowParameter();
			IParameter modelParam = iter.next();
			if (modelParam.getName() != null) {
				params[i].setName(modelParam.getName());
			}
			if (modelParam.getType() != null) {
				params[i].setType(modelParam.getType());
			}
		}
		return params;
	}


	private WorkflowToken wsWorkflowTokenFromModelWorkflowToken(ch.dunes.model.workflow.WorkflowToken modelWorkflowToken)
	throws RemoteException, DunesServerException {
		WorkflowToken	workflowToken = new WorkflowToken();
		if (modelWorkflowToken.getId() != null) {
			workflowToken.setId(modelWorkflowToken.getId());
		}
		if (modelWorkflowToken.getTitle() != null) {
			workflowToken.setTitle(modelWorkflowToken.getTitle());
		}
		// Retrieve workflow ID FROM the rootWorkflow
		if (modelWorkflowToken.getRootWorkflow() != null &&
				modelWorkflowToken.getRootWorkflow().getId() != null) {
			workflowToken.setWorkflowId(modelWorkflowToken.getRootWorkflow().getId());
		}
		if (modelWorkflowToken.getCurrentItemName() != null) {
			workflowToken.setCurrentItemName(modelWorkflowToken.getCurrentItemName());
		}
		if (modelWorkflowToken.getCurrentItemState() != null) {
			workflowToken.setCurrentItemState(modelWorkflowToken.getCurrentItemState());
		}
		if (modelWorkflowToken.getGlobalState() != null) {
			workflowToken.setGlobalState(modelWorkflowToken.getGlobalState());
		}
		if (modelWorkflowToken.getStartDate() != null) {
			workflowToken.setStartDate(TimeHelper.stringFromDate(modelWorkflowToken.getStartDate()));
		}
		if (modelWorkflowToken.getEndDate() != null) {
			workflowToken.setEndDate(TimeHelper.stringFromDate(modelWorkflowToken.getEndDate()));
		}

		if ( modelWorkflowToken.getWorkflowTokenContent() != null ) {
			if ( modelWorkflowToken.getWorkflowTokenContent().getXmlAttributeStacks() != null ) {
				workflowToken.setXmlContent( modelWorkflowToken.getWorkflowTokenContent().getXmlAttributeStacks() );
			}
		}

		return workflowToken;
	}

	private void display(String[] array) {
		if (array != null) {
			for (int ii = 0; ii < array.length; ii++) {
				log.debug("Item[" + ii + "]='" + array[ii] + "'");
			}
		}
	}



	private boolean workflowHasOnlySimpleTypes(Workflow webWf) {
		if (webWf != null) {
			if (parametersHaveSimpleTypes(webWf.getInParameters()) &&
					parametersHaveSimpleTypes(webWf.getOutParameters()) &&
					parametersHaveSimpleTypes(webWf.getAttributes())) {
				return true;
			}
			return false;
		}
		return false;
	}

	private boolean parametersHaveSimpleTypes(WorkflowParameter[] params) {
		if (params != null) {
			for (int ii = 0; ii < params.length; ii++) {
				if (!parameterHasSimpleType(params[ii])) {
					return false;
				}
			}
			return true;
		}
		return true;
	}

	private boolean parameterHasSimpleType(WorkflowParameter param) {
		if (param != null) {
			return isSimpleType(param.getType());
		}
		return false;
	}

	private boolean isSimpleType(String type) {
		if (type != null) {
			if (type.equalsIgnoreCase("string") ||
					type.equalsIgnoreCase("boolean") ||
					type.equalsIgnoreCase("number") ||
					type.equalsIgnoreCase("SecureString") ||
					type.equalsIgnoreCase("Path") ||
					type.equalsIgnoreCase("Date")) {
				return true;
			}
			return false;
		}
		return false;
	}
	/**
	 * Extract the output parameters from the given Workflow Token. The list of needed output
	 * parameters is obtained by the current workflow of the token and the list of values are retrieved
	 * from the current stack of the token.
	 * <br>
	 * SecureString values are converted with the SecureStringConvertor.
	 *
	 * @param modelWorkflowToken The token on which extract parameters
	 * @param factory            The factory
	 * @return List<WorkflowTokenAttribute> the list of output attributes
	 * @throws DunesServerException if any error occurs while extracting the parameters
	 */
	private List<WorkflowTokenAttribute> getOutputParameters(
			ch.dunes.model.workflow.WorkflowToken modelWorkflowToken,
			IVSOFactory factory)
	throws DunesServerException 
	{
		Vector<WorkflowTokenAttribute>	result = new Vector<WorkflowTokenAttribute>();
		try {
			// Browse the current stack to find the attributes matching the output parameters
			// of the current workflow.
			Collection<ch.dunes.model.workflow.WorkflowTokenAttribute> modelWorkflowTokenAttributes = 
				modelWorkflowToken.getCurrentAttributeStack();
			if (modelWorkflowTokenAttributes != null) {
				// Retrieve the current workflow to see all its output parameters
				ch.dunes.model.workflow.Workflow currentWorkflow = modelWorkflowToken.getCurrentWorkflow();
				// Load content else there is nothing
				currentWorkflow.loadContent();
				Vector<String> workflowParameterNames = new Vector<String>();
				Collection<? extends IParameter> neededParameters = currentWorkflow.getOutParameters();

				for (IParameter parameter : neededParameters) {

					workflowParameterNames.add(parameter.getName());
				}

				// Loop on all attributues
				for (ch.dunes.model.workflow.WorkflowTokenAttribute modelWorkflowTokenAttribute : modelWorkflowTokenAttributes) {
					// Keep the attribute only if an output parameter has the same name
					for	(String	name : workflowParameterNames) {
						if (name.equals(modelWorkflowTokenAttribute.getName())) {
							WorkflowTokenAttribute workflowTokenAttribute = new WorkflowTokenAttribute
							(modelWorkflowTokenAttribute.getName(),
									modelWorkflowTokenAttribute.getType(),
									"");
							if (workflowTokenAttribute.getType().equals("SecureString")) {
								if (modelWorkflowTokenAttribute.getValue() != null &&
										!modelWorkflowTokenAttribute.getValue().equals("")) {
									workflowTokenAttribute.setValue(
											new SecureStringConvertor().toObject(
													modelWorkflowTokenAttribute.getValue(), null, null).toString());
								} else {
									workflowTokenAttribute.setValue("");
								}
							} else {
								// Replace backspace and vertical tab characters with the object replacement character
								if (modelWorkflowTokenAttribute.getValue() != null) {
									workflowTokenAttribute.setValue(modelWorkflowTokenAttribute.getValue().replace('\b','\uFFFC').replace('\u000b','\uFFFC'));
								}
							}
							result.add(workflowTokenAttribute);
						}
					}
				}
			}
			return result;
		} catch (Exception ex) {
			throw new DunesServerException("extractParameters() --> " + ex.getMessage(), ex);
		}
	}


	private SharedVSOFactoryClient retrieveSharedVSOFactory(String username, String password) 
	throws DunesServerException 
	{
		// Check the web service is enabled
		checkWebServiceEnabled();

		try {
			// Retrieve an interface on the mbeanServer
			MBeanServer	server = MBeanServerFactory.findMBeanServer(null).iterator().next();
			UserToken userToken = new UserToken(username, password);
			// Retrieve the shared factory
			SharedVSOFactoryClient sharedFactory = SharedFactoryFinderHelper.findFactory(server, userToken);
			// Allow caller to retain/release the remote factory
			return sharedFactory;
		} catch (Exception ex) {
			throw new DunesServerException(ex.getMessage());
		}
	}


	/**
	 * Method to be sure that the SDKFinderResult will be sent to the client invoker with
	 * the properties field loaded.
	 *
	 * @param toConvert The result to be send to client code
	 * @return FinderResult transformed to Web service object
	 */
	private FinderResult[] convertToWeb(List<ch.dunes.model.sdk.FinderResult>	toConvert)
	throws DunesServerException
	{
		FinderResult[]	ret = null;
		if (toConvert != null && !toConvert.isEmpty()) {
			ret = new FinderResult[toConvert.size()];
			int	ii = 0;
			for (ch.dunes.model.sdk.FinderResult elt : toConvert) {
				ret[ii++] = convertToWeb(elt);
			}
		}
		return ret;
	}

	private FinderResult convertToWeb(ch.dunes.model.sdk.FinderResult toConvert)
	throws DunesServerException
	{
		FinderResult ret = null;
		if (toConvert != null) {
			// Retrieve the properties
			Property[] props = convertToWeb(toConvert.getProperties());
			String dunesUri = null;

			// Don't forget to set the dunes URI link to the object, built with the shared converter
			try {

				dunesUri = TypeConverter.getSharedConverter()
				.toString("FinderResult",
						toConvert);
			} catch (UnsupportedTypeException ex) {
				throw new DunesServerException("Unsupported type : '" + toConvert.getType() +
						"' (" + ex.getMessage() + ")");
			} catch (ConvertorException ex) {
				throw new DunesServerException("Conversion error (" + ex.getMessage() + ")");
			}
			ret = new FinderResult(toConvert.getType(), toConvert.getId(), props, dunesUri);
		}
		return ret;
	}

	/**
	 * Converts a server-side query result to its web service form.
	 */
	private QueryResult convertToWeb(DunesQueryResult	toConvert)
	throws DunesServerException
	{
		QueryResult ret = null;
		if (toConvert != null) {
			// List of results are server-side ones so need to re-convert
			List<ch.dunes.model.sdk.FinderResult> list = toConvert.getElements();
			ret = new QueryResult(toConvert.getTotalCount(), convertToWeb(list));
		}
		return ret;
	}
	/**
	 * Method to transform java.util.Properties into/from custom type
	 *
	 * @param toConvert The properties to be converted to custom property object
	 * @return The array of custom property object
	 */
	private Property[]	convertToWeb(java.util.Properties toConvert) {
		Property[] ret = null;
		if (toConvert != null && !toConvert.isEmpty()) {
			ret = new Property[toConvert.size()];
			Enumeration	keys = toConvert.keys();
			int	ii = 0;
			while (keys.hasMoreElements()) {
				String	key = (String) keys.nextElement();
				ret[ii++] = new Property(key, toConvert.getProperty(key));
			}
		}
		return ret;
	}


	public static void main(String[] args) {
		WebServiceImpl	test = new WebServiceImpl();
		try {
			test.simpleExecuteWorkflow("", "", "", "name 1,String,a test,name 2,int,2");
		} catch (RemoteException e) {
			log.error("main: " + e.getMessage());
			log.debug("main: " + e.getMessage(), e);
		}
	}

	public void cancelTask(String taskId, String username, String password) throws RemoteException {
		SharedVSOFactoryClient sharedFactory = null;
		try {
			// Retrieve the remote factory
			sharedFactory = retrieveSharedVSOFactory(username, password);
			sharedFactory.retain();
			
			ch.dunes.model.task.Task task = sharedFactory.getTaskForId(taskId);
			sharedFactory.deleteTask(task);
		} catch (DunesServerException e) { 
			throw new RemoteException("cancelTask()", e);
		} catch (Exception e) {
			log.error("cancelTask: " + e.getMessage());
			log.debug("cancelTask: " + e.getMessage(), e);
			throw new RemoteException("cancelTask()", e);
		} finally {
			if (sharedFactory != null && sharedFactory.isConnected()) {
				sharedFactory.release();
			}
		}
	}


	public void disableTask(String taskId, String username, String password) throws RemoteException {
		SharedVSOFactoryClient sharedFactory = null;
		try {
			// Retrieve the remote factory
			sharedFactory = retrieveSharedVSOFactory(username, password);
			sharedFactory.retain();
			
			ch.dunes.model.task.Task task = sharedFactory.getTaskForId(taskId);
			sharedFactory.suspendTask(task);
		} catch (DunesServerException e) { 
			throw new RemoteException("disableTask()", e);
		} catch (Exception e) {
			log.error("disableTask: " + e.getMessage());
			log.debug("disableTask: " + e.getMessage(), e);
			throw new RemoteException("disableTask()", e);
		} finally {
			if (sharedFactory != null && sharedFactory.isConnected()) {
				sharedFactory.release();
			}
		}
	}


	public void enableTask(String taskId, String username, String password) throws RemoteException {
		SharedVSOFactoryClient sharedFactory = null;
		try {
			// Retrieve the remote factory
			sharedFactory = retrieveSharedVSOFactory(username, password);
			sharedFactory.retain();
			
			ch.dunes.model.task.Task task = sharedFactory.getTaskForId(taskId);
			sharedFactory.resumeTask(task);
		} catch (DunesServerException e) { 
			throw new RemoteException("enableTask()", e);
		} catch (Exception e) {
			log.error("enableTask: " + e.getMessage());
			log.debug("enableTask: " + e.getMessage(), e);
			throw new RemoteException("enableTask()", e);
		} finally {
			if (sharedFactory != null && sharedFactory.isConnected()) {
				sharedFactory.release();
			}
		}
	}


	public Task[] getAllTasks(String username, String password) throws RemoteException {
		SharedVSOFactoryClient sharedFactory = null;
		try {
			// Retrieve the remote factory
			sharedFactory = retrieveSharedVSOFactory(username, password);
			sharedFactory.retain();
			
			Collection<?> tasks = sharedFactory.getAllTasks();
			
			return wsTasksFromModelTasks(tasks);
		} catch (DunesServerException e) { 
			throw new RemoteException("getAllTask()", e);
		} catch (Exception e) {
			log.error("getAllTask: " + e.getMessage());
			log.debug("getAllTask: " + e.getMessage(), e);
			throw new RemoteException("getAllTask()", e);
		} finally {
			if (sharedFactory != null && sharedFactory.isConnected()) {
				sharedFactory.release();
			}
		}
	}


	public Task scheduleWorkflow(String workflowId,
			String username, String password,
			WorkflowTokenAttribute[] workflowInputs,
			Calendar startDate, Calendar endDate,
			String recurrencePattern, String recurrenceCycle)
	throws RemoteException {

		SharedVSOFactoryClient factory = null;

		try {
			// Retrieve the remote factory & return a client version
			factory = retrieveSharedVSOFactory(username, password);
			// Retain the instance on the shared factory
			factory.retain();

			ch.dunes.model.workflow.Workflow wf = factory.getWorkflowForId(workflowId);
			// Check

			if (wf == null) {
				throw new DunesServerException("No workflow found for given ID");
			}
			// Then create the task
			ch.dunes.model.task.Task task = new ch.dunes.model.task.Task(null);
			// the name of the workflow is the task's name (a user will cancel whole tasks not an instance)
			task.setName(wf.getName());
			// Always reset the end date to null (will be -to be- manage by recurrence pattern)
			task.setRecurrenceEndDate(null);
			// Set the recurrence
			if ((recurrencePattern != null) && (recurrencePattern.length() > 0)) {
				RecurrencePattern	pattern =  new RecurrencePattern(recurrencePattern.toString(), recurrenceCycle.toString());
				task.setRecurrencePattern(pattern.getPattern());
				task.setRecurrenceCycle(pattern.getCycle());
				// .. and eventually set the end date
				if (endDate != null) {
					task.setRecurrenceEndDate(endDate.getTime());
				}
			} else {
				// one-time scheduling
				task.setRecurrencePattern(null);
				task.setRecurrenceCycle("one-time");
			}
			// Set the execution date (defaults to now)
			if (startDate == null) {
				startDate = Calendar.getInstance();
			}
			task.setExecutionDate(startDate.getTime());
			// Then set the workflow
			task.setWorkflow(wf);
			// Set the user who will start the workflow
			task.setRunningUserName(username);
			// Encode it and set the pwd
			String	encoded = null;
			if (password != null) {
				encoded = UserToken.encodePassword(String.valueOf(password));
			}
			task.setRunningPassword(encoded);

			// copy the parameters
			Vector	modelAttributes = new Vector();
			if (workflowInputs != null) {
				for (int i = 0; i < workflowInputs.length; i++) {
					// Try to find the corresponding indexed attribute
					WorkflowTokenAttribute	attribute = workflowInputs[i];
					if (attribute != null) {
						ch.dunes.model.workflow.WorkflowTokenAttribute modelAttribute = getWorkflowAttribute(wf, attribute);
						if (modelAttribute.getType().equals("SecureString")) {
							if (attribute.getValue() != null && !attribute.getValue().equals("__NULL__")) {
								StringBuffer sb = new StringBuffer();
								new SecureStringConvertor().toString(sb, attribute.getValue(), null);
								modelAttribute.setValue(sb.toString());
							} else {
								modelAttribute.setValue("");
							}
						} else {
							modelAttribute.setValue(attribute.getValue());
						}
						modelAttributes.add(modelAttribute);
					}
				}
			}
			// Transfer the arguments
			task.setParameters(modelAttributes);

			// And send the task to the server
			task = factory.insertTask(task);
			// Returns the web service copy of the inserted task
			return wsTaskFromModelTask(task);

		} catch (DunesServerException e) {
			log.error("scheduleWorkflow: " + e.getMessage());
			log.debug("scheduleWorkflow: " + e.getMessage(), e);
			throw new RemoteException("scheduleWorkflow()", e);
		} catch (Exception e) {
			log.error("scheduleWorkflow: " + e.getMessage());
			log.debug("scheduleWorkflow: " + e.getMessage(), e);
			throw new RemoteException("scheduleWorkflow()", e);
		} finally {
			if ( factory != null && factory.isConnected()) {
				factory.release();
			}
		}
	}


	public Task getTaskById(String taskId, String username, String password) throws RemoteException {

		SharedVSOFactoryClient sharedFactory = null;
		try {
			// Retrieve the remote factory
			sharedFactory = retrieveSharedVSOFactory(username, password);
			sharedFactory.retain();
			// check instance
			ch.dunes.model.task.Task task = sharedFactory.getTaskForId(taskId);
			// Check
			if (task == null) {
				throw new DunesServerException("No task found for the given ID");
			}
			return wsTaskFromModelTask(task);
		} catch (DunesServerException e) { 
			throw new RemoteException("getTaskById()", e);
		} catch (Exception e) {
			log.error("getTaskById: " + e.getMessage());
			log.debug("getTaskById: " + e.getMessage(), e);
			throw new RemoteException("getTaskById()", e);
		} finally {
			if (sharedFactory != null && sharedFactory.isConnected()) {
				sharedFactory.release();
			}
		}
	}


	private Task[] wsTasksFromModelTasks(Collection<?> tasks) {
		Collection<Task> result = new Vector<Task>(); 
		if (tasks != null) {
			Iterator<?> iterator = tasks.iterator();
			while (iterator.hasNext()) {
				ch.dunes.model.task.Task task = (ch.dunes.model.task.Task) iterator.next();
				result.add(wsTaskFromModelTask(task));
			}
		}
		return result.toArray(new Task[result.size()]);
	}

	private Task wsTaskFromModelTask(ch.dunes.model.task.Task task) {
		Task	result = new Task();
		result.setId(task.getId());
		result.setEnabled(task.getState()==0);
		result.setWorkflowId(task.getWorkflowId());
		result.setUsername(task.getRunningUserName());
		result.setRecurrentPattern(task.getRecurrencePattern());
		result.setRecurrentStyle(task.getRecurrenceCycle());
		return result;
	}

	
	/// checks if the system property to disable server side webservice is set if
	// yes, throws an exception
	private void checkWebServiceEnabled() throws DunesServerException {
		if (isWebServiceDisable()) {
			log.info("Connection to web service is disabled by server security policy. To enable it, remove the system property 'com.vmware.o11n.web-service-disabled' or set it to false");
			throw new DunesServerException("Connection to web service is disabled by server security policy");
		}
	}

	// returns true if the system property
	// com.vmware.o11n.web-service-disabled is set to true
	private boolean isWebServiceDisable() {
		return Boolean.getBoolean("com.vmware.o11n.web-service-disabled");
	}

}
