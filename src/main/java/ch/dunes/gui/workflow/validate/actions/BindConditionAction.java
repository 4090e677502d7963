/*
 * QuickFixAction for a condition item: execute asks the user for a condition element, adds it to
 * the item, regenerates the item's script and refreshes the editor tables. It also implements
 * BindingMapEditorDelegate by forwarding each callback to WorkflowVariablesHelper or to the
 * workflow. Variables, attributes and parameters created in a binding editor are therefore added
 * to this action's workflow.
 */
package ch.dunes.gui.workflow.validate.actions;

import ch.dunes.gui.workflow.editor.BindingMapEditor;
import ch.dunes.gui.workflow.editor.BindingMapEditorDelegate;
import ch.dunes.gui.workflow.editor.ConditionElementChooser;
import ch.dunes.gui.workflow.editor.WorkflowEditorPanel;
import ch.dunes.gui.workflow.editor.WorkflowVariablesHelper;
import ch.dunes.gui.workflow.validate.QuickFixAction;
import ch.dunes.gui.workflow.validate.QuickFixException;
import ch.dunes.gui.workflow.validate.ValidationPanel;
import ch.dunes.model.Attribute;
import ch.dunes.model.client.IVSOFactoryClient;
import ch.dunes.model.dunes.ScriptModuleParameter;
import ch.dunes.model.workflow.ConditionElement;
import ch.dunes.model.workflow.Workflow;
import ch.dunes.model.workflow.WorkflowItem;
import ch.dunes.model.workflow.WorkflowItemGenericCondition;
import ch.dunes.util.Localizator;
import ch.dunes.vso.chooser.GenericChooser;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.util.Collection;

import javax.swing.FocusManager;

public class BindConditionAction extends QuickFixAction implements BindingMapEditorDelegate {
    
    private static Localizator _localizator = new Localizator(ValidationPanel.class.getClassLoader(), "ch/dunes/gui/workflow/validate/Validation");
    
    private GenericChooser m_currentChooser;
    private BindingMapEditor mapEditor;
    

    
    public BindConditionAction(WorkflowEditorPanel workflowEditorPanel, Workflow workflow, WorkflowItem item) {
        super("cmd.item.condition.bind", workflowEditorPanel, workflow, item);
    }

    /**
     * Created on first use as an input-binding editor titled with the item's display name, then
     * reused.
     */
    private BindingMapEditor getBindingMapEditor(){
        if(mapEditor == null){
            mapEditor = new BindingMapEditor(this, true);
            mapEditor.setCreationMask(6);
            mapEditor.setOriginTitle(getWorkflowItem().getDisplayName());
        }
        return mapEditor;
    }
    
    public int execute(ActionEvent e) throws QuickFixException {
        // Without an editor panel, the action neither opens the chooser nor changes the item, and
        // returns EXECUTION_RESULT_NOTHING.
        if(getWorkflowEditorPanel() != null){
            Window window = FocusManager.getCurrentManager().getFocusedWindow();
            // The cast requires the item to be a WorkflowItemGenericCondition; any other item type
            // throws ClassCastException here.
            WorkflowItemGenericCondition item = (WorkflowItemGenericCondition)getWorkflowItem();
            ConditionElement ce = ConditionElementChooser.chooseElement(window, item);
            // A null choice leaves the item unchanged. Otherwise the condition is added before
            // generateScript, so the regenerated script includes it.
            if(ce != null){
                ((WorkflowItemGenericCondition)getWorkflowItem()).addCondition(ce);
                item.generateScript();
                getWorkflowEditorPanel().refreshTables();
                // Revalidate so that the finding this action addressed can drop out of the
                // results.
                return EXECUTION_RESULT_REVALIDATE;
            }
        }
        return EXECUTION_RESULT_NOTHING;
    }
     
    
    
    //
    // BindingMapEditorDelegate implementation
    //
    
    public Collection getBindingVariables(BindingMapEditor editor, String type) {
        // Returns candidate variables of the requested type from the workflow, filtered by the
        // editor's input or output direction; no item is passed.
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
        // The cast assumes the workflow's factory is an IVSOFactoryClient and fails otherwise.
        return (IVSOFactoryClient)getWorkflow().getFactory();
    }

    public String getNextVariableName(BindingMapEditor editor, String base) {
        return WorkflowVariablesHelper.getNextVariable(getWorkflow(), base);
    }

    /**
     * Hands duplicate-name checking to the workflow. With no workflow, every name is accepted,
     * including empty or null ones.
     */
    public boolean isElementNameValid(BindingMapEditor editor, String name) {
        if (getWorkflow() != null) {
            return getWorkflow().checkDuplicateParameterName(null, name);
        } else {
            return true;
        }
    }
    
}
