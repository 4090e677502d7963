/*
 * Checks the bindings of every item in a workflow and reports errors, warnings and infos, most
 * with a quick-fix action. validate first loads all the workflow's binding variables into
 * m_variablesMap, then calls checkItem for each item. checkItem tests condition decisions, in and
 * out bindings against the workflow's variables, binding types through checkBindingType, and
 * exception bindings. It also compares links and multi-subworkflow calls with the linked
 * workflow's parameters through checkLinkedItem. checkBindingType reads m_variablesMap, so it is
 * only valid after validate has refilled that map.
 */
package ch.dunes.gui.workflow.validate.rules;

import ch.dunes.gui.workflow.editor.BindingVariable;
import ch.dunes.gui.workflow.editor.WorkflowVariablesHelper;
import ch.dunes.gui.workflow.validate.QuickFixAction;
import ch.dunes.gui.workflow.validate.ValidationElement;
import ch.dunes.gui.workflow.validate.ValidationRuleProcess;
import ch.dunes.gui.workflow.validate.actions.AddBindingAction;
import ch.dunes.gui.workflow.validate.actions.BindConditionAction;
import ch.dunes.gui.workflow.validate.actions.BindExceptionAction;
import ch.dunes.gui.workflow.validate.actions.BindVariableAction;
import ch.dunes.gui.workflow.validate.actions.RemoveBindingAction;
import ch.dunes.gui.workflow.validate.actions.ResetBindingTypeAction;
import ch.dunes.model.dunes.ScriptModuleParameter;
import ch.dunes.model.workflow.BindingElement;
import ch.dunes.model.workflow.IWorkflowFactory;
import ch.dunes.model.workflow.InvalideWorkflowException;
import ch.dunes.model.workflow.Workflow;
import ch.dunes.model.workflow.WorkflowItem;
import ch.dunes.model.workflow.WorkflowItemEnd;
import ch.dunes.model.workflow.WorkflowItemGenericCondition;
import ch.dunes.model.workflow.WorkflowItemLink;
import ch.dunes.model.workflow.WorkflowItemSubElement;
import ch.dunes.model.workflow.WorkflowItemSubElements;

import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

public class WRCheckBindings extends ValidationRuleProcess {


	//All binding variables of the workflow, used for the binding type check
	Hashtable m_variablesMap = new Hashtable();

