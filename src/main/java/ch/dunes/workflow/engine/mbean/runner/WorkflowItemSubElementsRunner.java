/*
 * Runs a workflow item that starts several linked workflows, local or remote, and then waits for
 * them to finish. execute hands each sub element to a local or remote runner. Each runner picks a
 * credential and either starts the linked workflow or, when resuming, finds its existing sub token
 * by item name. It then stores a SubWorkflowToken, starts a handler for it and returns that token.
 * The parent then polls every SLEEP_TIME milliseconds and maps each completed sub token's out
 * bindings onto the parent token. It stops when none remain or the handler is failed or canceled.
 * The inner runners share the outer workflowToken, workflowHandler and factory.
 */
package ch.dunes.workflow.engine.mbean.runner;

import ch.dunes.model.ar.AccessRightsHelper;
import ch.dunes.model.connection.SharedFactoryFinderHelper;
import ch.dunes.model.connection.SharedVSOFactoryClient;
import ch.dunes.model.util.invokers.VSOWebControlCenterInvoker;
import ch.dunes.model.webcontrol.WorkflowData;
import ch.dunes.model.webcontrol.WorkflowTokenAttributeData;
import ch.dunes.model.webcontrol.WorkflowTokenData;
import ch.dunes.model.workflow.SubWorkflowToken;
import ch.dunes.model.workflow.SubWorkflowTokenContent;
import ch.dunes.model.workflow.Workflow;
import ch.dunes.model.workflow.WorkflowItemSubElement;
import ch.dunes.model.workflow.WorkflowItemSubElements;
import ch.dunes.model.workflow.WorkflowToken;
import ch.dunes.util.DunesServerException;
import ch.dunes.util.UserToken;
import ch.dunes.workflow.engine.mbean.ScriptExecutionException;
import ch.dunes.workflow.engine.mbean.helper.DataObjectConverter;
import ch.dunes.workflow.engine.mbean.helper.SubWorkflowLocalHandler;
import ch.dunes.workflow.engine.mbean.helper.SubWorkflowRemoteHandler;
import ch.dunes.workflow.engine.mbean.helper.WorkflowHandler;
import ch.dunes.workflow.engine.mbean.helper.WorkflowTokenStackHelper;

import java.io.Serializable;
import java.rmi.RemoteException;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.Vector;

import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;

import org.jboss.logging.Logger;

/**
 * Handler for running subJobs.
 * 
 */
public class WorkflowItemSubElementsRunner extends AbstractWorkflowItemRunner {

	/**
	 * Time to sleep while waiting on other sub elements to complete.
	 */
	private int SLEEP_TIME = 5000;

	private Logger log = Logger.getLogger(getClass().getName());

	/**
	 * Holder for running sub elements.
	 */
	private Vector subWorkflowTokensList = null;

	/**
	 * Constructor.
	 */
	public WorkflowItemSubElementsRunner(WorkflowHandler aHandler, WorkflowItemSubElements anItem, boolean fromSubWorkflow) {
		super(aHandler, anItem, fromSubWorkflow);
	}

