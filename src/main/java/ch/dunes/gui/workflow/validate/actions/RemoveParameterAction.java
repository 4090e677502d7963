/*
 * Quick fix that deletes a script module parameter from the workflow, then refreshes the editor
 * tables when a panel is present.
 */
package ch.dunes.gui.workflow.validate.actions;

import ch.dunes.gui.workflow.editor.WorkflowEditorPanel;
import ch.dunes.gui.workflow.validate.QuickFixAction;
import ch.dunes.gui.workflow.validate.QuickFixException;
import ch.dunes.model.dunes.ScriptModuleParameter;
import ch.dunes.model.workflow.Workflow;

import java.awt.event.ActionEvent;

/**
 * Quick action that removes the specified parameter from the workflow.
 * 
 */
public class RemoveParameterAction extends QuickFixAction {

    private ScriptModuleParameter smp;

    public RemoveParameterAction(WorkflowEditorPanel workflowEditorPanel, Workflow workflow, ScriptModuleParameter smp) {
        super("cmd.parameter.delete", workflowEditorPanel, workflow, null);
        this.smp = smp;
    }

    public int execute(ActionEvent action) throws QuickFixException {
        // The same object is removed from both the input and the output parameter collections.
        // REMOVE is returned whichever collection held it, or if neither did.
        getWorkflow().getParameters().remove(smp);
        getWorkflow().getOutParameters().remove(smp);
        if (getWorkflowEditorPanel() != null) {
            getWorkflowEditorPanel().refreshTables();
        }
        return EXECUTION_RESULT_REMOVE;
    }
}
