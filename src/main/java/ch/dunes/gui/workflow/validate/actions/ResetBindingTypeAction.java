/*
 * Quick fix that overwrites the type of one binding element with a type fixed when the action was
 * built, without prompting the user.
 */
package ch.dunes.gui.workflow.validate.actions;

import ch.dunes.gui.workflow.editor.WorkflowEditorPanel;
import ch.dunes.gui.workflow.validate.QuickFixAction;
import ch.dunes.gui.workflow.validate.QuickFixException;
import ch.dunes.model.workflow.BindingElement;
import ch.dunes.model.workflow.Workflow;
import ch.dunes.model.workflow.WorkflowItem;

import java.awt.event.ActionEvent;

/**
 * Quick action that resets the type of the specified binding element.
 * 
 */
public class ResetBindingTypeAction extends QuickFixAction {

    private BindingElement bindingElement;

    /**
     * Type written to the element on execute.
     */
    private String type;

    public ResetBindingTypeAction(WorkflowEditorPanel workflowEditorPanel, Workflow workflow,
            WorkflowItem workflowItem, BindingElement be, String newType) {
        super("cmd.binding.reset", workflowEditorPanel, workflow, workflowItem);
        this.bindingElement = be;
        this.type = newType;
    }

    /**
     * The type is set on the element object itself, and REMOVE is always returned.
     */
    public int execute(ActionEvent action) throws QuickFixException {
        bindingElement.setType(type);
        return EXECUTION_RESULT_REMOVE;
    }

}
