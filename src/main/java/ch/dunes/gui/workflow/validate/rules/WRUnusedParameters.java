/*
 * Reports duplicate names among workflow inputs, outputs and attributes, and warns about any of
 * them that nothing uses. All names go into one table, which each workflow item then prunes of the
 * names its bindings, conditions, exception binding and sub-elements refer to. Names used by a
 * presentation element are pruned next. Whatever is left is reported with a quick fix that deletes
 * the parameter or attribute. Only the first entry with a given name stays in the table, so later
 * duplicates get the duplicate error but never an unused warning.
 */
package ch.dunes.gui.workflow.validate.rules;

import ch.dunes.gui.workflow.validate.QuickFixAction;
import ch.dunes.gui.workflow.validate.ValidationElement;
import ch.dunes.gui.workflow.validate.ValidationRuleProcess;
import ch.dunes.gui.workflow.validate.actions.RemoveAttributeAction;
import ch.dunes.gui.workflow.validate.actions.RemoveParameterAction;
import ch.dunes.model.Attribute;
import ch.dunes.model.dunes.ScriptModuleParameter;
import ch.dunes.model.presentation.PresentationDependencies;
import ch.dunes.model.presentation.PresentationElement;
import ch.dunes.model.presentation.PresentationHelper;
import ch.dunes.model.workflow.BindingElement;
import ch.dunes.model.workflow.ConditionElement;
import ch.dunes.model.workflow.InvalideWorkflowException;
import ch.dunes.model.workflow.WorkflowItem;
import ch.dunes.model.workflow.WorkflowItemGenericCondition;
import ch.dunes.model.workflow.WorkflowItemSubElement;
import ch.dunes.model.workflow.WorkflowItemSubElements;

import java.util.Collection;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

public class WRUnusedParameters extends ValidationRuleProcess {

	public WRUnusedParameters() {
	}
	
	/**
	 * Perform the validation
	 * @return a list of all validation failures resulting from this validation.
	 */
	protected Collection<ValidationElement> validate() throws InvalideWorkflowException {
		// Errors and warnings share this one list, which is returned as is.
		Vector errors = new Vector();

		// first collect all workflow parameters
		// used to find duplicate name also
		Hashtable parametersKeys = new Hashtable();
		
		if(getWorkflow().getParameters() != null)
		{
			Iterator iter = getWorkflow().getParameters().iterator();
			while (iter.hasNext()) 
			{
				ScriptModuleParameter smp = (ScriptModuleParameter) iter.next();
				// Inputs are added first, so a name repeated later in outputs or attributes is the
				// one reported; for example, input x then attribute x keeps the input in the table
				// and flags the attribute.
				if(parametersKeys.get(smp.getName()) != null)
				{
					QuickFixAction action = null;
					// No quick fix is offered, and the element passed is a label string naming the
					// list, not the parameter itself.
					addError(errors, "Duplicate parameter : '"+smp.getName()+"'", "Duplicate parameter or attribute name", "Workflow input parameter", action );
				}
				else
					parametersKeys.put(smp.getName(), smp);
					
			}
		}
		if(getWorkflow().getOutParameters() != null)
		{
			Iterator iter = getWorkflow().getOutParameters().iterator();
			while (iter.hasNext()) 
			{
				ScriptModuleParameter smp = (ScriptModuleParameter) iter.next();
				if(parametersKeys.get(smp.getName()) != null)
				{
					QuickFixAction action = null;
					addError(errors, "Duplicate parameter : '"+smp.getName()+"'", "Duplicate parameter or attribute name", "Workflow output parameter", action );
				}
				else
					parametersKeys.put(smp.getName(), smp);
					
			}
		}
		
		if(getWorkflow().getAttributes() != null)
		{
			Iterator iter = getWorkflow().getAttributes().iterator();
			while (iter.hasNext()) 
			{
				Attribute att = (Attribute) iter.next();
				if(parametersKeys.get(att.getName()) != null)
				{
					QuickFixAction action = null;
					addError(errors, "Duplicate attribute : '"+att.getName()+"'", "Duplicate parameter or attribute name", "Workflow attribute", action );
				}
				else
					parametersKeys.put(att.getName(), att);
					
			}
		}
		
		// for each workflow items
		Collection items = getWorkflow().getWorkflowItems();
		// Pruning by the items must finish before the presentation check and the final report,
		// which both read whatever names remain.
		if(items != null)
		{
			Iterator iter = items.iterator();
			while (iter.hasNext()) 
			{
				WorkflowItem item = (WorkflowItem) iter.next();
				checkItem(errors, item, parametersKeys);
			}
		}
		// now unused parameters 
		// first search if used by a presentation element
		if(parametersKeys.size() > 0)
		{
			// Dependencies are built once for the presentation before the per-name lookups below
			// query it.
			PresentationDependencies.createDependencies(getWorkflow().getPresentation());
			Iterator keys = parametersKeys.keySet().iterator();
			while (keys.hasNext()) 
			{
				Object o = keys.next();
				String k = (String) o;
				Vector<PresentationElement> dep = PresentationHelper.findPresentationElementsUsingParameter(getWorkflow().getPresentation(), k, false);
				// Removing through the key-set iterator drops the table entry without breaking the
				// loop over the table.
				if (dep != null && dep.size() > 0)
					keys.remove();
			}
		}
		// the remaining keys are used neither by the items nor by the presentation
		
		Enumeration keys = parametersKeys.keys();
		while(keys.hasMoreElements())
		{
			String k = (String) keys.nextElement();
			// Values are the stored objects themselves, so outputs, being ScriptModuleParameter
			// too, take the parameter branch and its wording.
			Object type = parametersKeys.get(k);
			
			if(type instanceof ScriptModuleParameter)
			{
				ScriptModuleParameter smp = (ScriptModuleParameter) type;
				QuickFixAction action = new RemoveParameterAction(getWorkflowEditorPanel(), getWorkflow(), smp);
				addWarning(errors, "Workflow parameter : '"+smp.getName()+"' is never used", "Workflow parameter is never used in any tasks nor decisions", smp, action);
			}
			else if (type instanceof Attribute)
			{
				Attribute att = (Attribute) type;
				QuickFixAction action = new RemoveAttributeAction(getWorkflowEditorPanel(), getWorkflow(), att);
				addWarning(errors, "Workflow attribute : '"+att.getName()+"' is never used", "Workflow attribute is never used in any tasks nor decisions", att, action);
			}
		}
		
		
		
		return errors;
	}