	/**
	 * Execute.
	 */
	public void execute() throws ScriptExecutionException, InterruptedException, DunesServerException, RemoteException {
		WorkflowDisplayer.displayWorkflowItem(log, item);

		// When the item has no sub elements collection, execute returns at once and
		// subWorkflowTokensList stays null.
		Collection items = ((WorkflowItemSubElements) item).getWfItemSubElements();
		if (items != null) {
			// Holders are added in sub element order; if a runner throws, the loop stops and the
			// exception leaves execute, and sub workflows already started for earlier elements are
			// not stopped here.
			subWorkflowTokensList = new Vector();
			Iterator iter = items.iterator();
			while (iter.hasNext()) {
				WorkflowItemSubElement currSubElt = (WorkflowItemSubElement) iter.next();
				SubWorkflowToken currSubWfToken = null;
				// check if the linked item belongs to a local or remote workflow
				if (currSubElt.isRemote()) {
					currSubWfToken = new WorkflowItemSubElementRemoteRunner(currSubElt).execute();
				} else {
					currSubWfToken = new WorkflowItemSubElementLocalRunner(currSubElt).execute();
				}
				// The element is kept with its token because its out bindings and remote flag are
				// needed when the token's state is checked later.
				subWorkflowTokensList.add(new SubElementHolder(currSubElt, currSubWfToken));
			}

			log.debug("Waiting on sub elements of '" + item.getName() + "' to finish...");

			// The loop ends when every sub token has completed and been removed, or when the
			// handler is flagged failed or canceled by the branches below or elsewhere; with
			// SLEEP_TIME at 5000 ms each pass waits five seconds before reloading.
			while (!subWorkflowTokensList.isEmpty() && !workflowHandler.isFailed() && !workflowHandler.isCanceled()) {
				Thread.sleep(SLEEP_TIME);
				// Reload happens before the states are read, so each pass works on tokens fetched
				// again from the factory.
				reloadSubWorkflowTokens();
				log.debug("" + subWorkflowTokensList.size() + " sub elements of '" + item.getName() + "' to process.");
				Iterator holderIter = subWorkflowTokensList.iterator();
				while (holderIter.hasNext()) {
					SubElementHolder subEltHolder = (SubElementHolder) holderIter.next();
					String globalState = subEltHolder.subToken.getGlobalState();
					// Completed: the sub token's current attribute stack is copied into the parent
					// token through the element's out bindings, the content is stored as XML
					// before the token update persists it, and the holder is removed so the same
					// outputs are never mapped twice.
					if (globalState.equals("completed")) {
						// Map attributes on the parent
						WorkflowTokenStackHelper.populateOutBindings(subEltHolder.subElement, subEltHolder.subToken.getCurrentAttributeStack(), workflowToken, workflowHandler);
						workflowToken.getWorkflowTokenContent().storeAsXml();
						workflowHandler.updateWorkflowToken();
						holderIter.remove();
					} else if (globalState.equals("failed")) {
						// Failed: the parent token is marked failed with an end date and saved,
						// and the failure flag ends the outer loop after the break below.
						workflowToken.setCurrentItemState("failed");
						workflowToken.setGlobalState("failed");
						workflowToken.setEndDate(new Date());
						workflowHandler.updateWorkflowToken();
						wfLogger.logWorkflowAction("Workflow has failed", "A sub workflow has failed");
						workflowHandler.setIsFailed(true);
						WorkflowToken localToken = null;
						String exception = null;
						// check if the linked item belongs to a local or remote workflow
						if (!subEltHolder.subElement.isRemote()) {
							try {
								// A local child token is loaded by id through the shared factory;
								// a lookup error is only logged, leaving no exception text to
								// copy.
								localToken = factory.getWorkflowTokenForId(subEltHolder.subToken.getWorkflowTokenId());
							} catch (Exception ex) {
								log.warn("Unable to find the workflow token linked to a sub token", ex);
							}
						} else {
							try {
								// A remote child token is fetched from the element's server with
								// the user name and decoded password stored on the sub token, then
								// converted to a WorkflowToken.
								VSOWebControlCenterInvoker webInvoker = new VSOWebControlCenterInvoker();
								WorkflowTokenData webToken = webInvoker.getWorkflowTokenForId(subEltHolder.subElement.getServerUri(), subEltHolder.subToken.getWorkflowTokenId(), subEltHolder.subToken
										.getRunningUserName(), UserToken.decodePassword(subEltHolder.subToken.getRunningPassword()));
								localToken = DataObjectConverter.convertFromData(webToken);
							} catch (Exception ex) {
								log.warn("Unable to find the remote workflow token linked to a sub token", ex);
							}
						}
						if (localToken != null) {
							exception = localToken.getException();
						}
						// The child's exception text is copied onto the parent token only when the
						// child token was found and carries one.
						if (exception != null) {
							workflowToken.setException(exception);
						}
						// Stops scanning the other holders; the outer loop then exits because
						// isFailed is now true.
						break;
					} else if (globalState.equals("canceled")) {
						// Canceled: no token state is changed here; only the handler flag is set,
						// which ends the outer loop.
						workflowHandler.setIsCanceled(true);
						break;
					}
				}
			}
		}
	}

