/*
 * Runs a condition item. It marks the token running, asks the handler's item runner to evaluate
 * the condition, and routes the token to the item's out name when the result is true or to its
 * alternative out name when it is false. A script failure marks the token and the handler failed
 * and skips routing.
 */
package ch.dunes.workflow.engine.mbean.runner;

import ch.dunes.model.workflow.WorkflowItemCondition;
import ch.dunes.workflow.engine.mbean.ScriptExecutionException;
import ch.dunes.workflow.engine.mbean.helper.WorkflowHandler;

import java.util.Date;

import org.jboss.logging.Logger;

public class WorkflowItemConditionRunner extends AbstractWorkflowItemRunner {

    private Logger log = Logger.getLogger(this.getClass().getName());

    public WorkflowItemConditionRunner(WorkflowHandler aHandler, WorkflowItemCondition anItem, boolean fromSubWorkflow) {
        super(aHandler, anItem, fromSubWorkflow);
    }

    @Override
    public void execute() {
        // This stays false if evaluation throws, but the failure path returns before the value is
        // used.
        boolean result = false;
        try {
            workflowToken.setGlobalState("running");
            workflowToken.setCurrentItemState("running");
            // The token is saved before evaluation so the running state is visible while the
            // script runs.
            workflowHandler.updateWorkflowToken();
            log.debug("\tExecution of conditionItem '" + item.getName() + "'.");
            result = workflowHandler.getWorkflowItemRunner().runWorkflowItemCondition((WorkflowItemCondition) item, workflowToken);
            log.debug("\tEND Execution of conditionItem '" + item.getName() + "' [result:'" + result + "'].");
        } catch (ScriptExecutionException scriptEx) {
            log.warn("Script condition execution error", scriptEx);
            workflowToken.setCurrentItemState("failed");
            workflowToken.setGlobalState("failed");
            workflowToken.setEndDate(new Date());
            workflowHandler.updateWorkflowToken();
            wfLogger.logWorkflowAction("Workflow has failed", scriptEx.getMessage());
            workflowHandler.setIsFailed(true);
        }

        // The method also returns here when the handler was canceled, leaving the current item
        // name unchanged.
        if (workflowHandler.isFailed() || workflowHandler.isCanceled()) {
            return;
        }

        if (result) {
            workflowToken.setCurrentItemName(item.getOutName());
            workflowToken.setCurrentItemStackForDisplay(item.getOutName());
        } else {
            workflowToken.setCurrentItemName(((WorkflowItemCondition) item).getAltOutName());
            workflowToken.setCurrentItemStackForDisplay(((WorkflowItemCondition) item).getAltOutName());
        }
        // Routing only changes the token in memory; the token is not saved here.
        workflowToken.setCurrentItemState("running");
    }
}
