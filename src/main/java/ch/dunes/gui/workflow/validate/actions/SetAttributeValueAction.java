/*
 * Quick fix that asks the user for a new value for a workflow attribute and stores it on the
 * attribute. The value comes from an EditorValueChooser built for the attribute's type. The
 * chooser is parented to the focused window and is given the workflow's factory.
 */
package ch.dunes.gui.workflow.validate.actions;

import ch.dunes.gui.editor.EditorValueChooser;
import ch.dunes.gui.workflow.editor.WorkflowEditorPanel;
import ch.dunes.gui.workflow.validate.QuickFixAction;
import ch.dunes.gui.workflow.validate.QuickFixException;
import ch.dunes.model.Attribute;
import ch.dunes.model.client.IVSOFactoryClient;
import ch.dunes.model.type.ConvertorException;
import ch.dunes.model.workflow.Workflow;

import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;

import javax.swing.FocusManager;

public class SetAttributeValueAction extends QuickFixAction {

    private Attribute attribute;

    private Workflow workflow;

    public SetAttributeValueAction(WorkflowEditorPanel workflowEditorPanel, Workflow workflow, Attribute att) {
        super("cmd.attribute.set-value", workflowEditorPanel, workflow, null);
        this.attribute = att;
        this.workflow = workflow;
    }

    public int execute(ActionEvent e) throws QuickFixException {
        Window window = FocusManager.getCurrentManager().getFocusedWindow();
        EditorValueChooser ch = null;
        // The cast throws ClassCastException if the workflow's factory is not an
        // IVSOFactoryClient.
        IVSOFactoryClient factory = (IVSOFactoryClient) workflow.getFactory();
        // The focused window is the chooser's owner. Frame and Dialog owners are each passed
        // through their own constructor, together with the attribute's type.
        if (window instanceof Frame) {
            ch = new EditorValueChooser((Frame) window, attribute.getType(), factory);
        } else if (window instanceof Dialog) {
            ch = new EditorValueChooser((Dialog) window, attribute.getType(), factory);
        }
        // The title names the expected type and the attribute. A result of 1 from show leads to
        // storing the chosen value; any other result leaves the attribute alone and returns
        // NOTHING.
        int ret = ch.show("Choose a '" + attribute.getType() + "' for attribute : " + attribute.getName(), "value",
                null);
        if (ret == 1) {
            try {
                // A ConvertorException from storing the chosen value is rethrown as a
                // QuickFixException that carries its message. Success returns REMOVE.
                attribute.setValue(ch.getEditorValue());
                return EXECUTION_RESULT_REMOVE;
            } catch (ConvertorException e1) {
                throw new QuickFixException("Cannot reset value, reason : " + e1.getMessage());
            }
        }
        return EXECUTION_RESULT_NOTHING;
    }

}
