package ch.dunes.gui.workflow.editor.plugin;

import ch.dunes.gui.workflow.TaskFigure;
import ch.dunes.gui.workflow.WorkflowItemFigure;
import ch.dunes.model.dunes.ScriptModule;
import ch.dunes.model.dunes.ScriptModuleParameter;
import ch.dunes.model.workflow.BindingElement;
import ch.dunes.model.workflow.Workflow;
import ch.dunes.model.workflow.WorkflowItemTask;

import java.util.Collection;
import java.util.Iterator;
import java.util.Vector;

/**
 * Helpers methods to construct a Task figure based on the action passed as a parameter. 
 * It will bind the right values interfaces according to the scriptModule.
 * @see TaskFigure
 * @see ScriptModule
 *
 */
public class ActionFigureCreatorHelper {
	/**
	 * Marker value stored as the script module name of the palette template task, in place of the
	 * "category/name" value set by createFigureFromModule.
	 */
	public static final String DnDScriptModule = "DnD_Script_Module";

	/**
	 * Create a WorkflowItemFigure with script content and binding for the incoming action.
	 * @param workflow the workflow the new task belongs to, used to match bindings
	 * @param module the ScriptModule to bind into the figure
	 * @return the new figure
	 */
	public static WorkflowItemFigure createFigureFromModule(Workflow workflow, ScriptModule module) {
		WorkflowItemFigure figure = null;
		if (module != null) {
			StringBuffer script = new StringBuffer("");
			String moduleName = module.getScriptModuleCategory().getName();
			// The call is built as a script line. For a module "m" in category "c" with parameters
			// a and b it ends up as: System.getModule("c").m(a,b) ;
			script.append("System.getModule(\"" + moduleName + "\")." + module.getName() + "(");

			WorkflowItemTask task = new WorkflowItemTask();
			String fullName = moduleName + "/" + module.getName();
			task.setScriptModuleName(fullName);

			Vector inBinding = new Vector();
			Collection moduleParameters = module.getParameters();
			Iterator iter = moduleParameters.iterator();
			while (iter.hasNext()) {
				ScriptModuleParameter param = (ScriptModuleParameter) iter.next();
				script.append(param.getName());
				// A comma goes only between names, so there is no trailing comma; with no
				// parameters the call reads m() ;
				if (iter.hasNext()) {
					script.append(",");
				}
				String exportName = null;
				// Without a workflow, no export name is matched, but every parameter still gets an
				// in-binding.
				if (workflow != null) {
					exportName = NameMatcherHelper.findBestMatchingParameter(
							workflow, param.getName(), param.getType(), false);
				} 
				BindingElement be = new BindingElement(param.getName(),
						exportName, param.getType());
				be.setDescription(param.getDescription());
				inBinding.add(be);
			}
			script.append(") ;");
			task.setInBinding(inBinding);

			Vector outBinding = new Vector();
			// A null result type, or "void" in any letter case, gives no out-binding and no
			// assignment.
			if (module.getResultType() != null && !module.getResultType().equalsIgnoreCase("void")) {
				String resultString = "actionResult";
				String exportName = null;
				if (workflow != null) {
					exportName = NameMatcherHelper.findBestMatchingParameter(
							workflow, "actionResult",
							module.getResultType(), true);
				}
				// The binding name must stay "actionResult" to match the variable assigned in the
				// script.
				outBinding.add(new BindingElement("actionResult", exportName, module.getResultType()));
				// Both inserts go at position 0, so the header added afterwards ends up above
				// "actionResult = ".
				script.insert(0, "actionResult = ");

			}
			script.insert(0, "//Auto generated script, cannot be modified !\n");
			task.setOutBinding(outBinding);

			task.setDisplayName(module.getName());
			task.setScriptContent(script.toString());
			task.setDescription(module.getDescription());
			task.setWorkflow(workflow);

			figure = new TaskFigure(task);
		}
		return figure;
	}
}
