/*
 * Runs a workflow token through a stack of nested workflows, one level per loop pass. Each pass
 * loads the workflow whose id is on top of the local execution stack, runs it with a new
 * WorkflowRunner, and pops it. If an enclosing workflow remains, popParametersAndWorkflow pops the
 * token's own stacks and moves the finished workflow's outputs into the caller's item, or sends
 * control to a catch item after a failure. When the loop ends, the token is marked completed or
 * failed unless it was canceled or is waiting on a signal.
 */
package ch.dunes.workflow.engine.mbean.runner;

import ch.dunes.model.client.VSOFactoryClient;
import ch.dunes.model.workflow.IdStack;
import ch.dunes.model.workflow.Workflow;
import ch.dunes.model.workflow.WorkflowItem;
import ch.dunes.model.workflow.WorkflowToken;
import ch.dunes.model.workflow.WorkflowTokenAttribute;
import ch.dunes.util.DunesServerException;
import ch.dunes.workflow.engine.mbean.ScriptExecutionException;
import ch.dunes.workflow.engine.mbean.helper.WorkflowHandler;
import ch.dunes.workflow.engine.mbean.helper.WorkflowLogger;
import ch.dunes.workflow.engine.mbean.helper.WorkflowTokenStackHelper;

import java.rmi.RemoteException;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;

import org.jboss.logging.Logger;

public class WorkflowTokenRunner
{
	private Logger          log                     = Logger.getLogger(this.getClass().getName());
	private WorkflowHandler workflowHandler         = null;
	private WorkflowToken   workflowToken           = null;
	private WorkflowLogger  wfLogger                = null;
	private VSOFactoryClient factory;
	/**
	 * The top of this stack is the workflow to run next; each non-final pass pops it and the
	 * token's own execution stack once each, keeping them in step.
	 */
	private IdStack         wfExecutionStack        = null;
	/**
	 * Set once the top-level workflow has been popped or the handler waits on a signal, which ends
	 * the loop in execute.
	 */
	private boolean         workflowTokenCompleted  = false;
	/**
	 * Replaced on every pass, so it holds the runner of the most recently executed level.
	 */
	private WorkflowRunner  workflowRunner          = null;


	public WorkflowTokenRunner(WorkflowHandler aHandler)
	{
		this.workflowHandler = aHandler;
		this.workflowToken   = aHandler.getWorkflowToken();
		this.wfLogger        = aHandler.getWorkflowLogger();
		this.factory         = aHandler.getVSOFactory();

		this.wfExecutionStack = new IdStack(workflowToken.getWfExecutionStack());
	}

	public void execute() throws ScriptExecutionException, InterruptedException, DunesServerException, RemoteException
	{		
		//----
		// The first time a workflow is executed, the current script is executed
		// and if it succeeds, the next script when the current completes...

		if (workflowHandler.isResumed())
		{
			// A resumed token keeps its earlier start date, so only a log entry is written.
			wfLogger.logWorkflowAction("Workflow is resumed", null);
		}
		else
		{
			workflowToken.setStartDate(new Date());
			workflowHandler.updateWorkflowToken();
			wfLogger.logWorkflowAction("Workflow has started", null);
		}



		// Cancellation or a signal wait reported by the handler stops the loop before the next
		// level starts.
		while ((wfExecutionStack.hasMoreElement()) && (!workflowTokenCompleted) && workflowHandler.isNotCanceledNorWaitingOnSignal())
		{
			//------
			log.debug("--CurrentStack: (" + workflowToken.getId() + ")");
			WorkflowDisplayer.displayWorkflowTokenAttributes(log, workflowToken.getCurrentAttributeStack());
			//------
			
			Workflow currWorkflow = factory.getWorkflowForId(wfExecutionStack.getLastStackId());
			
            currWorkflow.getWorkflowItems();
            workflowRunner = new WorkflowRunner(workflowHandler, currWorkflow, workflowToken.isInSubWorkflow());
            workflowRunner.execute();
			// The finished level is popped whatever its outcome. Example: with stack [A, B], where
			// B was called from an item of A, pass one runs B, pops it, finds A on top and binds
			// B's outputs into A's calling item; pass two runs A, pops it, finds no id left and
			// marks the token completed.
			wfExecutionStack.popId();


			// Nothing more to execute (return to top-level workflow)
			if ((wfExecutionStack.getLastStackId() == null) || workflowHandler.isWaitingOnSignal())
				workflowTokenCompleted = true;
			else
			{
				// Outputs are carried back only while an enclosing workflow remains and no signal
				// wait is pending.
				popParametersAndWorkflow();
				workflowHandler.updateWorkflowToken();
			}
		} // while (wfExecutionStack.hasMoreElement())...
		
		if (workflowHandler.isNotFailedNorCanceledNorWaitingOnSignal())
		{
			workflowToken.setGlobalState("completed");
			workflowToken.setEndDate(new Date());
			workflowHandler.updateWorkflowTokenState();

			wfLogger.logWorkflowAction("Workflow is completed", null);
		}
		else if (workflowHandler.isFailed())
		{
			// A set end date means this failure was already recorded, so the state, end date and
			// log entry are not written twice.
			if (workflowToken.getEndDate() == null) // not already failed...
			{
				workflowToken.setGlobalState("failed");
				workflowToken.setEndDate(new Date());
				workflowHandler.updateWorkflowTokenState();

				wfLogger.logWorkflowAction("Workflow has failed", workflowToken.getException());
			}
		}
	}

