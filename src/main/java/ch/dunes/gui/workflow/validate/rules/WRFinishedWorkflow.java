package ch.dunes.gui.workflow.validate.rules;

import ch.dunes.gui.workflow.validate.QuickFixAction;
import ch.dunes.gui.workflow.validate.ValidationElement;
import ch.dunes.gui.workflow.validate.ValidationRuleProcess;
import ch.dunes.gui.workflow.validate.actions.CreateEndItemAction;
import ch.dunes.gui.workflow.validate.actions.RemoveItemAction;
import ch.dunes.model.workflow.InvalideWorkflowException;
import ch.dunes.model.workflow.WorkflowItem;
import ch.dunes.model.workflow.WorkflowItemCondition;
import ch.dunes.model.workflow.WorkflowItemEnd;

import java.util.Collection;
import java.util.Hashtable;
import java.util.Vector;

public class WRFinishedWorkflow extends ValidationRuleProcess {

	/**
	 * Both fields are reused across runs and cleared at the start of validate(). The Vector
	 * returned is this field, so the next run empties a list a caller may still hold.
	 */
	private Vector errors = new Vector();
	private Hashtable connectionMap = new Hashtable();
	
	/**
	 * Perform the validation
	 * @return a list of all validation failures resulting from this validation.
	 */
	protected Collection<ValidationElement> validate() throws InvalideWorkflowException {
		errors.removeAllElements();
		connectionMap.clear();
		WorkflowItem wi = getWorkflow().getRootWorkflowItem();
		if(wi != null)
			navigateGraph(wi);
		return errors;
	}

	/**
	 * Check that all tasks finish on an end item and no IF blocks finish without doing anything
	 * @param item
	 */
	private void navigateGraph(WorkflowItem item) {
		if(item == null)
			return;
		// Visited items are keyed by name, which stops cycles. Items that share a name are walked
		// only once.
		if(connectionMap.get(item.getName()) != null)
			return;
		
		connectionMap.put(item.getName(), item);
		
		WorkflowItem out = item.getOutItem();
		if(out != null)
			navigateGraph(item.getOutItem());
		else 
		{
			// Any path that stops on a non-End item is an error. Code 0 asks the quick fix to add
			// the End on the main out link.
			if(!(item instanceof WorkflowItemEnd)) {
				QuickFixAction action = new CreateEndItemAction(getWorkflowEditorPanel(), getWorkflow(), item, 0);
				addError(errors, "Workflow doesn't end with an 'End' element", "Workflow must end on an 'end' element", item, action);	
			}
		}
			
		// The catch branch is followed whether or not the item has an out item.
		navigateGraph(item.getCatchItem());

		// For decisions, code 0 is the out (true) link and code 1 the alt (false) link.
		if(item instanceof WorkflowItemCondition) {
			WorkflowItem alt = ((WorkflowItemCondition)item).getAltOutItem();
			if(out == null && alt == null)
				{
					QuickFixAction action = new RemoveItemAction(getWorkflowEditorPanel(), getWorkflow(), item);
					addError(errors, "Decision without any linked tasks", "Decision without any linked tasks, useless decision.", item, action);
				}
			else if(alt == null)
				{
					QuickFixAction action = new CreateEndItemAction(getWorkflowEditorPanel(), getWorkflow(), item, 1);
					addError(errors, "Decision don't end on an 'End' element", "Decision without linked task on false transition, it's not a good practice.", item, action);
				}
			else if(out == null)
				{
					QuickFixAction action = new CreateEndItemAction(getWorkflowEditorPanel(), getWorkflow(), item, 0);
					addError(errors, "Decision don't end on an 'End' element", "Decision without linked task on true transition, it's not a good practice.", item, action);
					navigateGraph(alt);
				}
			else
				navigateGraph(alt);
		}

	}

	/**
	 * Return the name of this rule
	 * @return a non-null rule name.
	 */
	public String getRuleName() {
		return "All items linked";
	}
	
	

}
