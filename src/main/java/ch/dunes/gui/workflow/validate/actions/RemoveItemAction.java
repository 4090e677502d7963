/*
 * Quick fix that deletes a workflow item. With an editor panel open it removes the item's figure
 * through the panel; otherwise it removes the item directly from the workflow model.
 */
package ch.dunes.gui.workflow.validate.actions;

import ch.dunes.gui.workflow.WorkflowItemFigure;
import ch.dunes.gui.workflow.editor.WorkflowEditorPanel;
import ch.dunes.gui.workflow.validate.QuickFixAction;
import ch.dunes.gui.workflow.validate.QuickFixException;
import ch.dunes.model.workflow.Workflow;
import ch.dunes.model.workflow.WorkflowItem;

import java.awt.event.ActionEvent;

/**
 * Quick action that removes the specified item from the workflow.
 * 
 */
public class RemoveItemAction extends QuickFixAction {

    public RemoveItemAction(WorkflowEditorPanel workflowEditorPanel, Workflow workflow, WorkflowItem workflowItem) {
        super("cmd.item.delete", workflowEditorPanel, workflow, workflowItem);
    }

    public int execute(ActionEvent e) throws QuickFixException {
        // The figure is found by item name. If no figure exists, the action returns NOTHING and
        // the model is left unchanged.
        if (getWorkflowEditorPanel() != null) {
            WorkflowItemFigure fig = getWorkflowEditorPanel().getWorkflowView().getWorkflowItemFigureWithName(
                    getWorkflowItem().getName());
            if (fig == null)
                return EXECUTION_RESULT_NOTHING;
            // Removal goes through the panel with a one-element figure array, not through the
            // workflow model directly.
            getWorkflowEditorPanel().removeWorkflowItemFigure(new WorkflowItemFigure[] { fig });
        } else {
            getWorkflow().removeWorkflowItem(getWorkflowItem());
        }
        return EXECUTION_RESULT_REVALIDATE;
    }

}
