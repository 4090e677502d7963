/*
 * Quick fix that rewrites part of a runnable item's script. It takes the text at a given offset,
 * as long as the word "Action", and replaces it with a System.getModule call for the given module.
 * It then refreshes the panel tables when present and asks for revalidation.
 */
package ch.dunes.gui.workflow.validate.actions;

import ch.dunes.gui.workflow.editor.WorkflowEditorPanel;
import ch.dunes.gui.workflow.validate.QuickFixAction;
import ch.dunes.gui.workflow.validate.QuickFixException;
import ch.dunes.model.workflow.Workflow;
import ch.dunes.model.workflow.WorkflowItem;
import ch.dunes.model.workflow.WorkflowItemRunnable;

import java.awt.event.ActionEvent;

/**
 * Quick action that replaces an old action call in the item script with a
 * module call.
 * 
 */
public class ReplaceOldAction extends QuickFixAction {

    /**
     * Offset into the script where the replaced text starts.
     */
    private int position;

    /**
     * Module name inserted between the quotes of the getModule call.
     */
    private String moduleName;

    public ReplaceOldAction(WorkflowEditorPanel workflowEditorPanel, Workflow workflow, WorkflowItem workflowItem,
            int pos, String moduleName) {
        super("cmd.action.replace", workflowEditorPanel, workflow, workflowItem);
        this.position = pos;
        this.moduleName = moduleName;
    }

    public int execute(ActionEvent action) throws QuickFixException {
        // Only runnable items carry script content here; any other item gives NOTHING.
        if (getWorkflowItem() instanceof WorkflowItemRunnable) {
            WorkflowItemRunnable wir = (WorkflowItemRunnable) getWorkflowItem();
            StringBuffer buffer = new StringBuffer(wir.getScriptContent());
            String replacement = "System.getModule(\"" + moduleName + "\")";
            // Replaces the six characters starting at position. With moduleName "m", script "x =
            // Action.run()" and position 4, the result is "x = System.getModule("m").run()". A
            // position past the script length makes StringBuffer.replace throw
            // StringIndexOutOfBoundsException.
            buffer.replace(position, position + "Action".length(), replacement);
            wir.setScriptContent(buffer.toString());
            if (this.getWorkflowEditorPanel() != null) {
                this.getWorkflowEditorPanel().refreshTables();
            }
            return EXECUTION_RESULT_REVALIDATE;
        }
        return EXECUTION_RESULT_NOTHING;
    }

}
