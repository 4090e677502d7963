/*
 * Runs one workflow token item by item until the flow finishes, fails or pauses. Parameters are
 * validated first. A token resumed from a wait is then pointed at the item after the wait, or at
 * its catch item. The loop then looks up the item named in the token, checks execution rights once
 * per user, and either hands the item to a type-specific item runner or registers a user
 * interaction, timer or watcher with the signal scheduler. Runners and branches move the flow by
 * writing the next item name into the shared token, which the loop reads back. The loop stops on
 * the handler's failed, canceled or waiting flags.
 */
package ch.dunes.workflow.engine.mbean.runner;

import ch.dunes.model.presentation.ParameterValidationProblem;
import ch.dunes.model.type.ConvertorException;
import ch.dunes.model.workflow.BindingElement;
import ch.dunes.model.workflow.Workflow;
import ch.dunes.model.workflow.WorkflowInput;
import ch.dunes.model.workflow.WorkflowInputContent;
import ch.dunes.model.workflow.WorkflowItem;
import ch.dunes.model.workflow.WorkflowItemCondition;
import ch.dunes.model.workflow.WorkflowItemEnd;
import ch.dunes.model.workflow.WorkflowItemInput;
import ch.dunes.model.workflow.WorkflowItemLink;
import ch.dunes.model.workflow.WorkflowItemSubElements;
import ch.dunes.model.workflow.WorkflowItemTask;
import ch.dunes.model.workflow.WorkflowItemWaitingEvent;
import ch.dunes.model.workflow.WorkflowItemWaitingTimer;
import ch.dunes.model.workflow.WorkflowParameterValidator;
import ch.dunes.model.workflow.WorkflowToken;
import ch.dunes.model.workflow.WorkflowTokenAttribute;
import ch.dunes.util.DunesServerException;
import ch.dunes.vso.sdk.api.PluginTrigger;
import ch.dunes.vso.sdk.api.PluginWatcher;
import ch.dunes.workflow.engine.mbean.AttributesConverterHelper;
import ch.dunes.workflow.engine.mbean.ScriptExecutionException;
import ch.dunes.workflow.engine.mbean.helper.AccessRightsChecker;
import ch.dunes.workflow.engine.mbean.helper.WorkflowHandler;
import ch.dunes.workflow.engine.mbean.helper.WorkflowLogger;
import ch.dunes.workflow.engine.mbean.helper.WorkflowTokenStackHelper;
import ch.dunes.workflow.signal.mbean.IWorkflowSignalScheduler;
import ch.dunes.workflow.signal.userinteraction.UserInteraction;

import java.rmi.RemoteException;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.Vector;

import javax.naming.InitialContext;

import org.jboss.logging.Logger;

/**
 * Class that run a workflow.<br />
 * Call return when workflow can't be executed or if it is finished.
 *
 */
public class WorkflowRunner {
	
	private Logger log = Logger.getLogger(this.getClass().getName());

	private WorkflowHandler workflowHandler = null;
	
	private WorkflowToken workflowToken = null;
	
	private WorkflowLogger wfLogger = null;

	private Workflow workflow = null;
	
	/**
	 * Name of the item to run next. It is re-read from the token at the end of each pass, so item
	 * runners choose the next step by writing the token's current item name.
	 */
	private String currItemName = null;
	
	/**
	 * Passed unchanged to every item runner this class creates.
	 */
	private boolean isSubWorkflow = false;
	
	/**
	 * Last runner created. It is kept so reloadWorkflow can forward a reload into the nested
	 * runner of a link item.
	 */
	private AbstractWorkflowItemRunner currentItemRunner = null;
	
	/**
	 * Per-runner cache so execution rights are checked once per user name instead of on every loop
	 * pass.
	 */
	private final UserLoginInfo previousUserLoginInfo = new UserLoginInfo();
	