	protected Collection<ValidationElement> validate() throws InvalideWorkflowException{
		Vector errors = new Vector();

		// Refilled on each validate call so type checks use the current workflow's variables, not
		// those of an earlier run.
		m_variablesMap = WorkflowVariablesHelper.getAllBindingVariablesForWorkflow(getWorkflow());


		//Check each information element if it is bound correctly
		Collection items = getWorkflow().getWorkflowItems();
		Iterator iter = items.iterator();
		while (iter.hasNext()) {
			WorkflowItem item = (WorkflowItem) iter.next();
			checkItem(errors, item);
		}
		return errors;
	}
	
	
	protected void checkItem(Vector<ValidationElement> errors, WorkflowItem item) {
		//Check all conditional must have a continue
		if(item instanceof WorkflowItemGenericCondition){
			WorkflowItemGenericCondition wic = (WorkflowItemGenericCondition)item;
			// A null and an empty condition list both count as an unset decision.
			if(wic.getConditions()==null || wic.getConditions().size()==0){
				QuickFixAction action = new BindConditionAction(getWorkflowEditorPanel(), getWorkflow(), item);
				addError(errors, "Decision not set", "Decision not set", item, action);
			}
		}else if(item instanceof WorkflowItem){
			// Every non-null item that is not a WorkflowItemGenericCondition reaches this branch,
			// since item is already a WorkflowItem; condition items therefore get only the
			// decision check, not binding or type checks.
			WorkflowItem wir = item;  //not only runnable items but also branch elements
			Collection bindings = wir.getInBinding();
			//Check In bindings
			if(bindings!=null){
				Iterator iter = bindings.iterator();
				while (iter.hasNext()) {
					BindingElement be = (BindingElement) iter.next();
					// Bindings marked explicitly as not bound are skipped; all others must match
					// an input variable by export name. A null export name never matches, so such
					// a binding is reported as not set.
					if(!be.isExplicitlyNotBound()){
						String exName = be.getExportName();
						BindingVariable bv = getParameterWithName(exName, true);
						if(bv==null) {
							QuickFixAction action = new BindVariableAction(getWorkflowEditorPanel(), getWorkflow(), item, be, "in");
							addError(errors, "Input parameter '"+be.getLocalName()+"' not set", "Input binding parameter not set ["+be.getDescription()+"]", item, action);
						}
					}
				}
			}

			//Check Out bindings
			bindings = wir.getOutBinding();
			if(bindings!=null){
				Iterator iter = bindings.iterator();
				while (iter.hasNext()) {
					BindingElement be = (BindingElement) iter.next();
					if(!be.isExplicitlyNotBound()){
						String exName = be.getExportName();
						BindingVariable bv = getParameterWithName(exName, false);
						if(bv==null) {
							QuickFixAction action = new BindVariableAction(getWorkflowEditorPanel(), getWorkflow(), item, be, "out");
							// An unmatched out binding is only a warning, while an unmatched in
							// binding is an error.
							addWarning(errors, "Output parameter '"+be.getLocalName()+"' not set", "Output binding parameter not set ["+be.getDescription()+"]", item, action);
						}
					}
				}
			}
			//Check types
			checkBindingType(errors, wir, getWorkflow());
		}

		//If this is a throw end task, check if exception binding is set:
		if(item instanceof WorkflowItemEnd){
			WorkflowItemEnd wir =(WorkflowItemEnd)item;
			// An end item with mode 1 and no exception binding name gets an error. End items never
			// reach the catch-item check in the else branch below.
			if(wir.getEndMode()==1 &&
					wir.getExceptionBindingName()==null){
				QuickFixAction action = new BindExceptionAction(getWorkflowEditorPanel(), item, false);
				addError(errors, "Throw binding not set", "Throw binding not set", item, action);
			}
		}else if(item instanceof WorkflowItem){
			//If this is a workflow task that has a catchItem attached, we need an exception binding
			WorkflowItem wir =item;
			// Every non-end item passes this instanceof test, conditions included, so any of them
			// with a catch item needs an exception binding name.
			if(wir.getCatchItem()!=null &&
					wir.getExceptionBindingName()==null){
				QuickFixAction action = new BindExceptionAction(getWorkflowEditorPanel(), item, false);
				addError(errors, "Exception binding parameter not set", "Exception binding not set", item, action);
			}
		}

		//If this is a workflow link, check external binding with remote workflow
		if(item instanceof WorkflowItemLink){
			WorkflowItemLink wil = (WorkflowItemLink)item;
			Workflow linkedWorkflow = wil.getLinkedWorkflow();
			if(linkedWorkflow==null){
				// A missing linked workflow gets an error with no quick fix, and its parameters
				// are not compared.
				addError(errors, "Workflow link with ID '"+wil.getLinkedWorkflowId()+"' not found in library", "Missing workflow with ID ["+wil.getLinkedWorkflowId()+"]", item, null);
			}else{
				//Check parameters input and output
				checkLinkedItem(errors, item, linkedWorkflow, item);
			}
		}
		//If this is a Multiple Workflow SubCall, check inner binding with remote workflows
		if(item instanceof WorkflowItemSubElements){
			WorkflowItemSubElements wises = (WorkflowItemSubElements)item;
			Collection elements = wises.getWfItemSubElements();
			if(elements!=null){
				// Holds export names across all sub-elements of this item, so two sub-elements
				// writing to the same variable are caught as duplicates, not only two bindings
				// within one element.
				Vector usedOutput = new Vector();
				Iterator iterMain = elements.iterator();
				while (iterMain.hasNext()) {
					WorkflowItemSubElement wise = (WorkflowItemSubElement) iterMain.next();
					// Only local sub-workflows are fetched and compared with their parameters;
					// remote ones get an info, but their bindings are still checked below.
					if(!wise.isRemote()){
						Workflow linkedWorkflow = null;
						String error = null;
						try{
							// The cast assumes an IWorkflowFactory. Any exception here, including
							// one from a null factory, is caught, and its message becomes the
							// error text.
							linkedWorkflow = ((IWorkflowFactory)getWorkflow().getFactory()).getWorkflowForId(wise.getLinkedWorkflowId());
							if(linkedWorkflow!=null){
								//Check parameters input and output
								checkLinkedItem(errors, wise, linkedWorkflow, item);
							}else{
								error = "Sub-Workflow does not exist anymore";
							}
						}catch(Exception ex){
							linkedWorkflow = null;
							error = ex.getMessage();
						}
						// linkedWorkflow is null both when the lookup found nothing and when it
						// threw, so one error path covers both cases. The error is attached to the
						// container item, not to the sub-element.
						if(linkedWorkflow==null){
							QuickFixAction action = null;
							addError(errors, "Sub workflow error", error, item, action);
						}
					}else{
						addInfo(errors, "Remote Workflow Call", "Remote workflow cannot be validate", item);
					}
					Collection bindings = wise.getInBinding();
					//Check In bindings
					if(bindings!=null){
						Iterator iter = bindings.iterator();
						while (iter.hasNext()) {
							BindingElement be = (BindingElement) iter.next();
							if(!be.isExplicitlyNotBound()){
								String exName = be.getExportName();
								BindingVariable bv = getParameterWithName(exName, true);
								if(bv==null) {
									QuickFixAction action = new BindVariableAction(getWorkflowEditorPanel(), getWorkflow(), item, be, "in");
									addError(errors, "Input parameter '"+be.getLocalName()+"' not set", "Input binding parameter not set ["+be.getDescription()+"]", item, action);
								}
							}
						}
					}

					//Check Out bindings
					bindings = wise.getOutBinding();
					if(bindings!=null){
						Iterator iter = bindings.iterator();
						while (iter.hasNext()) {
							BindingElement be = (BindingElement) iter.next();
							if(!be.isExplicitlyNotBound()){
								String exName = be.getExportName();
								BindingVariable bv = getParameterWithName(exName, false);
								if(bv==null) {
									QuickFixAction action = new BindVariableAction(getWorkflowEditorPanel(), getWorkflow(), item, be, "out");
									addWarning(errors, "Output parameter '"+be.getLocalName()+"' not set", "Output binding parameter not set ["+be.getDescription()+"]", item, action);
								}else{
									//Check for multiple binding on same out element!
									if(usedOutput.contains(exName)){
										QuickFixAction action = new BindVariableAction(getWorkflowEditorPanel(), getWorkflow(), item, be, "out");
										addError(errors, "Duplicate use of parameter '"+exName+"' as output", "Bindings used twice for an out parameter, this is not allowed ["+be.getLocalName()+"]", item, action);
									}else{
										usedOutput.add(exName);
									}
								}
							}
						}
					}
				}		
			}
		}


	}


