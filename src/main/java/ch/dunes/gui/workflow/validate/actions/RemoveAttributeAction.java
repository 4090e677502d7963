/*
 * Quick fix that deletes one attribute from the workflow's attribute collection, then refreshes
 * the editor tables when a panel is present.
 */
package ch.dunes.gui.workflow.validate.actions;

import ch.dunes.gui.workflow.editor.WorkflowEditorPanel;
import ch.dunes.gui.workflow.validate.QuickFixAction;
import ch.dunes.gui.workflow.validate.QuickFixException;
import ch.dunes.model.Attribute;
import ch.dunes.model.workflow.Workflow;

import java.awt.event.ActionEvent;

/**
 * Quick action that removes the specified attribute from the workflow.
 * 
 */
public class RemoveAttributeAction extends QuickFixAction {

    private Attribute attribute;

    public RemoveAttributeAction(WorkflowEditorPanel workflowEditorPanel, Workflow workflow, Attribute attribute) {
        super("cmd.attribute.delete", workflowEditorPanel, workflow, null);
        this.attribute = attribute;
    }

    /**
     * Removal goes straight through the collection returned by getAttributes. REMOVE is returned
     * whether or not the attribute was found.
     */
    public int execute(ActionEvent e) throws QuickFixException {
        getWorkflow().getAttributes().remove(attribute);
        if (getWorkflowEditorPanel() != null) {
            getWorkflowEditorPanel().refreshTables();
        }
        return EXECUTION_RESULT_REMOVE;
    }

}