	/**
	 * The token and logger are taken from the handler once here and reused for the whole run.
	 */
	public WorkflowRunner(WorkflowHandler aHandler, Workflow aWf, boolean fromSubWorkflow) {
		workflowHandler = aHandler;
		workflowToken = aHandler.getWorkflowToken();		
		wfLogger = aHandler.getWorkflowLogger();		
		workflow = aWf;
		isSubWorkflow = fromSubWorkflow;
	}
	
	
	/**
	 * Returns normally when validation or rights checks fail, leaving the token marked failed. It
	 * throws ScriptExecutionException only when an exception end item is reached outside a
	 * sub-workflow.
	 */
	public void execute() throws ScriptExecutionException, InterruptedException, DunesServerException, RemoteException {
		currItemName = workflowToken.getCurrentItemName();
		
		// * Validate workflow parameters
		Collection<ParameterValidationProblem> problems = workflow != null ? validateWorkflowParameters() : null;
    	// Validation runs only when the workflow is non-null; a null workflow is turned into a
    	// failure inside the loop instead.
    	if (problems != null && problems.size() > 0) {
    		log.warn("Workflow '" + workflow.getName() + "' has parameter(s) validation error(s).");
    		workflowToken.setException("Validation error");
    		// Marking the token failed also sets the handler's failed flag before the early
    		// return, so no item is executed.
    		setWorkflowTokenAsFailed("Invalid parameter(s)");
    		for (ParameterValidationProblem problem : problems) {
    			wfLogger.logWorkflowAction(2, "Validation error for parameter '" + problem.getParameterName() + "'", problem.getComplexDescription());
    			log.warn("--Validation error for param '" + problem.getParameterName() + "' : '" + problem.getComplexDescription() + "'");
    		}
    		return;
    	}

		//if workflow was waiting on signal and has resume, pointed workflowItem is the one with state waiting-signal.
		if (workflow != null && ("waiting-signal".equals(workflowToken.getCurrentItemState()) || "waiting".equals(workflowToken.getCurrentItemState())) && workflowHandler.isResumed()) {
			// Only a resumed token whose current item is in state "waiting" or "waiting-signal" is
			// redirected. Otherwise the stored item name is used as is.
			currItemName = handleResumeWaitingOnSignal(currItemName);
		} 
		
		WorkflowItem wfItem = null;

		// The completed marker, a null name, or a failed, canceled or waiting handler ends the
		// run. Each branch below must leave one of these or a new item name in the token.
		while ((currItemName != null) && (!currItemName.equals("__item-completed__")) && (workflowHandler.isNotFailedNorCanceledNorWaitingOnSignal())) {
			WorkflowTokenStackHelper.displayAttributeStack(workflowToken.getCurrentAttributeStack());
			log.debug("--Token exception : '" + workflowToken.getException() + "'");

			//undefined item is the first item for the workflow
			if (workflow != null && currItemName.equals("__item-undefined__")) {
				// The undefined marker denotes a token that has not started yet, so execution
				// begins at the workflow's root item.
				currItemName = workflow.getRootItemName();
			}			

			// With no workflow the token is failed and continue skips the token re-read. The next
			// loop check then depends on the failed flag set by setWorkflowTokenAsFailed.
			if (workflow == null) {
				String errorMsg = "User '" + workflowHandler.getUserToken().getUserName() + "' doesn't have rights to view" + " the workflow";
				log.warn(errorMsg);
				// * Set token as failed
				workflowToken.setException(errorMsg);
				setWorkflowTokenAsFailed(errorMsg);
				continue;
			} else {
				// * Check execution rights
				// check if user has right to execute the workflow
				String username = workflowHandler.getUserToken().getUserName();
				// Skips the rights lookup when the same user already passed it earlier in this
				// runner. A different user name triggers a fresh check.
				if (previousUserLoginInfo.rightsAlreadyChecked && username.equals(previousUserLoginInfo.username)) {
					// Nothing to do because previous workflow was executed with the same user
					log.debug("No need to check execution rights, already done for user '" + username + "'");
				} else {
					log.debug("Check execution rights for user '" + username + "'");
					// A denied user fails the token and returns immediately, unlike the
					// null-workflow case, which goes back through the loop.
					if (!AccessRightsChecker.hasExecutionRights(workflow, workflowHandler.getUserToken())) {
						String errorMsg = "User '" + workflowHandler.getUserToken().getUserName() + "' doesn't have rights to execute" + " the workflow";
						log.warn(errorMsg + " ('" + workflow.getName() + "')");
						// * Set token as failed
						workflowToken.setException(errorMsg);
						setWorkflowTokenAsFailed(errorMsg);
						return;
					} else {
						previousUserLoginInfo.username = username;
						previousUserLoginInfo.rightsAlreadyChecked = true;
					}
				}
				
				// * Run next item
				wfItem = workflow.findItemWithName(currItemName);
				
				// An item name that does not exist in the workflow is handled at the bottom branch
				// as normal completion, not as an error.
				if (wfItem != null) {
					// The token is marked running with this item before dispatch, so a runner that
					// fails or pauses leaves the token pointing at this item.
					workflowToken.setCurrentItemName(currItemName);
					workflowToken.setCurrentItemStackForDisplay(currItemName);
					workflowToken.setCurrentItemDisplayName(wfItem.getDisplayName());
					workflowToken.setCurrentItemState("running");
					workflowToken.setGlobalState("running");
					// A non-null return means the item changed the business state, which is logged
					// as a workflow action.
					String businessState = BusinessStateHelper.performBusinessStateChangeOperations(workflowToken, wfItem);
					if (businessState != null) {
						wfLogger.logWorkflowAction("Business status has changed", "New value is '" + businessState + "'");
					}
					
					if (wfItem instanceof WorkflowItemTask) {
						currentItemRunner = new WorkflowItemTaskRunner(workflowHandler, (WorkflowItemTask)wfItem, isSubWorkflow);
						currentItemRunner.execute();
						
						// A failed task is redirected to its catch item if it has one. Otherwise
						// the token is left failed.
						handleErrorAndException(wfItem);
					} else if (wfItem instanceof WorkflowItemCondition) {
						// No error handling follows here; the condition runner is relied on to set
						// the next item name in the token.
						currentItemRunner = new WorkflowItemConditionRunner(workflowHandler, (WorkflowItemCondition)wfItem, isSubWorkflow);
						currentItemRunner.execute();
					} else if (wfItem instanceof WorkflowItemLink) {
						currentItemRunner = new WorkflowItemLinkRunner(workflowHandler, (WorkflowItemLink)wfItem, isSubWorkflow);
						currentItemRunner.execute();
						
						// A link runs a nested workflow. On success the token advances to the out
						// item unless the nested run paused, in which case the name stays on this
						// link for resume.
						if (workflowHandler.isFailed()) {
							handleErrorAndException(wfItem);									
						} else {
							if (!workflowHandler.isWaitingOnSignal()) {
								workflowToken.setCurrentItemName(wfItem.getOutName());
								workflowToken.setCurrentItemStackForDisplay(wfItem.getOutName());
							}

							workflowHandler.updateWorkflowToken();
						}
						// After a credential change the runner is cleared first, so reloadWorkflow
						// takes its own-workflow branch instead of recursing into the link runner.
						if (((WorkflowItemLinkRunner)currentItemRunner).hasCredentialChanged()) {
							currentItemRunner = null;
							reloadWorkflow();
						}

					} else if (wfItem instanceof WorkflowItemSubElements) {
						// The out item name is written to the token before the runner executes.
						// Unless the runner overrides it, the next pass continues after this
						// block. The display stack is updated only on success.
						workflowHandler.updateWorkflowToken();
						workflowToken.setCurrentItemName(wfItem.getOutName());
						currentItemRunner = new WorkflowItemSubElementsRunner(workflowHandler, (WorkflowItemSubElements)wfItem, isSubWorkflow);
						currentItemRunner.execute();
						
						if (workflowHandler.isFailed()) {
							handleErrorAndException(wfItem);									
						} else {
							workflowToken.setCurrentItemStackForDisplay(wfItem.getOutName());
						}
					} else if (wfItem instanceof WorkflowItemEnd) {
						WorkflowItemEnd itemEnd = (WorkflowItemEnd)wfItem;
						// Exception end: retrieveExceptionToThrow never returns null, so the
						// binding text is always stored. A root workflow throws it, while a
						// sub-workflow only sets failed so its parent handles it.
						if (itemEnd.getEndMode() == WorkflowItemEnd.END_MODE_EXCEPTION) {
							String exToThrow = retrieveExceptionToThrow(itemEnd);
							if (exToThrow != null) {
								workflowToken.setException(exToThrow);
								workflowHandler.updateWorkflowToken();
							}
							if (!workflowToken.isInSubWorkflow()) {
								throw new ScriptExecutionException(exToThrow);
							} else {
								workflowHandler.setIsFailed(true);
							}
						} else {
							// Normal end writes the completed marker, which stops the loop after
							// the re-read at the bottom.
							workflowToken.setCurrentItemName("__item-completed__");
							workflowToken.setCurrentItemStackForDisplay("__item-completed__");
							workflowToken.setCurrentItemState("completed");
							workflowHandler.updateWorkflowToken();
						}
					} else if (wfItem instanceof WorkflowItemInput) {
							// User input item: an existing WorkflowInput for this token is reused,
							// for instance on re-entry. A lookup error is only logged and treated
							// as not found.
							WorkflowInput workflowInput = null;
							try {
								workflowInput = workflowHandler.getVSOFactory().getWorkflowInputForWorkflowTokenId(workflowToken.getId());
							} catch (Exception ex) {
								log.warn("Unable to find WorkflowInput", ex);
							}
							
							if (workflowInput == null) {
								// A new input gets the "_none_" id, a name built from the token
								// title and item display name, and the optional LDAP group and
								// description.
								workflowInput = new WorkflowInput("_none_");
								
								workflowInput.setName(workflowToken.getDisplayTitle() + " : " + wfItem.getDisplayName());
								
								workflowInput.setLdapGroupName(findLdapGroupName((WorkflowItemInput)wfItem));
								workflowInput.setCreationDate(new Date());
								workflowInput.setState(WorkflowInput.STATE_WAITING);
								workflowInput.setDescription(wfItem.getDescription());
								workflowInput.setWorkflowTokenId(workflowToken.getId());
								
								WorkflowInputContent content = new WorkflowInputContent("_none_");
								// The form's parameters come from the item's out binding, with an
								// empty attribute list. storeXml is called before the insert.
								Collection parameters = WorkflowTokenStackHelper.createScriptModuleParametersForBinding(wfItem.getOutBinding());
								content.setParameters(parameters);
								content.setPresentation(((WorkflowItemInput)wfItem).getPresentation());
								content.setAttributes(new Vector<>());
								content.storeXml();
								
								// The insert result replaces the local object; a null result falls
								// to the failure branch below.
								workflowInput = workflowHandler.getVSOFactory().insertNewWorkflowInput(workflowInput, content);
							}
							
							if (workflowInput != null) {
								// A missing or unconvertible timeout yields null and is passed to
								// the interaction as is.
								Date timeoutDate = findTimeoutDateName((WorkflowItemInput)wfItem);
								UserInteraction userInteraction = new UserInteraction(workflowToken.getId(), workflowInput.getId(), timeoutDate);							
								// User input uses state "waiting", while timers and events use
								// "waiting-signal"; the resume check in execute accepts both.
								workflowToken.setCurrentItemState("waiting");
								workflowToken.setGlobalState("waiting");
								workflowHandler.updateWorkflowToken();
								// The waiting flag is set before scheduler registration. A
								// registration failure then also marks the token failed, so both
								// flags end up set.
								workflowHandler.setWaitingOnSignal(true);
								
								wfLogger.logWorkflowAction("Workflow is paused", "Workflow is paused while waiting on signal");
								
								try {
									// The scheduler is obtained through a JNDI lookup on every
									// pause; any lookup or registration exception is logged and
									// fails the token.
									InitialContext ctx = new InitialContext();
									IWorkflowSignalScheduler wfSignalScheduler = (IWorkflowSignalScheduler)ctx.lookup("java:/dunes/WorkflowSignalScheduler");
									wfSignalScheduler.addUserInteraction(userInteraction);
								} catch (Exception ex) {
									log.warn("Unable to add UserInteraction to workflow signal scheduler (Reason : " + ex.getMessage() + ")");
									log.debug("Unable to add UserInteraction to workflow signal scheduler", ex);
									setWorkflowTokenAsFailed("Unable to add UserInteraction to signal scheduler");
								}
							} else {
								// problem detected
								log.warn("Unable to add user interaction to signal scheduler (WorkflowInput is null)");
								setWorkflowTokenAsFailed("Unable to add user interaction to signal scheduler (can't find/create WorkflowInput)");
							}
					} else if (wfItem instanceof WorkflowItemWaitingTimer) {
						// findTimer returns the bound Date as epoch milliseconds, or -1 when it
						// cannot resolve one. Any value of 0 or below fails the token; for
						// example, a Date at the epoch itself gives 0 and is rejected.
						long timer = findTimer((WorkflowItemWaitingTimer)wfItem);
						if (timer > 0) {
							workflowToken.setCurrentItemState("waiting-signal");
							workflowToken.setGlobalState("waiting-signal");
							workflowHandler.updateWorkflowToken();
							workflowHandler.setWaitingOnSignal(true);
							
							wfLogger.logWorkflowAction("Workflow is paused", "Workflow is paused while waiting on signal");
							
							try {
								InitialContext ctx = new InitialContext();
								IWorkflowSignalScheduler wfSignalScheduler = (IWorkflowSignalScheduler)ctx.lookup("java:/dunes/WorkflowSignalScheduler");
								// The scheduler receives the absolute time in milliseconds, not a
								// delay, keyed by token id.
								wfSignalScheduler.addTimer(workflowToken.getId(), timer);
							} catch (Exception ex) {
								log.warn("Unable to add timer to workflow signal scheduler (Reason : " + ex.getMessage() + ")");
								log.debug("Unable to add timer to workflow signal scheduler", ex);
								setWorkflowTokenAsFailed("Unable to add timer to signal scheduler");
							}
						} else {
							setWorkflowTokenAsFailed("Mandatory 'timer.date' parameter is not set or not a Date");
						}
					} else if (wfItem instanceof WorkflowItemWaitingEvent) {
						// A null trigger means the watcher binding was missing, unbound or not a
						// PluginTrigger, and the token is failed.
						PluginTrigger trigger = findPluginTrigger((WorkflowItemWaitingEvent)wfItem);
						if (trigger != null) {
							workflowToken.setCurrentItemState("waiting-signal");
							workflowToken.setGlobalState("waiting-signal");
							workflowHandler.updateWorkflowToken();
							workflowHandler.setWaitingOnSignal(true);
							
							wfLogger.logWorkflowAction("Workflow is paused", "Workflow is paused while waiting on signal");
							
							try {
								InitialContext ctx = new InitialContext();
								IWorkflowSignalScheduler wfSignalScheduler = (IWorkflowSignalScheduler)ctx.lookup("java:/dunes/WorkflowSignalScheduler");
								PluginWatcher watcher = new PluginWatcher(trigger);
								// The watcher carries the token id so the scheduler can tie the
								// event back to this token.
								watcher.setId(workflowToken.getId());
								wfSignalScheduler.addWatcher(watcher);
							} catch (Exception ex) {
								log.warn("Unable to add watcher to workflow signal scheduler (Reason : " + ex.getMessage() + ")");
								log.debug("Unable to add watcher to workflow signal scheduler", ex);
								setWorkflowTokenAsFailed("Unable to add watcher to signal scheduler");
							}
						} else {
							setWorkflowTokenAsFailed("Mandatory 'trigger.ref' parameter is not set or not a Watcher");
						}
					} else {
						// Any other item subtype fails the token rather than being skipped.
						log.warn("WorkflowItem ('" + wfItem.getClass().getName() + "') is not managed yet.");
						setWorkflowTokenAsFailed("Invalid workflow item type");
					}
				} else {
					// Item not found in the workflow: the token is marked completed, ending the
					// loop.
					workflowToken.setCurrentItemName("__item-completed__");
					workflowToken.setCurrentItemStackForDisplay("__item-completed__");
					workflowToken.setCurrentItemState("completed");
					workflowHandler.updateWorkflowToken();
				}
			}
			// Yield to give other thread the chance to run
			Thread.yield();

			// Picks up whatever next item name the branch or runner above stored in the token.
			currItemName = workflowToken.getCurrentItemName();
		} 
}
	