	/**
	 * Accessor on the WorkflowRunner currently associated with the WorkflowTokenRunner.
	 * @return WorkflowRunner null if not yet associated (execute() was not called).
	 */
	public WorkflowRunner getWorkflowRunner()
	{
		return workflowRunner;
	}


	// ========================================================================	


	private void popParametersAndWorkflow()
	{
		//------------------------------------------------
		// Execution output parameters of the workflow that is over
		// (to be added to the current workflow)...

		Collection<WorkflowTokenAttribute> previousAttributes = workflowToken.popAttributesFromStack();
		//------------------------------------------------
		// Refresh state of the workflow that is on the top of the stack...
		// including in the case of a subworkflow...

		workflowToken.popExecutionWf();

		// Read after popExecutionWf, so this is the enclosing workflow that called the one just
		// finished.
		String newWfId = workflowToken.getCurrentWfExecution();
        Workflow newWorkflow = null;
        try
        {
            newWorkflow = factory.getWorkflowForId(newWfId);
            // fetch the complete Workflow object (including the Item objects)
            newWorkflow.getWorkflowItems();
        }
        catch (Exception ex)
        {
            // A failed lookup is only logged; the item stacks below are still popped, so the token
            // moves up a level with no outputs bound.
            log.warn("Unable to fetch workflow for id '" + newWfId + "'", ex);
            newWorkflow = null;
        }

		workflowToken.popItemName();
		// After popItemName this is the caller's item that launched the finished workflow, where
		// its outputs are bound.
		String currItemName = workflowToken.getCurrentItemName();
		workflowToken.popItemStackForDisplay();
		workflowToken.popItemDisplayName();
        
//-------
log.debug("[WorkflowTokenRunner(Pop-currentItem)] ItemNameStack : '" + workflowToken.getItemNameStack() + "'");
//-------
		
		if (newWorkflow != null)
		{
			WorkflowItem item = newWorkflow.findItemWithName(currItemName);

			if (item != null) // found current item
			{
			    WorkflowTokenStackHelper.populateOutBindings(item, previousAttributes, workflowToken, workflowHandler);
				//------------------------------------------------
	
			    workflowToken.getWorkflowTokenContent().storeAsXml();

				// If item terminated because of a failure, the (exception catched) workflow item
				// may be settled...
				if (workflowHandler.isFailed())
				{
					// A caught failure moves control to the catch item and clears the failed flag;
					// the exception text is copied into its binding before setException clears it.
					if (item.isExceptionCatched() == true)
					{
						String catchItemName = item.getCatchName();
						workflowToken.setCurrentItemName(catchItemName);
						workflowToken.setCurrentItemStackForDisplay(catchItemName);
						workflowToken.setCurrentItemState("running");
						workflowHandler.setIsFailed(false);
						populateExceptionBinding(item);
						workflowToken.setException("");
					}
				}
				else
					workflowToken.setCurrentItemName(item.getOutName());
			}
			else
			{
				log.warn("Unable to populate output bindings (can't find item for name '" + currItemName + "')");
			}
		}
		else
		{
			log.warn("Unable to populate output bindings (workflow not found)");
		}
	}


	/**
	 * With no binding name, no attribute stack or no matching attribute, nothing changes;
	 * otherwise only the first match is written and stored.
	 */
	private void populateExceptionBinding(WorkflowItem item)
	{
		Collection attributes = workflowToken.getCurrentAttributeStack();
		
		if ((item.getExceptionBindingName() == null) || (attributes == null))
			return;
			
		Iterator iter = attributes.iterator();
		while (iter.hasNext())
		{
			WorkflowTokenAttribute att = (WorkflowTokenAttribute) iter.next();

			if (att.getName().equals(item.getExceptionBindingName()))
			{
				att.setValue(workflowToken.getException());
				workflowToken.storeAttributes();
	
				return; // done !
			}
		}
	}
}
