/*
 * Flags old-style action calls in the scripts of a workflow's runnable items. validate first
 * fetches every "ScriptModule" object through the workflow's factory and builds a finder from that
 * list. checkItem then runs the finder over each runnable item's script and adds one warning per
 * call found, each with a ReplaceOldAction quick fix. If fetching throws, validate returns an
 * empty list before any item is checked.
 */
package ch.dunes.gui.workflow.validate.rules;

import ch.dunes.gui.workflow.validate.QuickFixAction;
import ch.dunes.gui.workflow.validate.ValidationElement;
import ch.dunes.gui.workflow.validate.ValidationRuleProcess;
import ch.dunes.gui.workflow.validate.actions.ReplaceOldAction;
import ch.dunes.model.client.VSOFactoryClient;
import ch.dunes.model.workflow.InvalideWorkflowException;
import ch.dunes.model.workflow.WorkflowItem;
import ch.dunes.model.workflow.WorkflowItemRunnable;
import ch.dunes.vso.script.ScriptModuleUsageFinder;
import ch.dunes.vso.script.ScriptModuleUsageFinderOld;

import java.util.Collection;
import java.util.Iterator;
import java.util.Vector;

public class WRActionChange extends ValidationRuleProcess{

	/**
	 * Assigned only when the factory lookup returns a non-null list; while it is null, checkItem
	 * skips every item.
	 */
	private ScriptModuleUsageFinderOld oldActionFinder;
	private boolean offline=true;
	
	protected Collection<ValidationElement> validate() throws InvalideWorkflowException{
		Vector<ValidationElement> errors = new Vector<ValidationElement>();
		
		if(getWorkflow().getFactory()!=null){
			try{
				// The cast assumes the factory is a VSOFactoryClient; any other factory type
				// throws here and is handled by the catch below.
				Collection result = ((VSOFactoryClient)getWorkflow().getFactory()).findAll("ScriptModule");
				if(result!=null){
					oldActionFinder = new ScriptModuleUsageFinderOld(result);
				}
				offline = false;
			}catch(Exception e){
				System.err.println("Unable to load ScriptModule list in  "+ScriptModuleUsageFinder.class+" : "+e.getMessage());
				e.printStackTrace();
				// Returning here skips every item check, so a failed lookup yields no findings at
				// all rather than partial ones.
				return errors;
			}
		}

		//Check each workflow item for old style action calls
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
			WorkflowItemRunnable wir = ((WorkflowItemRunnable)item);

			//Usage of old style actions
			if(oldActionFinder!=null){
				// Each position pairs the matched action with its offset in the script, so a
				// script with two old calls gets two warnings.
				Collection<ScriptModuleUsageFinderOld.ActionPosition> missing = oldActionFinder.findUsedActions(wir.getScriptContent());
				for	(ScriptModuleUsageFinderOld.ActionPosition position : missing) {
					String moduleName = position.action.getScriptModuleCategory().getName();

					// The fix receives the item, the call's offset and the action's module
					// category name.
					QuickFixAction action = new ReplaceOldAction(getWorkflowEditorPanel(), getWorkflow(), item, position.position, moduleName);
					addWarning(errors, "Old style action call found",
							"Old style action call Action.myAction() should be replaced by : System.getModule(\"module\").myAction()", item, action);
				}
			}
		}						
	}

	public String getRuleName() {
		return "Old style action";
	}

	
	
}