	/**
	 * A link runner forwards the reload to its nested WorkflowRunner and sets its
	 * credential-changed flag. Otherwise this runner refetches its own workflow by id. Any failure
	 * is only logged, and the old workflow stays in use if the fetch threw.
	 */
	public void reloadWorkflow() {
		try {
			if (currentItemRunner instanceof WorkflowItemLinkRunner) {
				((WorkflowItemLinkRunner)currentItemRunner).getWorkflowRunner().reloadWorkflow();
				((WorkflowItemLinkRunner)currentItemRunner).setHasCredentialChanged(true);
			} else {
				// loadContent is called after the fetch so item lookups work on the new instance.
				workflow = workflowHandler.getVSOFactory().getWorkflowForId(workflow.getId());
				workflow.loadContent();
			}
		} catch (Exception ex) {
			log.warn("Unable to reload Workflow'" + (workflow != null ? workflow.getName() : "") + "'");
			log.debug("Unable to reload Workflow", ex);
		}
	}
	
	/**
	 * Builds the input attribute collection from the workflow's declared parameters and the
	 * token's current attribute stack, then validates it against the workflow.
	 */
	private Collection<ParameterValidationProblem> validateWorkflowParameters() {
		Collection attributes = WorkflowTokenStackHelper.createInParameters(workflow.getParameters(), workflowToken.getCurrentAttributeStack());
    	
		return WorkflowParameterValidator.validateWorkflowInputs(workflow, attributes);
	}
	
