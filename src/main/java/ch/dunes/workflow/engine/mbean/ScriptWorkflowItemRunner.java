/*
 * Runs workflow conditions and tasks as scripts. Each call wraps the item in a new
 * WorkflowScriptRunner and executes it against the token. A condition returns the runner's boolean
 * result.
 */
package ch.dunes.workflow.engine.mbean;

import ch.dunes.model.workflow.WorkflowItemCondition;
import ch.dunes.model.workflow.WorkflowItemRunnable;
import ch.dunes.model.workflow.WorkflowItemTask;
import ch.dunes.model.workflow.WorkflowToken;

/**
 * Item runner that executes script in workflow context
 */
public class ScriptWorkflowItemRunner implements IWorkflowItemRunner
{

   /**
    * Set to true just before execute and back to false after it returns.
    */
   private boolean executing = false;

   /** {@inheritDoc} */
   public boolean runWorkflowItemCondition(WorkflowItemCondition pRunnable, WorkflowToken pToken)
         throws ScriptExecutionException
   {
      boolean result = false;
      executing = true;
      // The condition must also be a WorkflowItemRunnable for this cast to succeed.
      WorkflowScriptRunner runner = new WorkflowScriptRunner((WorkflowItemRunnable) pRunnable, null);
      result = runner.execute(pToken);
      executing = false;
      return result;
   }

   /** {@inheritDoc} */
   public void runWorkflowItemTask(WorkflowItemTask pItem, WorkflowToken pToken) throws ScriptExecutionException
   {
      executing = true;
      WorkflowScriptRunner runner = new WorkflowScriptRunner((WorkflowItemRunnable) pItem, null);
      runner.execute(pToken);
      executing = false;
   }

}
