package ch.dunes.gui.workflow.validate.rules;

import ch.dunes.gui.workflow.validate.QuickFixAction;
import ch.dunes.gui.workflow.validate.ValidationElement;
import ch.dunes.gui.workflow.validate.ValidationRuleProcess;
import ch.dunes.gui.workflow.validate.actions.ChangeTypeAction;
import ch.dunes.model.Attribute;
import ch.dunes.model.IParameter;
import ch.dunes.model.client.VSOFactoryClient;
import ch.dunes.model.dunes.ScriptModuleParameter;
import ch.dunes.model.type.TypeConverter;
import ch.dunes.model.workflow.BindingElement;
import ch.dunes.model.workflow.InvalideWorkflowException;
import ch.dunes.model.workflow.Workflow;
import ch.dunes.model.workflow.WorkflowItem;

import java.util.Collection;
import java.util.Iterator;
import java.util.Vector;

/**
 * This rule check if every property of any kind has a type that exist or not
 *
 */
public class WRCheckUknownType extends ValidationRuleProcess {

	/**
	 * Set to false only after the factory returns its type list; it stays true when there is no
	 * factory or when that call throws.
	 */
	private boolean offline = true;
	private String[] availableTypes;
	
	/** Create the rule */
	public WRCheckUknownType() {		
	}

	/**
	 * Perform the validation
	 * @return a list of all validation failures resulting from this validation.
	 */
	protected Collection<ValidationElement> validate() throws InvalideWorkflowException {
		Vector errors = new Vector();

		// first load the types list from the factory
		if(getWorkflow().getFactory() != null) {
			try
			{
			// The factory must be a VSOFactoryClient; a failed cast is caught by the same handler
			// as a failed call.
			availableTypes = ((VSOFactoryClient)getWorkflow().getFactory()).getAvailableTypes();
			offline = false;
			
			}
			catch (Exception e) {
				// The failure is only logged; the checks below still run against the shared
				// TypeConverter.
				System.err.println("Unable to load availableTypes list in  " + WRCheckUknownType.class);
			}
		}
		// check workflow input parameters
		Collection in = getWorkflow().getParameters();
		if (in != null) {
			Iterator iter = in.iterator();
			while (iter.hasNext()) {
				ScriptModuleParameter sm = (ScriptModuleParameter) iter.next();
				// The last argument is passed to ChangeTypeAction: 1 for inputs, 2 for outputs, 3
				// for attributes. Item bindings use 1 and 2 the same way.
				checkIParameter(errors, sm, getWorkflow(), "Input parameter", 1);
			}
		}
		// check workflow output parameters
		Collection out = getWorkflow().getOutParameters();
		if (out != null) {
			Iterator iter = out.iterator();
			while (iter.hasNext()) {
				ScriptModuleParameter sm = (ScriptModuleParameter) iter.next();
				checkIParameter(errors, sm, getWorkflow(), "Output parameter", 2);
			}
		}
		Collection atts = getWorkflow().getAttributes();
		if (atts != null) {
			Iterator iter = atts.iterator();
			while (iter.hasNext()) {
				Attribute at = (Attribute) iter.next();
				checkIParameter(errors, at, getWorkflow(), "Attribute", 3);
			}
		}
		// for each workflow items
		Collection items = getWorkflow().getWorkflowItems();
		if (items != null) {
			Iterator iter = items.iterator();
			while (iter.hasNext()) {
				WorkflowItem item = (WorkflowItem) iter.next();
				checkItem(errors, item);
			}
		}
		return errors;
	}

	/**
	 * For each parameter of this Workflow item, search for unknown type
	 * @param errors
	 * @param item
	 */
	protected void checkItem(Vector errors, WorkflowItem item) {
		Collection in = item.getInBinding();
		if (in != null) {
			Iterator iter = in.iterator();
			while (iter.hasNext()) {
				BindingElement be = (BindingElement) iter.next();
				checkIParameter(errors, be, item, "input binding", 1);
			}
		}
		Collection out = item.getOutBinding();
		if (out != null) {
			Iterator iter = out.iterator();
			while (iter.hasNext()) {
				BindingElement be = (BindingElement) iter.next();
				checkIParameter(errors, be, item, "output binding", 2);
			}
		}

	}
	
	/**
	 * Reports one error for each parameter whose type is not "any", "void" or known to the shared
	 * TypeConverter. The type must be non-null because equalsIgnoreCase is called on it. The owner
	 * shapes the message and decides which item the error is attached to.
	 */
	protected void checkIParameter(Vector errors, IParameter parameter, Object owner, String parameterType, int input) {
		String type = parameter.getType();
		
		boolean found = false;
		// "any" and "void" are accepted in any letter case without asking the converter.
		if(type.equalsIgnoreCase("any"))
			found = true;
		else if(type.equalsIgnoreCase("void"))
			found = true;
		else
			found = TypeConverter.getSharedConverter().hasType(type);
		
		// report the type if the type converter doesn't know it
		if(!found) {
			QuickFixAction action = new ChangeTypeAction(getWorkflowEditorPanel(), getWorkflow(), parameter, input, type);
			String usedId = parameterType;
			Object itemOwner = null;
			if(owner instanceof Workflow) {
				usedId = parameterType;
			}
			else if(owner instanceof WorkflowItem){
				// For example, type "Foo" on an input binding of item "task1" gives "Unknown type
				// 'Foo' used as input binding of item : task1".
				usedId = parameterType + " of item : " + ((WorkflowItem)owner).getName();
				itemOwner = owner;
			}
			String txt = "Unknown type '"+type + "' used as "+usedId;
			// A Workflow owner, or any owner that is not a WorkflowItem, leaves itemOwner null, so
			// the error is attached to no item.
			addError(errors, "Unknown type : " + type, txt, (itemOwner), action);
		}
	}

	/**
	 * Return the name of this rule
	 * @return a non-null rule name.
	 */
	public String getRuleName() {
		return "Type checking";
	}
}