	/**
	 * Looks for the first attribute whose name matches the exception binding and returns its
	 * value. A null or empty value gives "Exception binding empty"; no binding name or no match
	 * gives "Exception binding no set". The result is never null.
	 */
	private String retrieveExceptionToThrow(WorkflowItemEnd itemEnd) {
		Collection stack = workflowToken.getCurrentAttributeStack();
		String exBindingName = itemEnd.getExceptionBindingName();
		if (exBindingName != null) {
			Iterator iter = stack.iterator();
			while (iter.hasNext()) {
				WorkflowTokenAttribute att = (WorkflowTokenAttribute)iter.next();
				if (exBindingName.equals(att.getName())) {
					if (att.getValue() != null && !att.getValue().equals("")) {
						return att.getValue();
					} else {
						return "Exception binding empty";
					}
				}
			}
		}
				
		return "Exception binding no set";
	}
	
	/**
	 * Copies the token's exception text into the first attribute named by the item's exception
	 * binding and persists the attributes. It does nothing when there is no binding or no stack.
	 */
	private void populateExceptionBinding(WorkflowItem item) {
		Collection attributes = workflowToken.getCurrentAttributeStack();
		if (item.getExceptionBindingName() != null && attributes != null) {
			Iterator iter = attributes.iterator();
			while (iter.hasNext()) {
				WorkflowTokenAttribute att = (WorkflowTokenAttribute)iter.next();
				if (att.getName().equals(item.getExceptionBindingName())) {
					att.setValue(workflowToken.getException());
					workflowToken.storeAttributes();
					break;
				}
			}
		}
	}
	
