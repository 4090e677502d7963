/*
 * Quick fix that takes the user to a workflow item's script by asking the editor panel to select
 * that item, by name, with the "script" view.
 */
package ch.dunes.gui.workflow.validate.actions;

import ch.dunes.gui.workflow.editor.WorkflowEditorPanel;
import ch.dunes.gui.workflow.validate.QuickFixAction;
import ch.dunes.gui.workflow.validate.QuickFixException;
import ch.dunes.model.workflow.Workflow;
import ch.dunes.model.workflow.WorkflowItem;

import java.awt.event.ActionEvent;

/**
 * Quick action that opens the given workflow item to script edition.
 * 
 */
public class EditWorkflowItemScriptAction extends QuickFixAction {

    private int position;

    public EditWorkflowItemScriptAction(WorkflowEditorPanel workflowEditorPanel, Workflow workflow,
            WorkflowItem workflowItem, int pos) {
        super("cmd.item.script.edit", workflowEditorPanel, workflow, workflowItem);
        this.position = pos;
    }

    /**
     * Without a panel, or when the panel cannot select the item, nothing happens and NOTHING is
     * returned. A successful selection returns DISPOSE.
     */
    public int execute(ActionEvent e) throws QuickFixException {
        if (getWorkflowEditorPanel() != null) {
            if (getWorkflowEditorPanel().setSelectedItem(getWorkflowItem().getName(), "script")) {
                return EXECUTION_RESULT_DISPOSE;
            }
        }
        return EXECUTION_RESULT_NOTHING;
    }

}