	/**
	 * Reloads the sub workflow tokens.
	 */
	private void reloadSubWorkflowTokens() {
		// The list is null only if execute never reached its creation.
		if (subWorkflowTokensList != null) {
			Iterator iter = subWorkflowTokensList.iterator();
			while (iter.hasNext()) {
				SubWorkflowToken subToken = ((SubElementHolder) iter.next()).subToken;
				try {
					// Each sub token is unregistered from the factory and fetched again by its id;
					// a failure for one token is logged and the others are still processed.
					factory.unregisterObject(subToken);
					subToken = factory.getSubWorkflowTokenForId(subToken.getId());
				} catch (Exception ex) {
					log.warn("Cannot reload a sub workflow token", ex);
				}
			}
		}
	}

	/**
	 * Class to handle the execution of a sub element.
	 */
	private abstract class WorkflowItemSubElementRunner {

		/**
		 * Current item
		 */
		WorkflowItemSubElement subEltItem = null;

		/**
		 * Constructor
		 */
		private WorkflowItemSubElementRunner(WorkflowItemSubElement anItem) {
			subEltItem = anItem;
		}

		/**
		 * Execute
		 */
		protected abstract SubWorkflowToken execute() throws ScriptExecutionException, InterruptedException, DunesServerException, RemoteException;

		/**
		 * Gets the in attributes for the sub workflow.
		 */
		protected Collection populateParameters(Workflow wf) {
			// stacked parameters
			wf.getWorkflowContent();
			// In parameters are built from the linked workflow's declared parameters and filled
			// from the parent token through the element's in bindings; the same collection starts
			// the sub workflow and is pushed onto the new sub token's content stack.
			Collection tokenAttributes = WorkflowTokenStackHelper.createInParameters(wf.getParameters(), null);
			WorkflowTokenStackHelper.populateInBindings(subEltItem, tokenAttributes, workflowToken, workflowHandler);

			return tokenAttributes;
		}

		/**
		 * Lists the attributes.
		 */
		protected void displayAttributes(WorkflowTokenAttributeData[] atts) {

			log.debug("--Attributes:");
			if (atts != null) {
				for (int ii = 0; ii < atts.length; ii++) {
					log.debug("\t" + atts[ii].getName() + "[" + atts[ii].getType() + "]='" + atts[ii].getValue() + "'");
				}
			} else {
				log.debug("\tNo attributes");
			}
		}

		/**
		 * Retrieves the credential.
		 */
		protected UserToken retrieveUserToken() throws DunesServerException {
			UserToken retUserToken = null;
			// Three credential modes are checked in order: a static user name and password stored
			// on the element, the parent handler's user when inherited, and otherwise a credential
			// attribute in the parent token's current stack named by the element; only that last
			// mode can yield null, which raises an exception.
			if (subEltItem.isCredentialStatic()) {
				retUserToken = new UserToken(subEltItem.getRunningUserName(), subEltItem.getRunningPassword());

			} else if (subEltItem.isCredentialInherit()) {
				retUserToken = workflowHandler.getUserToken();

			} else {
				retUserToken = WorkflowTokenStackHelper.findCredentialForName(subEltItem.getLinkedCredentialParameterName(), workflowToken.getCurrentAttributeStack());
				if (retUserToken == null) {
					throw new DunesServerException("Dynamic credential is empty.");
				}
			}
			return retUserToken;
		}
	}

	/**
	 * Running class for a local linked workflow.
	 */
	private class WorkflowItemSubElementLocalRunner extends WorkflowItemSubElementRunner {

		/**
		 * Current shared factory
		 */
		private SharedVSOFactoryClient localFactory = null;

		/**
		 * Constructor.
		 */
		private WorkflowItemSubElementLocalRunner(WorkflowItemSubElement anItem) {
			super(anItem);
		}