	/**
	 * Compares the item's in and out bindings by name with the linked workflow's in and out
	 * parameters. For each direction it builds a name-to-parameter table and removes each name
	 * that a binding matches. Each unmatched binding is reported as removed, and the names left in
	 * the table are reported as added, with their type passed to AddBindingAction. item owns the
	 * bindings and receives the fix, while targetForDisplay is the item the message is shown on;
	 * for sub-elements these differ. Example: bindings {a,b} against parameters {b,c} report a as
	 * removed and c as added.
	 */
	private void checkLinkedItem(Vector errors, WorkflowItem item, Workflow linkedWorkflow, WorkflowItem targetForDisplay){

		//Force load of workflow content to have parameters imported.
		//Look first if the linked workflow have changed parameters
		linkedWorkflow.loadContent();
		Hashtable inLinkedParameterNames = new Hashtable();
		if(linkedWorkflow.getParameters()!=null){
			Iterator iter = linkedWorkflow.getParameters().iterator();
			while (iter.hasNext()) {
				ScriptModuleParameter smp = (ScriptModuleParameter) iter.next();
				// Parameters sharing a name collapse into one entry, and the last one wins.
				inLinkedParameterNames.put(smp.getName(), smp);
			}
		}
		Collection bindings = item.getInBinding();
		if(bindings!=null){
			Iterator iter = bindings.iterator();
			while (iter.hasNext()) {
				BindingElement be = (BindingElement) iter.next();
				String pName = be.getName();
				// Removing the matched name means a second binding with the same name finds no
				// entry and is reported as removed.
				if(inLinkedParameterNames.containsKey(pName)){
					inLinkedParameterNames.remove(be.getName());
				}else{
					QuickFixAction action = new RemoveBindingAction(getWorkflowEditorPanel(), getWorkflow(), item, pName, true);
					addError(errors, "Linked Workflow Input Parameter '"+be.getName()+"' Removed", "Parameter '"+be.getName()+"' has been removed from the linked workflow : "+linkedWorkflow.getName(), targetForDisplay, action);
				}
			}
		}

		//All bindings not marked as removed are new bindings from linked workflow input
		if(inLinkedParameterNames.size()>0){
			// Hashtable key order is unspecified, so added-parameter messages can come in any
			// order.
			Iterator iter = inLinkedParameterNames.keySet().iterator();
			while (iter.hasNext()) {
				String pName = (String) iter.next();
				String pType = ((ScriptModuleParameter)inLinkedParameterNames.get(pName)).getType() ;
				QuickFixAction action = new AddBindingAction(getWorkflowEditorPanel(), getWorkflow(), item, pName, pType, true);
				addError(errors, "Linked Workflow Input Parameter '"+pName+"' Added", "Parameter '"+pName+"' has been added to the linked workflow : "+linkedWorkflow.getName(), targetForDisplay, action);
			}
		}



		//Look first if the linked workflow have changed parameters
		Hashtable outLinkedParameterNames = new Hashtable();
		if(linkedWorkflow.getOutParameters()!=null){
			Iterator iter = linkedWorkflow.getOutParameters().iterator();
			while (iter.hasNext()) {
				ScriptModuleParameter smp = (ScriptModuleParameter) iter.next();
				// The out side repeats the in-side procedure using getOutParameters and
				// getOutBinding.
				outLinkedParameterNames.put(smp.getName(), smp);
			}
		}
		bindings = item.getOutBinding();
		if(bindings!=null){
			Iterator iter = bindings.iterator();
			while (iter.hasNext()) {
				BindingElement be = (BindingElement) iter.next();
				String pName = be.getName();
				boolean checkIt = true;
				if(checkIt){
					if(outLinkedParameterNames.containsKey(pName)){
						outLinkedParameterNames.remove(be.getName());
					}else{
						QuickFixAction action = new RemoveBindingAction(getWorkflowEditorPanel(), getWorkflow(), item, pName, false);
						addError(errors, "Linked Workflow Output Parameter '"+be.getName()+"' Removed", "Parameter '"+be.getName()+"' has been removed from the linked workflow : "+linkedWorkflow.getName(), targetForDisplay, action);
					}
				}
			}
		}

		//All bindings not marked as removed are new bindings from linked workflow output
		if(outLinkedParameterNames.size()>0){
			Iterator iter = outLinkedParameterNames.keySet().iterator();
			while (iter.hasNext()) {
				String pName = (String) iter.next();
				String pType = ((ScriptModuleParameter)outLinkedParameterNames.get(pName)).getType() ;
				QuickFixAction action = new AddBindingAction(getWorkflowEditorPanel(), getWorkflow(), item, pName, pType, false);
				// Added out-parameters are only warnings, while added in-parameters and removed
				// parameters in either direction are errors.
				addWarning(errors, "Linked Workflow Output Parameter '"+pName+"' Added", "Parameter '"+pName+"' has been added to the linked workflow : "+linkedWorkflow.getName(), targetForDisplay, action);
			}
		}



	}




