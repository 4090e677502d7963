/*
 * QuickFixAction that adds a missing binding for one parameter to a workflow item and then lets
 * the user bind it to a variable. execute creates a BindingElement from the stored name and type.
 * It adds the element to the item's input or output bindings according to isInput, then passes it
 * to BindVariableAction with the matching direction.
 */
package ch.dunes.gui.workflow.validate.actions;

import ch.dunes.gui.workflow.editor.WorkflowEditorPanel;
import ch.dunes.gui.workflow.validate.QuickFixAction;
import ch.dunes.gui.workflow.validate.QuickFixException;
import ch.dunes.model.workflow.BindingElement;
import ch.dunes.model.workflow.Workflow;
import ch.dunes.model.workflow.WorkflowItem;

import java.awt.event.ActionEvent;

public class AddBindingAction extends QuickFixAction {

    
    private String parameterName;
    private String parameterType;
    private boolean isInput;
    
    public AddBindingAction(WorkflowEditorPanel workflowEditorPanel, Workflow workflow, WorkflowItem item, String parameterName, String parameterType, boolean isInput) {
        super("cmd.binding.add", workflowEditorPanel, workflow, item);
        this.parameterName = parameterName;
        this.parameterType = parameterType;
        this.isInput = isInput;
    }

    public int execute(ActionEvent e) throws QuickFixException {
        BindingElement be = new BindingElement(parameterName, null, parameterType);
         int ret = 0;
        if(isInput){
            getWorkflowItem().addInBinding(be);
            BindVariableAction dba = new BindVariableAction(getWorkflowEditorPanel(), getWorkflow(), getWorkflowItem(), be, "in");
            ret= dba.execute(e);
        }else{
            getWorkflowItem().addOutBinding(be);
            BindVariableAction dba = new BindVariableAction(getWorkflowEditorPanel(),getWorkflow(), getWorkflowItem(), be, "out");
            ret= dba.execute(e);
        }
        // Revalidation is requested whatever the delegate returned, because either branch has
        // already added a binding to the item.
        return EXECUTION_RESULT_REVALIDATE;
    }
    
   
    
}