		/**
		 * Execute.
		 */
		protected SubWorkflowToken execute() throws ScriptExecutionException, InterruptedException, DunesServerException, RemoteException {
			WorkflowDisplayer.displayWorkflowItem(log, subEltItem);
			String linkedWfId = subEltItem.getLinkedWorkflowId();
			// Without a linked workflow id no factory is connected and an exception is thrown.
			if (linkedWfId != null) {
				UserToken subUserToken = retrieveUserToken();
				// The factory is retained here, and the finally block releases it on every path
				// after this point, including the return and any exception.
				connectLocalSharedFactory(subUserToken);
				try {
				Workflow linkedWorkflow = localFactory.getWorkflowForId(linkedWfId);
				if (linkedWorkflow != null) {
					SubWorkflowToken subToken = null;
					WorkflowToken token = null;
					// Rights are checked on the workflow loaded through a factory connected as the
					// sub user.
					boolean controlRights = AccessRightsHelper.canExecute(linkedWorkflow);
					if (!controlRights) {
						log.warn("User '" + subUserToken.getUserName() + "' doesn't have rights to execute the workflow");
						throw new DunesServerException("User '" + subUserToken.getUserName() + "' doesn't have rights to execute the workflow");
					}
					log.debug("User '" + subUserToken.getUserName() + "' has rights to execute the workflow");
					// On resume, the first sub token of the parent token whose item name equals
					// this element's name is reused; a failed lookup is only logged and treated as
					// no match, so a new sub workflow is started instead.
					if (workflowHandler.isResumed()) {
						// find a running sub token for me
						Collection subTokens = null;
						try {
							subTokens = localFactory.getSubWorkflowTokensForParentWorkflowTokenId(workflowToken.getId());
						} catch (Exception ex) {
							log.warn("Unable to find sub tokens for a token", ex);
						}
						if ((subTokens != null) && (!subTokens.isEmpty())) {
							Iterator iter = subTokens.iterator();
							while (iter.hasNext()) {
								SubWorkflowToken currSubToken = (SubWorkflowToken) iter.next();
								if (currSubToken.getItemName().equals(subEltItem.getName())) {
									subToken = currSubToken;
									break;
								}
							}
						}
						if (subToken != null) {
							try {
								token = localFactory.getWorkflowTokenForId(subToken.getWorkflowTokenId());
							} catch (Exception ex) {
								log.warn("Unable to find the workflow token linked to a sub token", ex);
							}
							// A sub token whose child workflow token cannot be loaded is an error
							// rather than a reason to start the workflow again.
							if (token == null) {
								throw new DunesServerException("Can't find the workflow token linked to a sub token");
							}
						}
					}
					// the token for the sub workflow is not already created
					if (subToken == null) {
						// New run: the linked workflow is executed under the sub user, and the sub
						// token records state running, an empty server URI for local, the child
						// and parent token ids, the user name and the encoded password so the poll
						// loop and a later resume can reach the child token.
						Collection parameters = populateParameters(linkedWorkflow);
						// execute the linked workflow
						token = localFactory.executeWorkflow(linkedWorkflow, parameters, subUserToken);
						// associate the new created token with the sub token
						SubWorkflowTokenContent subTokenContent = new SubWorkflowTokenContent("_none_");
						subTokenContent.pushAttributesInStack(parameters);
						// creates the sub token
						subToken = new SubWorkflowToken("_none_");
						subToken.setGlobalState("running");
						subToken.setServerUri("");
						subToken.setItemName(subEltItem.getName());
						subToken.setWorkflowId(linkedWfId);
						subToken.setWorkflowTokenId(token.getId());
						subToken.setParentWorkflowTokenId(workflowToken.getId());
						subToken.setRunningUserName(subUserToken.getUserName());
						String encodedPassword = UserToken.encodePassword(String.valueOf(subUserToken.getPassword()));
						subToken.setRunningPassword(encodedPassword);
						// The factory's returned token replaces the local object, and that stored
						// instance is what the parent polls.
						subToken = localFactory.insertSubWorkflowToken(subToken, subTokenContent);
					}
					// create a handler for the new token
					SubWorkflowLocalHandler handler = new SubWorkflowLocalHandler(token, subToken, subEltItem, subUserToken);
					// The handler is given both the child workflow token and the sub token; the
					// returned sub token is what the parent's poll loop watches.
					handler.start();
					return subToken;
				} else {
					throw new DunesServerException("Can't find/access linked workflow with user '" + subUserToken.getUserName() + "'");
				}
				} finally {
					disconnectLocalSharedFactory();
				}
			} else {
				disconnectLocalSharedFactory();
				throw new DunesServerException("Linked workflow no set");
			}
		}