	/**
	 * On resume, a completed wait continues with the waiting item's out item. A failed wait goes
	 * to the catch item, leaves the failure to the parent in a sub-workflow, or fails a root
	 * token. If neither flag is set, the same waiting item is returned and runs again.
	 */
	private String handleResumeWaitingOnSignal(String itemName) {
		String retItemName = itemName;
		WorkflowItem wfItem = workflow.findItemWithName(itemName);
		
		// The completed flag is cleared so a later pass does not treat the wait as done twice.
		if (workflowHandler.isWaitingOnSignalCompleted()) {
			workflowHandler.setWaitingOnSignalCompleted(false);
			retItemName = wfItem.getOutName();
			workflowToken.setCurrentItemState("running");
		} else if (workflowHandler.isWaitingOnSignalFailed()) {
			// Catching clears the failed flag, writes the exception into the binding, and only
			// then blanks the token's exception, so the text is copied before it is erased.
			if (wfItem.isExceptionCatched()) {
				retItemName = wfItem.getCatchName();
				workflowToken.setCurrentItemName(retItemName);
				workflowToken.setCurrentItemStackForDisplay(retItemName);
				workflowToken.setCurrentItemState("running");
				workflowHandler.setIsFailed(false);
				populateExceptionBinding(wfItem);
				workflowToken.setException("");
			} else if (workflowToken.isInSubWorkflow()) {
				//nothing to do, exception is handled in parent workflow
				log.debug("#### No catch exception (sub workflow)");
				// Unlike handleErrorAndException, this branch sets the failed flag itself, because
				// no runner has set it during a resume.
				workflowHandler.setIsFailed(true);
			} else {
				log.debug("#### No catch exception (root workflow)");
				//set as failed workflow
				setWorkflowTokenAsFailed(workflowToken.getException());
			}
		}
		return retItemName;
	}
	