	/**
	 * Type-checks in and out bindings that have an export name and a type other than "any" (case
	 * ignored). The binding's type is compared case-insensitively with the type of the variable of
	 * that export name in m_variablesMap, and a mismatch raises an error whose fix resets the
	 * binding to the variable's type. Export names missing from the map are not checked against
	 * variables. Example: "string" bound to a "String" variable passes, while "number" against
	 * "String" is an error whose fix sets "String".
	 */
	private void checkBindingType(Vector errors, WorkflowItem item, Workflow linkedWorkflow){
		Collection bindings = item.getInBinding();
		if(bindings!=null){
			Iterator iter = bindings.iterator();
			while (iter.hasNext()) {
				BindingElement be = (BindingElement) iter.next();
				//compare types
				if(be.getExportName()!=null && !be.getType().equalsIgnoreCase("any")){
					BindingVariable bindVar = (BindingVariable)m_variablesMap.get(be.getExportName());
					if(bindVar!=null){
						if(!bindVar.getType().equalsIgnoreCase(be.getType())){
							QuickFixAction action = new ResetBindingTypeAction(getWorkflowEditorPanel(), getWorkflow(), item, be, bindVar.getType());
							addError(errors, "Unmatching 'IN' binding type '"+be.getType()+"' for parameter : "+be.getName(), "Binding '"+be.getName()+"' is not of the same type of its linked variable : "+bindVar.getOrigin()+" "+bindVar.getName()+" type : "+bindVar.getType(), item, action);
						}
					}

					//Check binding type of the linked workflow if the current item is a workflow link
					if(item instanceof WorkflowItemLink)
					{
						Workflow wf = ((WorkflowItemLink)item).getLinkedWorkflow();
						if(wf!=null){
							// The linked workflow is loaded again for each qualifying binding of
							// the link.
							wf.loadContent();
							Collection<ScriptModuleParameter> parameters = wf.getParameters();
							if(parameters!=null){
								for (ScriptModuleParameter p : parameters) {
									// The parameter is matched on the binding's local name with
									// case-sensitive equals, while types are compared ignoring
									// case; a mismatch here is only a warning with no fix.
									if(p.getName().equals(be.getLocalName()) && !p.getType().equalsIgnoreCase(be.getType())){
										addWarning(errors, "Unmatching 'IN' binding type '"+be.getType()+"' != '"+p.getType()+"' for workflow link parameter : "+p.getName(), "Binding '"+be.getName()+"' is not of the same type of its linked workflow : "+p.getName()+" "+be.getName()+" type : "+p.getType(), item, null);
									}
								}
							}
						}
					}
				}
			}
		}

		bindings = item.getOutBinding();
		if(bindings!=null){
			Iterator iter = bindings.iterator();
			while (iter.hasNext()) {
				BindingElement be = (BindingElement) iter.next();
				//compare types
				if(be.getExportName()!=null && !be.getType().equalsIgnoreCase("any")){
					BindingVariable bindVar = (BindingVariable)m_variablesMap.get(be.getExportName());
					if(bindVar!=null){
						if(!bindVar.getType().equalsIgnoreCase(be.getType())){
							QuickFixAction action = new ResetBindingTypeAction(getWorkflowEditorPanel(), getWorkflow(), item, be, bindVar.getType());
							addError(errors, "Unmatching 'OUT' binding type '"+be.getType()+"' for parameter : "+be.getName(), "Binding '"+be.getName()+"' is not of the same type of its linked variable : "+bindVar.getOrigin()+" "+bindVar.getName()+" type : "+bindVar.getType(), item, action);
						}
					}

					//Check binding type of the linked workflow if the current item is a workflow link
					if(item instanceof WorkflowItemLink)
					{
						Workflow wf = ((WorkflowItemLink)item).getLinkedWorkflow();
						if(wf!=null){
							wf.loadContent();
							// Out bindings are compared with the linked workflow's out parameters,
							// using the same name and type rules as the in side.
							Collection<ScriptModuleParameter> parameters = wf.getOutParameters();
							if(parameters!=null){
								for (ScriptModuleParameter p : parameters) {
									if(p.getName().equals(be.getLocalName()) && !p.getType().equalsIgnoreCase(be.getType())){
										addWarning(errors, "Unmatching 'OUT' binding type '"+be.getType()+"' != '"+p.getType()+"' for workflow link parameter : "+p.getName(), "Binding '"+be.getName()+"' is not of the same type of its linked workflow : "+p.getName()+" "+be.getName()+" type : "+p.getType(), item, null);
									}
								}
							}
						}
					}
				}
			}
		}
	}

	public String getRuleName() {
		return "Bindings checking";
	}

	//Look up a workflow binding variable by name for the given direction
	private BindingVariable getParameterWithName(String val, boolean isInput){
		if(getWorkflow()!=null){
			// The variable list is rebuilt on every call, so each binding check scans all
			// variables of that direction. The first variable whose name equals val wins, and null
			// is returned if there is no workflow or no match.
			Collection export = WorkflowVariablesHelper.fillBindingVariables(getWorkflow(), null, null, isInput);
			Iterator iter = export.iterator();
			while (iter.hasNext()) {
				BindingVariable param = (BindingVariable) iter.next();
				if(param.getName().equals(val)){
					return param;
				}
			}
		}
		return null;
	}

}