		/**
		 * Connects the local shared factory.
		 */
		private void connectLocalSharedFactory(UserToken user) throws DunesServerException {
			try {
				// findMBeanServer(null) returns every registered MBean server and the first one is
				// used; when there is none, the NoSuchElementException is caught below and turned
				// into a DunesServerException naming only the user.
				MBeanServer mbeanServer = MBeanServerFactory.findMBeanServer(null).iterator().next();
				localFactory = SharedFactoryFinderHelper.findFactory(mbeanServer, user, false);
				// retain is paired with release in disconnectLocalSharedFactory.
				localFactory.retain();
			} catch (Exception ex) {
				log.warn("Couldn't connect using user '" + user.getUserName() + "'");
				throw new DunesServerException("Couldn't connect using user '" + user.getUserName() + "'");
			}
		}

		/**
		 * Disconnects the local shared factory.
		 */
		private void disconnectLocalSharedFactory() {
			if (localFactory != null) {
				localFactory.release();
				// Clearing the field makes a second disconnect do nothing.
				localFactory = null;
			}
		}

	}

	/**
	 * Running class for a remote linked workflow.
	 */
	private class WorkflowItemSubElementRemoteRunner extends WorkflowItemSubElementRunner {

		/**
		 * Constructor.
		 */
		private WorkflowItemSubElementRemoteRunner(WorkflowItemSubElement anItem) {
			super(anItem);
		}