	/**
	 * Called after a runner reports failure. It reroutes to the catch item and clears the failure
	 * when the item catches. In a sub-workflow it leaves the failed flag for the parent. Otherwise
	 * it fails the root token.
	 */
	private void handleErrorAndException(WorkflowItem wfItem) {
		if (workflowHandler.isFailed()) {
			if (wfItem.isExceptionCatched()) {
				String catchItemName = wfItem.getCatchName();
				workflowToken.setCurrentItemName(catchItemName);
				workflowToken.setCurrentItemStackForDisplay(catchItemName);
				workflowToken.setCurrentItemState("running");
				workflowHandler.setIsFailed(false);
				populateExceptionBinding(wfItem);
				workflowToken.setException("");
			} else if (workflowToken.isInSubWorkflow()) {
				//nothing to do, exception is handled in parent workflow
				log.debug("#### No catch exception (sub workflow)");
			} else {
				log.debug("#### No catch exception (root workflow)");
				//set as failed workflow
				setWorkflowTokenAsFailed(workflowToken.getException());
			}
		}									
	}

	/**
	 * Resolves the timer binding to an attribute on the current stack and converts it. Every
	 * failure path logs a warning and leaves -1, which execute treats as not set.
	 */
	private long findTimer(WorkflowItemWaitingTimer wfTimer) {
		long timer = -1;
		
		BindingElement be = wfTimer.getTimerDateBindingElement();
		if (be != null) {
			String expName = be.getExportName();
			if (expName != null && !be.isExplicitlyNotBound()) {
				WorkflowTokenAttribute srcAtt = getAttribute(expName, workflowToken.getCurrentAttributeStack());
				if (srcAtt != null) {
					try {
						Object convertedObj = AttributesConverterHelper.convertAttributeValueToObject(srcAtt.getValue(), 
								srcAtt.getType(), workflowHandler.getVSOFactory());
						if (convertedObj != null) {
							if (convertedObj instanceof Date) {
								// Epoch milliseconds of the bound Date, used directly as the
								// scheduler's timer value.
								timer = ((Date)convertedObj).getTime();
							} else {
								log.warn("'timer.date' is not a Date (" + convertedObj.getClass().getName() + ")");
							}
						}
					} catch (ConvertorException ex) {
						log.warn("Unable to convert 'timer.date'", ex);
					}
				} else {
					log.warn("Unable to find source attribute for export name : '" + expName + "'");
				}
			} else {
				log.warn("Unable to find source attribute because the export name is null");
			}
		} else {
			log.warn("'timer.date' is not set");
		}
		
		return timer;
	}

