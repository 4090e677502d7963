/*
 * Quick fix that deletes bindings, matched by parameter name, from either the input or the output
 * binding collection of one workflow item, as chosen by isInput, and then asks for revalidation.
 */
package ch.dunes.gui.workflow.validate.actions;

import ch.dunes.gui.workflow.editor.WorkflowEditorPanel;
import ch.dunes.gui.workflow.validate.QuickFixAction;
import ch.dunes.gui.workflow.validate.QuickFixException;
import ch.dunes.model.workflow.BindingElement;
import ch.dunes.model.workflow.Workflow;
import ch.dunes.model.workflow.WorkflowItem;

import java.awt.event.ActionEvent;
import java.util.Collection;
import java.util.Iterator;

/**
 * Quick action that removes the named binding from the workflow item.
 * 
 */
public class RemoveBindingAction extends QuickFixAction {

    /**
     * Compared with equals against each binding element's name.
     */
    private String parameterName;

    private boolean isInput;

    public RemoveBindingAction(WorkflowEditorPanel workflowEditorPanel, Workflow workflow, WorkflowItem workflowItem,
            String pName, boolean pIsInput) {
        super("cmd.binding.remove", workflowEditorPanel, workflow, workflowItem);
        this.parameterName = pName;
        this.isInput = pIsInput;
    }

    public int execute(ActionEvent e) throws QuickFixException {
        // Every element with a matching name is removed, not just the first. Removal goes through
        // the iterator so the collection is not changed behind the loop. A null collection is
        // skipped, and REVALIDATE is returned even when nothing matched.
        if (isInput) {
            Collection in = getWorkflowItem().getInBinding();
            if (in != null) {
                Iterator iter = in.iterator();
                while (iter.hasNext()) {
                    BindingElement be = (BindingElement) iter.next();
                    if (be.getName().equals(parameterName)) {
                        iter.remove();
                    }
                }
            }
        } else {
            // Same scan as above, applied to the output bindings.
            Collection out = getWorkflowItem().getOutBinding();
            if (out != null) {
                Iterator iter = out.iterator();
                while (iter.hasNext()) {
                    BindingElement be = (BindingElement) iter.next();
                    if (be.getName().equals(parameterName)) {
                        iter.remove();
                    }
                }
            }
        }
        return EXECUTION_RESULT_REVALIDATE;
    }

}
