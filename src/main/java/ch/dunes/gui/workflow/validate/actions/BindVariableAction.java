/*
 * Quick fix that adds a missing input or output binding to one workflow item by handing its
 * binding element to a BindingMapEditor. execute builds the editor on first use and asks it to
 * bind the element. The editor then calls back into this object, as its delegate, to list
 * candidate workflow variables, add new attributes or parameters to the workflow, name new
 * variables and check names for duplicates. The callbacks work on the workflow held by the base
 * action.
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
import ch.dunes.vso.chooser.GenericChooser;

import java.awt.event.ActionEvent;
import java.util.Collection;

/**
 * Action responsible to add a missing input/output variable into the binding
 * part of a workflow item.
 * 
 */
public class BindVariableAction extends QuickFixAction implements BindingMapEditorDelegate {

    /**
     * Built once for all instances from ValidationPanel's class loader and the
     * ch/dunes/gui/workflow/validate/Validation base path.
     */
    private static Localizator _localizator = new Localizator(ValidationPanel.class.getClassLoader(),
            "ch/dunes/gui/workflow/validate/Validation");

    /**
     * Binding direction, "in" or "out". The constructor replaces this default, and the value is
     * read only when the editor is first built.
     */
    private String type = "in";

    /**
     * Element handed to the editor on each execute.
     */
    private BindingElement bindingElement;

    private GenericChooser m_currentChooser;

    /**
     * Created on the first call to getBindingMapEditor and then reused, so its direction and title
     * are fixed by type at that moment.
     */
    private BindingMapEditor mapEditor;

    /**
     * Builds the editor lazily. The title is the item's display name, a newline and a direction
     * label. For example, type "out" gives isInput false and the output label, while a type that
     * is neither "in" nor "out" keeps isInput true and adds no label.
     */
    private BindingMapEditor getBindingMapEditor() {
        if (mapEditor == null) {
            String title;
            title = getWorkflowItem().getDisplayName() + "\n";
            boolean isInput = true;
            if (type.equals("in")) {
                title = title + "<x>Input parameter ";
                isInput = true;
            }
            if (type.equals("out")) {
                title = title + "<x>Output parameter ";
                isInput = false;
            }
            mapEditor = new BindingMapEditor(this, isInput);
            mapEditor.setOriginTitle(title);
        }
        return mapEditor;
    }

    public BindVariableAction(WorkflowEditorPanel workflowEditorPanel, Workflow workflow, WorkflowItem item,
            BindingElement bindingElement, String type) {
        super("cmd.item.variable.bind", workflowEditorPanel, workflow, item);
        this.bindingElement = bindingElement;
        this.type = type;
    }

    /**
     * Does nothing without an editor panel. When the editor reports the element as bound, the
     * panel's tables are refreshed so the new binding shows and REVALIDATE is returned; otherwise
     * the result is NOTHING.
     */
    public int execute(ActionEvent e) throws QuickFixException {
        if (getWorkflowEditorPanel() != null) {
            if (getBindingMapEditor().bindElementExternaly(bindingElement)) {
                getWorkflowEditorPanel().refreshTables();
                return EXECUTION_RESULT_REVALIDATE;
            }
        }
        return EXECUTION_RESULT_NOTHING;
    }

    /**
     * Delegate callback listing candidate variables for the given type. The direction comes from
     * the editor that asks, not from this action's type field.
     */
    public Collection getBindingVariables(BindingMapEditor editor, String type) {
        return WorkflowVariablesHelper.fillBindingVariables(getWorkflow(), null, type, editor.isInputBinding());
    }

    /**
     * These callbacks add whatever the editor creates directly to the workflow, so a new attribute
     * or parameter exists in the workflow before it is bound.
     */
    public void doAddAttribute(BindingMapEditor editor, Attribute att) {
        WorkflowVariablesHelper.addAttributeToWorkflow(getWorkflow(), att);
    }

    public void doAddInputParameter(BindingMapEditor editor, ScriptModuleParameter param) {
        WorkflowVariablesHelper.addInputParameterToWrofklow(getWorkflow(), param);
    }

    public void doAddOutputParameter(BindingMapEditor editor, ScriptModuleParameter param) {
        WorkflowVariablesHelper.addOutputParameterToWrofklow(getWorkflow(), param);
    }

    /**
     * Left empty; execute refreshes the panel tables itself after a successful bind.
     */
    public void didModifyBindings(BindingMapEditor editor) {

    }

    /**
     * The cast throws ClassCastException if the workflow's factory is not an IVSOFactoryClient.
     */
    public IVSOFactoryClient getFactory(BindingMapEditor editor) {
        return (IVSOFactoryClient) getWorkflow().getFactory();
    }

    /**
     * The next free variable name built from base is chosen by the workflow helper.
     */
    public String getNextVariableName(BindingMapEditor editor, String base) {
        return WorkflowVariablesHelper.getNextVariable(getWorkflow(), base);
    }

    /**
     * Duplicate checking covers the whole workflow through checkDuplicateParameterName, and its
     * boolean is returned unchanged.
     */
    public boolean isElementNameValid(BindingMapEditor editor, String name) {
        if (getWorkflow() != null) {
            return getWorkflow().checkDuplicateParameterName(null, name);
        }
        // When we have no workflow set this may mean the call come from a
        // script module, so just return true...
        return true;
    }
}