	/**
	 * Same resolution as findTimer but for a PluginTrigger. A null export name or a missing
	 * attribute returns null without a warning.
	 */
	private PluginTrigger findPluginTrigger(WorkflowItemWaitingEvent wfItem) {
		PluginTrigger trigger = null;
		
		BindingElement be = wfItem.getWatcherBindingElement();
		if (be != null) {
			String expName = be.getExportName();
			if (expName != null && !be.isExplicitlyNotBound()) {
				WorkflowTokenAttribute srcAtt = getAttribute(expName, workflowToken.getCurrentAttributeStack());
				if (srcAtt != null) {
					try {
						Object convertedObj = AttributesConverterHelper.convertAttributeValueToObject(srcAtt.getValue(), 
								srcAtt.getType(), workflowHandler.getVSOFactory());
						if (convertedObj != null) {
							if (convertedObj instanceof PluginTrigger) {
								trigger = (PluginTrigger)convertedObj;
							} else {
								log.warn("'trigger.ref' is not a Watcher (" + convertedObj.getClass().getName() + ")");
							}
						}
					} catch (ConvertorException ex) {
						log.warn("Unable to convert 'trigger.ref'", ex);
					}
				}
			}
		} else {
			log.warn("'trigger.ref' is not set");
		}
		
		return trigger;
	}
	
