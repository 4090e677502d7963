/*
 * Finds workflow items that cannot be reached from the root item. A depth-first walk from the root
 * records each visited item by name. It follows the out item, then the alternative out item for a
 * condition or the catch item for any other item. Every item in the workflow list whose name was
 * never recorded is then reported as a warning, with a fix that removes it. A missing root is
 * reported as an error instead of a walk.
 */
package ch.dunes.gui.workflow.validate.rules;

import ch.dunes.gui.workflow.validate.QuickFixAction;
import ch.dunes.gui.workflow.validate.ValidationElement;
import ch.dunes.gui.workflow.validate.ValidationRuleProcess;
import ch.dunes.gui.workflow.validate.actions.RemoveItemAction;
import ch.dunes.model.workflow.InvalideWorkflowException;
import ch.dunes.model.workflow.WorkflowItem;
import ch.dunes.model.workflow.WorkflowItemCondition;

import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

public class WRLinkedItems extends ValidationRuleProcess {

	public WRLinkedItems() {
	}
	
	/**
	 * Perform the validation
	 * @return a list of all validation failures resulting from this validation.
	 */
	protected Collection<ValidationElement> validate() throws InvalideWorkflowException {
		Vector errors = new Vector();

		Hashtable connectionMap = new Hashtable();
		WorkflowItem wi = getWorkflow().getRootWorkflowItem();
		// With no root nothing is recorded, so every item is also warned about as unreachable
		// below.
		if(wi == null)
		{
			addError(errors, "No root item set", "Connect 'Start' with an item", null, null);
		}
		else
			navigateGraph(connectionMap, wi);
		
		Collection items = getWorkflow().getWorkflowItems();
		Iterator iter = items.iterator();
		while (iter.hasNext()) 
		{
			WorkflowItem item = (WorkflowItem) iter.next();
			if(connectionMap.get(item.getName()) == null)
			{
				QuickFixAction action = new RemoveItemAction(getWorkflowEditorPanel(), getWorkflow(), item);
				addWarning(errors, "Item '" + item.getDisplayName() + "' unreachable", "This item will never be called", item, action);
			}
		}
		
		return errors;
	}

	private void navigateGraph(Hashtable connectionMap, WorkflowItem item)
	{
		if(item == null)
			return;
		// The visited-name check ends the walk on loops in cyclic graphs and stops shared items
		// from being walked twice.
		if(connectionMap.get(item.getName()) != null)
			return;
		
		connectionMap.put(item.getName(), item);
		
		navigateGraph(connectionMap, item.getOutItem());
		
		if(item instanceof WorkflowItemCondition)
		{
			navigateGraph(connectionMap, ((WorkflowItemCondition)item).getAltOutItem());
		}
		else 
			navigateGraph(connectionMap, item.getCatchItem());
}

	/**
	 * Return the name of this rule
	 * @return a non-null rule name.
	 */
	public String getRuleName() {
		return "All items linked";
	}
	

}
