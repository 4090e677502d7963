/*
 * QuickFixAction that binds a workflow item's exception to a variable. It runs a binding map
 * editor on a fixed string element named errorCode and stores the chosen variable as the item's
 * exception binding name. The action keeps its own item and panel fields and overrides the
 * inherited getters. As a result, getWorkflow is derived from the current item on each call and
 * follows setWorkflowItem. The delegate callbacks forward to WorkflowVariablesHelper, so variables
 * created in the editor are added to that workflow.
 */
package ch.dunes.gui.workflow.validate.actions;

import ch.dunes.gui.workflow.editor.BindingMapEditor;
import ch.dunes.gui.workflow.editor.BindingMapEditorDelegate;
import ch.dunes.gui.workflow.editor.WorkflowEditorPanel;
import ch.dunes.gui.workflow.editor.WorkflowVariablesHelper;
import ch.dunes.gui.workflow.validate.QuickFixAction;
import ch.dunes.gui.workflow.validate.QuickFixException;
import ch.dunes.gui.workflow.validate.ValidationPanel;
import ch.dunes.model.Attribute;
import ch.dunes.model.client.IVSOFactoryClient;
import ch.dunes.model.dunes.ScriptModuleParameter;
import ch.dunes.model.workflow.BindingElement;
import ch.dunes.model.workflow.Workflow;
import ch.dunes.model.workflow.WorkflowItem;
import ch.dunes.util.Localizator;

import java.awt.event.ActionEvent;
import java.util.Collection;

public class BindExceptionAction extends QuickFixAction implements BindingMapEditorDelegate {

    private static Localizator _localizator = new Localizator(ValidationPanel.class.getClassLoader(), "ch/dunes/gui/workflow/validate/Validation");
    /**
     * Every execute call uses this same element object, and its bind variable is what execute
     * copies to the item.
     */
    private BindingElement bindingElement = new BindingElement("errorCode", null, "string");
    private BindingMapEditor mapEditor;
    private WorkflowItem workflowItem;
    private WorkflowEditorPanel workflowEditorPanel;
    private boolean isInput;

    /**
     *  Creates a new instance of BindExceptionAction
     */
    public BindExceptionAction(WorkflowEditorPanel workflowEditorPanel, WorkflowItem item, boolean isInput) {
        // item must not be null, because its workflow is read before any field is set.
        super("cmd.item.exception.bind", workflowEditorPanel, item.getWorkflow(), item);
        this.workflowEditorPanel = workflowEditorPanel;
        this.workflowItem = item;
        this.isInput = isInput;
    }

    /**
     * Built on first use with the direction given to the constructor, then kept for later calls.
     * The origin title is the item's display name, a newline and a fixed label.
     */
    private BindingMapEditor getBindingMapEditor() {
        if (mapEditor == null) {
            String title = getWorkflowItem().getDisplayName() + "\n";
            title += "<x>Exception attribute binding ";
            mapEditor = new BindingMapEditor(this, isInput);

            mapEditor.setOriginTitle(title);
        }
        return mapEditor;
    }

    public int execute(ActionEvent e) throws QuickFixException {
        // Because of the short-circuit, no editor is created or shown when there is no panel. If
        // bindElementExternaly returns false, the item is left untouched.
        if (getWorkflowEditorPanel() != null && getBindingMapEditor().bindElementExternaly(bindingElement)) {
            workflowItem.setExceptionBindingName(bindingElement.getBindVariable());
            getWorkflowEditorPanel().refreshTables();
            // Unlike the other actions here, success returns EXECUTION_RESULT_REMOVE rather than
            // EXECUTION_RESULT_REVALIDATE.
            return EXECUTION_RESULT_REMOVE;
        }
        return EXECUTION_RESULT_NOTHING;
    }


    // --------------------------------------------
    //    BindingMapEditorDelegate implementation
    // --------------------------------------------
    //
    public Collection getBindingVariables(BindingMapEditor editor, String type) {
        return WorkflowVariablesHelper.fillBindingVariables(getWorkflow(), null, type, editor.isInputBinding());
    }

    public void doAddAttribute(BindingMapEditor editor, Attribute att) {
        WorkflowVariablesHelper.addAttributeToWorkflow(getWorkflow(), att);
    }

    public void doAddInputParameter(BindingMapEditor editor, ScriptModuleParameter param) {
        WorkflowVariablesHelper.addInputParameterToWrofklow(getWorkflow(), param);
    }

    public void doAddOutputParameter(BindingMapEditor editor, ScriptModuleParameter param) {
        WorkflowVariablesHelper.addOutputParameterToWrofklow(getWorkflow(), param);
    }

    public void didModifyBindings(BindingMapEditor editor) {
    }

    public IVSOFactoryClient getFactory(BindingMapEditor editor) {
        return (IVSOFactoryClient) getWorkflow().getFactory();
    }

    public String getNextVariableName(BindingMapEditor editor, String base) {
        return WorkflowVariablesHelper.getNextVariable(getWorkflow(), base);
    }

    /**
     * Unlike the condition action, this rejects null and empty names before the duplicate check.
     * With no workflow, any non-empty name passes.
     */
    public boolean isElementNameValid(BindingMapEditor editor, String name) {
        if (name != null && name.length() != 0) {
            if (getWorkflow() != null) {
                return getWorkflow().checkDuplicateParameterName(null, name);
            } else {
                return true;
            }
        } else {
            return false;
        }
    }
    // --------------------------------------------

    public WorkflowItem getWorkflowItem() {
        return workflowItem;
    }

    public void setWorkflowItem(WorkflowItem workflowItem) {
        this.workflowItem = workflowItem;
    }

    public WorkflowEditorPanel getWorkflowEditorPanel() {
        return workflowEditorPanel;
    }

    public void setWorkflowEditorPanel(WorkflowEditorPanel workflowEditorPanel) {
        this.workflowEditorPanel = workflowEditorPanel;
    }

    /**
     * Returns null when no item is set, so the delegate methods that use the workflow rely on an
     * item being present.
     */
    public Workflow getWorkflow() {
        if (workflowItem != null) {
            return workflowItem.getWorkflow();
        }
        return null;
    }
}