	/**
	 * Linear scan returning the first attribute with the given name. att is reset after each
	 * non-match so an exhausted loop returns null. atts must not be null.
	 */
	private WorkflowTokenAttribute getAttribute(String name, Collection atts) {
		WorkflowTokenAttribute att = null;
		Iterator iter = atts.iterator();
		while (iter.hasNext()) {
			att = (WorkflowTokenAttribute)iter.next();
			if (name.equals(att.getName())) {
				break;
			}
			att = null;
		}
		
		return att;
	}

	/**
	 * The item and global states become failed and the end date is stamped. The token is persisted
	 * before the action is logged and the handler's failed flag is set, which stops the execute
	 * loop.
	 */
	private void setWorkflowTokenAsFailed(String errorText) {
		workflowToken.setCurrentItemState("failed");
		workflowToken.setGlobalState("failed");
		workflowToken.setEndDate(new Date());
		workflowHandler.updateWorkflowToken();
		wfLogger.logWorkflowAction("Workflow has failed", errorText);
		workflowHandler.setIsFailed(true);
	}

	/**
	 * Returns the bound attribute's raw string value without conversion, or null when the binding
	 * is absent, unbound or unresolved.
	 */
	private String findLdapGroupName(WorkflowItemInput item) {
		BindingElement ldapBe = item.getLdapGroupBindingElement();
		if (ldapBe != null) {
			String expName = ldapBe.getExportName();
			if (expName != null && !ldapBe.isExplicitlyNotBound()) {
				WorkflowTokenAttribute srcAtt = getAttribute(expName, workflowToken.getCurrentAttributeStack());
				if (srcAtt != null) {
					return srcAtt.getValue();
				}
			}
		}
		
		return null;
	}

	/**
	 * Unlike findTimer, every failure returns null instead of failing the token, so the user
	 * interaction is created without a timeout.
	 */
	private Date findTimeoutDateName(WorkflowItemInput item) {
		Date timeoutDate = null;
		
		BindingElement ldapBe = item.getTimeoutDateBindingElement();
		if (ldapBe != null) {
			String expName = ldapBe.getExportName();
			if (expName != null && !ldapBe.isExplicitlyNotBound()) {
				WorkflowTokenAttribute srcAtt = getAttribute(expName, workflowToken.getCurrentAttributeStack());
				if (srcAtt != null) {
					try {
						Object convertedObj = AttributesConverterHelper.convertAttributeValueToObject(srcAtt.getValue(), 
								srcAtt.getType(), workflowHandler.getVSOFactory());
						if (convertedObj != null) {
							if (convertedObj instanceof Date) {
								timeoutDate = (Date)convertedObj;
							}
							else {
								timeoutDate = null;
								log.warn("'timeout.date' is not a Date (" + convertedObj.getClass().getName() + ")");
							}
						}
					} catch (ConvertorException ex) {
						timeoutDate = null;
						log.warn("Unable to convert 'timeout.date'", ex);
					}
				}
			}
		}
		
		return timeoutDate;
	}
	
	/**
	 * Remembers the last user name that passed the execution-rights check.
	 */
	private class UserLoginInfo {
		private String username;
		private boolean rightsAlreadyChecked;
	}
}
