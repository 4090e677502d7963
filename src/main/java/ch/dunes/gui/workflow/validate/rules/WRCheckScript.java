package ch.dunes.gui.workflow.validate.rules;

import ch.dunes.gui.workflow.validate.QuickFixAction;
import ch.dunes.gui.workflow.validate.ValidationElement;
import ch.dunes.gui.workflow.validate.ValidationRuleProcess;
import ch.dunes.gui.workflow.validate.actions.EditWorkflowItemScriptAction;
import ch.dunes.model.client.VSOFactoryClient;
import ch.dunes.model.workflow.InvalideWorkflowException;
import ch.dunes.model.workflow.WorkflowItem;
import ch.dunes.model.workflow.WorkflowItemCondition;
import ch.dunes.model.workflow.WorkflowItemEnd;
import ch.dunes.model.workflow.WorkflowItemGenericCondition;
import ch.dunes.model.workflow.WorkflowItemRunnable;
import ch.dunes.model.workflow.WorkflowItemTask;
import ch.dunes.vso.script.ScriptCompilerHelper;
import ch.dunes.vso.script.ScriptModuleUsageFinder;

import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import org.mozilla.javascript.EvaluatorException;

/**
 * Check scripts for compilation errors.
 */
public class WRCheckScript extends ValidationRuleProcess  {

	private ScriptModuleUsageFinder actionFinder;
	private boolean offline=true;

	/**
	 * When there is no factory, or the finder cannot be built, actionFinder stays null and only
	 * compilation is checked. The failure is printed but not reported as a validation element.
	 */
	protected Collection<ValidationElement> validate() throws InvalideWorkflowException{
		Vector errors = new Vector();
		Hashtable actionDefinitions = new Hashtable();

		if(getWorkflow().getFactory()!=null){
			try{
				actionFinder = new ScriptModuleUsageFinder((VSOFactoryClient)getWorkflow().getFactory());
				offline = false;
			}catch(Exception e){
				System.err.println("Unable to load ScriptModule list in  "+ScriptModuleUsageFinder.class);
			}
		}

		//Check each information element if it's script compile properly and the script don't call undefined objects
		Collection items = getWorkflow().getWorkflowItems();
		Iterator iter = items.iterator();
		while (iter.hasNext()) {
			WorkflowItem item = (WorkflowItem) iter.next();
			checkItem(errors, item);
		}
		return errors;
	}

	protected void checkItem(Vector<ValidationElement> errors, WorkflowItem item) {

		//We possibly have a script on this task
		if(item instanceof WorkflowItemRunnable){

			// End items and generic conditions are left out of every script check, including the
			// empty-script warning.
			if(item instanceof WorkflowItemEnd){
				return;
			}

			
			if(item instanceof WorkflowItemGenericCondition){
				//Conditional tasks has a function that is created to include the script, it is not compilable as this
				//outside of the function. The compile check check the whole script content.
				return;
			}
			
			WorkflowItemRunnable wir = ((WorkflowItemRunnable)item);
			
			if(wir.getScriptContent()==null || wir.getScriptContent().length()==0){
				QuickFixAction action = new EditWorkflowItemScriptAction(getWorkflowEditorPanel(), getWorkflow(), item, 0);
				addWarning(errors, "Item '"+item.getDisplayName()+"' has no script", "Empty script", item, action);
			}else{
				boolean functionMode = false;
				// Condition items are compiled in function mode and all other items as plain
				// scripts.
				if(item instanceof WorkflowItemCondition){
					functionMode = true;
				}
				EvaluatorException compileResult = ScriptCompilerHelper.compileScript(wir.getScriptContent(), functionMode);
				if(compileResult!=null){
					// The quick fix opens the editor at the line where compilation failed.
					QuickFixAction action = new EditWorkflowItemScriptAction(getWorkflowEditorPanel(), getWorkflow(), item, compileResult.lineNumber());
					addError(errors, "Item '"+item.getDisplayName()+"' has script errors", compileResult.getMessage(), item, action);
				}else{
					//script compiled. Let's check for undefined
					
					if(actionFinder!=null){
						try{
							// The lookup for undefined actions only runs once the script has
							// compiled without errors.
							Collection missing = actionFinder.findMissingActionNames(wir.getScriptContent());
							Iterator iter = missing.iterator();
							while (iter.hasNext()) {
								String aName = (String) iter.next();
								//Create a quick fix action to edit the script
								QuickFixAction action = new EditWorkflowItemScriptAction(getWorkflowEditorPanel(), getWorkflow(), item, 0);
								// ScriptModule tasks still get the message, but without a quick
								// fix.
								if(item instanceof WorkflowItemTask && ((WorkflowItemTask)item).getScriptModuleName()!=null){
									//If we are using a ScriptModule task, an error will be generated when checking the item for this usage. Dont duplicate here.
									action=null;
								}
								String txt = "Unable to find Action '"+aName+"' in the system";
								// offline is cleared only after the finder was built from the
								// factory. In that case an unknown action is an error; otherwise
								// it is only a warning.
								if(!offline){
									addError(errors, "Script in item '"+item.getDisplayName()+"' use an undefined Action or Module.", txt, item, action);
								}else{
									addWarning(errors, "Script in item '"+item.getDisplayName()+"' use an undefined Action or Module.", txt, item, action);
								}
							}
						}catch(Exception e){
							addError(errors, "Script in item '"+item.getDisplayName()+"' has unexpected error.", e.getMessage(), item, null);
						}
					}
				}
			}
		}						
	}

	public String getRuleName() {
		return "Scripts checking";
	}

}
