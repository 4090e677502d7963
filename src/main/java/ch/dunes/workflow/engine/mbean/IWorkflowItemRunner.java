package ch.dunes.workflow.engine.mbean;

import ch.dunes.model.workflow.WorkflowItemCondition;
import ch.dunes.model.workflow.WorkflowItemTask;
import ch.dunes.model.workflow.WorkflowToken;

/**
 * Runs the scripts of the workflow items that hold one: conditions and tasks.
 */
public interface IWorkflowItemRunner
{
   /**
    * Runs the condition's script in the token's context.
    *
    * @return the branch to follow: true or false
    */
   public boolean runWorkflowItemCondition(WorkflowItemCondition pRunnable, WorkflowToken pToken)
         throws ScriptExecutionException;

   /**
    * Runs the task's script in the token's context.
    */
   public void runWorkflowItemTask(WorkflowItemTask pItem, WorkflowToken pToken) throws ScriptExecutionException;
}
