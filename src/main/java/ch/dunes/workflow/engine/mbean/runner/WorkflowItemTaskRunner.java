/*
 * Runs one task item and picks the next item. It marks the token running and saves it, then
 * delegates the script to the handler's item runner. On a script error it routes to the item's
 * catch item if the item catches errors, or else fails the handler. Unless the handler is failed
 * or canceled, it sets the next item from the catch name or the out name. When there is neither,
 * it marks the token completed and saves it.
 */
package ch.dunes.workflow.engine.mbean.runner;

import ch.dunes.model.workflow.WorkflowItemTask;
import ch.dunes.workflow.engine.mbean.ScriptExecutionException;
import ch.dunes.workflow.engine.mbean.helper.WorkflowHandler;

import org.jboss.logging.Logger;

/**
 * Handler for running a task.
 * 
 */
public class WorkflowItemTaskRunner extends AbstractWorkflowItemRunner {

	/**
	 * Logger.
	 */
	private Logger log = Logger.getLogger(getClass().getName());

	/**
	 * Constructor.
	 */
	public WorkflowItemTaskRunner(WorkflowHandler aHandler, WorkflowItemTask anItem, boolean fromSubWorkflow) {
		super(aHandler, anItem, fromSubWorkflow);
	}

	/**
	 * Execute.
	 */
	public void execute() {
		String display = workflowToken.getDisplayTitle() + " / '" + item.getDisplayName() + "'(" + item.getName() + ")";
		String catchItemName = null;
		try {
			workflowToken.setGlobalState("running");
			workflowToken.setCurrentItemState("running");
			workflowHandler.updateWorkflowToken();
			log.debug("\tExecution of item : " + display);
			workflowHandler.getWorkflowItemRunner().runWorkflowItemTask((WorkflowItemTask) item, workflowToken);
			log.debug("\tEND Execution of item : " + display);
		} catch (ScriptExecutionException scriptEx) {
			log.warn("Script execution error on workflow : " + display + " : " + scriptEx.getMessage());
			log.debug("Script execution error stack", scriptEx);
			// check if need to catch the error
			if (item.isExceptionCatched()) {
				catchItemName = item.getCatchName();
			} else {
				workflowHandler.setIsFailed(true);
			}
		}
		// manage output
		if ((!workflowHandler.isFailed()) && (!workflowHandler.isCanceled())) {
			String outItemName = null;
			// check for an exception output
			if (catchItemName != null) {
				outItemName = catchItemName;
			} else {
				outItemName = item.getOutName();
			}
			// check if there is an output
			if ((outItemName != null) && (!outItemName.equals(""))) {
				workflowToken.setCurrentItemName(outItemName);
				workflowToken.setCurrentItemStackForDisplay(outItemName);
				workflowToken.setCurrentItemState("running");
			} else {
				workflowToken.setCurrentItemName("__item-completed__");
				workflowToken.setCurrentItemStackForDisplay("__item-completed__");
				workflowToken.setCurrentItemState("completed");
				// save last item before the end
				workflowHandler.updateWorkflowToken();
			}
		}
	}
}