	/**
	 * For each parameters of this Workflow item remove the key from the keyList
	 * @param errors
	 * @param item
	 */
	protected void checkItem(Vector errors, WorkflowItem item, Hashtable parametersKeys) {
		// if there is exception name
		if(item.getExceptionBindingName() != null )
		{
			// could be either an attribute or input/output parameter
			parametersKeys.remove(item.getExceptionBindingName() );
		}
		// A generic condition only clears the variables of its condition lines; its bindings are
		// not consulted, since the task branch below is skipped for it.
		if(item instanceof WorkflowItemGenericCondition)
		{
			// for each condition line check the variable used
			WorkflowItemGenericCondition wic = (WorkflowItemGenericCondition)item;
			Collection conditions = wic.getConditions();
			if(conditions != null)
			{
				Iterator iter = conditions.iterator();
				while (iter.hasNext()) 
				{
					ConditionElement ce = (ConditionElement) iter.next();
					// A null variable is skipped rather than passed to Hashtable.remove, which
					// throws on a null key.
					if(ce.getVariable() != null)	
						parametersKeys.remove(ce.getVariable() );
				}
			}
		}
		else if(item instanceof WorkflowItem)
		{
			// for task
			WorkflowItem wir = item;
			// Every other item clears the export names of its in and out bindings, since those are
			// the names matched against the table.
			Collection inBindings = wir.getInBinding();
			if(inBindings != null)
			{
				Iterator iter = inBindings.iterator();
				while (iter.hasNext()) 
				{
					BindingElement be = (BindingElement) iter.next();
					// The null check is needed for the same reason as above, as Hashtable.remove
					// rejects a null key.
					if(be.getExportName() != null )
					{
						parametersKeys.remove(be.getExportName());					
					}
				}
			}
			Collection outBindings = wir.getOutBinding();
			if(outBindings != null)
			{
				Iterator iter = outBindings.iterator();
				while (iter.hasNext()) 
				{
					BindingElement be = (BindingElement) iter.next();
					// Output bindings count as uses the same way as input bindings, so a parameter
					// that a task only writes is not reported.
					if(be.getExportName() != null )
					{
						parametersKeys.remove(be.getExportName());					
					}
				}
			}
		}
		// if this is a sub workflow
		if(item instanceof WorkflowItemSubElements)
		{
			// search all subworkflow elements
			WorkflowItemSubElements wises = (WorkflowItemSubElements)item;
			// Sub-element containers are checked in addition to the branch above, clearing each
			// sub-element's binding export names and its linked credential parameter name.
			Collection elements = wises.getWfItemSubElements();
			if(elements != null)
			{
				Iterator iterMain = elements.iterator();
				while (iterMain.hasNext()) 
				{
					WorkflowItemSubElement wise = (WorkflowItemSubElement) iterMain.next();
					// for each, check all bindings
					Collection bindings = wise.getInBinding();
					if(bindings != null)
					{
						Iterator iter = bindings.iterator();
						while (iter.hasNext()) 
						{
							BindingElement be = (BindingElement) iter.next();
							if(be.getExportName() != null )
							{
								parametersKeys.remove(be.getExportName());					
							}
						}
					}
					bindings = wise.getOutBinding();
					if(bindings != null)
					{
						Iterator iter = bindings.iterator();
						while (iter.hasNext()) 
						{
							BindingElement be = (BindingElement) iter.next();
							if(be.getExportName() != null )
							{
								parametersKeys.remove(be.getExportName());					
							}
						}
					}
					
					// check if there is a linked parameter (credentials)
					if(wise.getLinkedCredentialParameterName() != null)
							parametersKeys.remove(wise.getLinkedCredentialParameterName());										
				}
				
			}
		}
	}

	

	/**
	 * Return the name of this rule
	 * @return a non-null rule name.
	 */
	public String getRuleName() {
		return "Unused Parameters/Attributes";
	}
	

}