		/**
		 * Execute.
		 */
		protected SubWorkflowToken execute() throws ScriptExecutionException, InterruptedException, DunesServerException, RemoteException {
			WorkflowDisplayer.displayWorkflowItem(log, subEltItem);
			String linkedWfId = subEltItem.getLinkedWorkflowId();
			if (linkedWfId != null) {
				VSOWebControlCenterInvoker webInvoker = new VSOWebControlCenterInvoker();
				// extract user from credential to run attached workflow
				UserToken subUserToken = retrieveUserToken();
				String userName = subUserToken.getUserName();
				// The web calls take the password as a String, so the credential's password is
				// converted once and reused.
				String password = String.valueOf(subUserToken.getPassword());
				// check rights on sub-workflow
				boolean executeRights = false;
				try {
					// Rights are asked of the remote server before the workflow is fetched; a
					// failed check and a negative answer both abort with an exception.
					executeRights = webInvoker.hasRights(subEltItem.getServerUri(), linkedWfId, userName, password, 120);
				} catch (Exception ex) {
					log.warn("Unable to check rights on remote workflow", ex);
					throw new DunesServerException("Unable to check rights on remote workflow");
				}
				if (!executeRights) {
					log.warn("User '" + subUserToken.getUserName() + "' doesn't have rights to execute the workflow");
					throw new DunesServerException("User '" + subUserToken.getUserName() + "' doesn't have rights to execute the workflow");
				}
				// get the sub-workflow
				WorkflowData webWf = null;
				try {
					webWf = webInvoker.getWorkflowForId(subEltItem.getServerUri(), linkedWfId, userName, password);
				} catch (Exception ex) {
					log.warn("Unable to get a remote workflow", ex);
					throw new DunesServerException("Unable to get a remote workflow");
				}
				if (webWf != null) {
					SubWorkflowToken subToken = null;
					WorkflowToken token = null;
					// Resume works as in the local runner, but sub tokens are looked up through
					// the outer factory and the child token is fetched from the remote server with
					// the credential stored on the sub token.
					if (workflowHandler.isResumed()) {
						// find a running sub token for me
						Collection subTokens = null;
						try {
							subTokens = factory.getSubWorkflowTokensForParentWorkflowTokenId(workflowToken.getId());
						} catch (Exception ex) {
							log.warn("Unable to find sub tokens for a token", ex);
						}
						if ((subTokens != null) && (!subTokens.isEmpty())) {
							Iterator iter = subTokens.iterator();
							while (iter.hasNext()) {
								SubWorkflowToken currSubToken = (SubWorkflowToken) iter.next();
								if (currSubToken.getItemName().equals(subEltItem.getName())) {
									subToken = currSubToken;
									break;
								}
							}
						}
						if (subToken != null) {
							try {
								WorkflowTokenData webToken = webInvoker.getWorkflowTokenForId(subEltItem.getServerUri(), subToken.getWorkflowTokenId(), subToken.getRunningUserName(), UserToken.decodePassword(subToken
										.getRunningPassword()));
								token = DataObjectConverter.convertFromData(webToken);
							} catch (Exception ex) {
								log.warn("Unable to find the remote workflow token linked to a sub token", ex);
							}
							if (token == null) {
								throw new DunesServerException("Can't find the remote workflow token linked to a sub token");
							}
						}
					}
					// the token for the sub workflow is not already created
					if (subToken == null) {
						// The remote workflow data is converted so in parameters can be built,
						// then converted back to attribute data for the web call and logged.
						Workflow wf = DataObjectConverter.convertFromData(webWf);
						// parameters of the workflow
						Collection parameters = populateParameters(wf);
						// get the wf attributes
						WorkflowTokenAttributeData[] atts = DataObjectConverter.convertToDataAttribute(parameters);
						displayAttributes(atts);
						// execute and get the web token
						WorkflowTokenData webToken = null;
						try {
							webToken = webInvoker.executeWorkflow(subEltItem.getServerUri(), wf.getId(), userName, password, atts);
						} catch (Exception ex) {
							throw new DunesServerException("Can't execute the remote workflow", ex);
						}
						token = DataObjectConverter.convertFromData(webToken);
						// associate the new created token with the sub token
						SubWorkflowTokenContent subTokenContent = new SubWorkflowTokenContent("_none_");
						subTokenContent.pushAttributesInStack(parameters);
						// creates the sub token
						subToken = new SubWorkflowToken("_none_");
						subToken.setGlobalState("running");
						// The server URI is stored so the poll loop can fetch the remote child
						// token when the sub workflow fails.
						subToken.setServerUri(subEltItem.getServerUri());
						subToken.setItemName(subEltItem.getName());
						subToken.setWorkflowId(linkedWfId);
						subToken.setWorkflowTokenId(webToken.getId());
						subToken.setParentWorkflowTokenId(workflowToken.getId());
						subToken.setRunningUserName(subUserToken.getUserName());
						String encodedPassword = UserToken.encodePassword(String.valueOf(subUserToken.getPassword()));
						subToken.setRunningPassword(encodedPassword);
						// The sub token for a remote run is stored through the outer factory, the
						// same one the poll loop reloads from.
						subToken = factory.insertSubWorkflowToken(subToken, subTokenContent);
					}
					// create a handler for the new token
					SubWorkflowRemoteHandler handler = new SubWorkflowRemoteHandler(token, subToken, subEltItem, subUserToken);
					handler.start();
					return subToken;
				} else {
					throw new DunesServerException("Can't find linked remote workflow");
				}
			} else {
				throw new DunesServerException("Linked remote workflow no set");
			}
		}
	}

	/**
	 * Class to handle the sub tokens attributes mapping.
	 */
	private class SubElementHolder implements Serializable {
		// Holders
		private static final long serialVersionUID = 1L;
		/**
		 * The element supplies out bindings and the remote flag; the token supplies the state,
		 * attribute stack and child token id read by the poll loop.
		 */
		private WorkflowItemSubElement subElement;
		private SubWorkflowToken subToken;

		// Constructor
		private SubElementHolder(WorkflowItemSubElement aSubElement, SubWorkflowToken aSubToken) {
			subElement = aSubElement;
			subToken = aSubToken;
		}
	}

}
