/*
 * Quick fix for a parameter whose type is unknown. It asks the user to choose a replacement from
 * the types the shared TypeConverter offers for the parameter's role, and then sets that type on
 * the parameter.
 */
package ch.dunes.gui.workflow.validate.actions;

import ch.dunes.gui.StringListChooser;
import ch.dunes.gui.workflow.editor.WorkflowEditorPanel;
import ch.dunes.gui.workflow.validate.QuickFixAction;
import ch.dunes.gui.workflow.validate.QuickFixException;
import ch.dunes.model.IParameter;
import ch.dunes.model.type.TypeConverter;
import ch.dunes.model.workflow.Workflow;

import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;

import javax.swing.FocusManager;

public class ChangeTypeAction extends QuickFixAction {

    /**
     * Role codes passed as pType. They select which list of types the chooser offers: input,
     * output or attribute types.
     */
    public static final int TYPE_INPUT = 1;

    public static final int TYPE_OUTPUT = 2;

    public static final int TYPE_ATTRIBUTE = 3;

    private IParameter parameter;

    private int parameterType;

    /**
     * Unknown type, shown in the chooser title.
     */
    private String oldType;

    public ChangeTypeAction(WorkflowEditorPanel workflowEditorPanel, Workflow workflow, IParameter parameter, int pType,
            String oldType) {
        // No workflow item is passed because this fix works on a workflow-level parameter.
        super("cmd.parameter.set-type", workflowEditorPanel, workflow, null);
        this.parameter = parameter;
        this.parameterType = pType;
        this.oldType = oldType;
    }

    public int execute(ActionEvent e) throws QuickFixException {
        // The chooser is parented to the focused window. A Dialog is used as the owner directly, a
        // Frame is cast, and any other window, or no window, gives a null Frame owner.
        Window window = FocusManager.getCurrentManager().getFocusedWindow();
        StringListChooser chooser = null;
        String newType = null;
        String allTypes[] = null;

        if (this.parameterType == TYPE_INPUT)
            allTypes = TypeConverter.getSharedConverter().getAvailableInputTypes();
        else if (this.parameterType == TYPE_OUTPUT)
            allTypes = TypeConverter.getSharedConverter().getAvailableOutputTypes();
        else if (this.parameterType == TYPE_ATTRIBUTE)
            allTypes = TypeConverter.getSharedConverter().getAvailableAttributesTypes();

        if (window instanceof Dialog) {
            chooser = new StringListChooser((Dialog) window);
        } else {
            chooser = new StringListChooser((Frame) (window instanceof Frame ? window : null));
        }
        // A null result from show leaves the parameter untouched and returns NOTHING. A chosen
        // type is set on the parameter and the action reports REMOVE.
        newType = chooser.show("Unknown type : " + oldType, "Type", allTypes);
        if (newType != null) {
            this.parameter.setType(newType);
            return EXECUTION_RESULT_REMOVE;
        }
        return EXECUTION_RESULT_NOTHING;
    }
}
