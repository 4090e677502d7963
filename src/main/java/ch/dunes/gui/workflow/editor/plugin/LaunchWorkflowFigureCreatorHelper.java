/*
 * Builds task figures whose generated script looks up another workflow by id, copies each of its
 * parameters into a Properties object, and then either executes that workflow or schedules it.
 * Both methods follow the same path: load the target, write the script header, add one put line
 * and one input binding per parameter, append the call and a fixed output binding, prepend a
 * header comment, and wrap the task in a TaskFigure. A null target yields a null figure.
 */
package ch.dunes.gui.workflow.editor.plugin;

import ch.dunes.gui.workflow.TaskFigure;
import ch.dunes.gui.workflow.WorkflowItemFigure;
import ch.dunes.model.dunes.ScriptModuleParameter;
import ch.dunes.model.workflow.BindingElement;
import ch.dunes.model.workflow.Workflow;
import ch.dunes.model.workflow.WorkflowItemTask;

import java.util.Collection;
import java.util.Iterator;
import java.util.Vector;

/**
 * Helpers methods to construct a Task figure based based on the workflow passed as a parameter.
 * @see TaskFigure
 * @see Workflow
 *
 */
public class LaunchWorkflowFigureCreatorHelper {
	/**
	 * Assigned by the palette group as the launched-workflow id of its launch-workflow element, as
	 * the schedule constant below is for its schedule element.
	 */
	public static final String DnDLaunchWorkflow = "DnD_LaunchWorkflow";
	public static final String DnDScheduleWorkflow = "DnD_ScheduleWorkflow";

	/**
	 * Create a WorkflowItemFigure with script content and binding that launches the given workflow.
	 * @param workflow the workflow the new task belongs to, used to match bindings
	 * @param workflowToLaunch the workflow launched by the generated script
	 * @return the new figure
	 */
	public static WorkflowItemFigure createFigureFromLaunchWorkflow(Workflow workflow, Workflow workflowToLaunch) {
		WorkflowItemFigure figure = null;
		if (workflowToLaunch != null) {
			// Loaded before the id, parameters, name and description are read below.
			workflowToLaunch.loadContent();

			StringBuffer script = new StringBuffer("");
			String workflowId = workflowToLaunch.getId();
			script.append("var workflowToLaunch = Server.getWorkflowWithId(\"" + workflowId + "\");\n");
			// The generated script fails at run time with this message if the id no longer
			// resolves on the server.
			script.append("if (workflowToLaunch == null) {\n\tthrow \"Workflow not found\";\n}\n\n");
			script.append("var workflowParameters = new Properties();\n");

			WorkflowItemTask task = new WorkflowItemTask();
			task.setLaunchedWorkflowId(workflowToLaunch.getId());

			Vector inBinding = new Vector();
			Collection moduleParameters = workflowToLaunch.getParameters();
			Iterator iter = moduleParameters.iterator();
			while (iter.hasNext()) {
				ScriptModuleParameter param = (ScriptModuleParameter) iter
						.next();
				
				// A parameter named vm yields workflowParameters.put("vm",vm); the script reads a
				// variable of the parameter's name, which the input binding built below supplies.
				script.append("workflowParameters.put(\"" + param.getName() + "\"," + param.getName() + ");\n");
				// The export name stays null when there is no enclosing workflow; otherwise
				// NameMatcherHelper picks it from that workflow.
				String exportName = null;
				if (workflow != null) {
					exportName = NameMatcherHelper.findBestMatchingParameter(workflow, 
							param.getName(), param.getType(), false);					
				}
				BindingElement be = new BindingElement(
						param.getName(), exportName, param.getType());
				be.setDescription(param.getDescription());
				inBinding.add(be);
			}
			script.append("var wfToken = workflowToLaunch.execute(workflowParameters);");
			task.setInBinding(inBinding);

			Vector outBinding = new Vector();
			// Unlike the inputs, the output is not matched: the script variable wfToken is always
			// exported as executionToken.
			BindingElement be = new BindingElement("wfToken", "executionToken", "WorkflowToken");
			be.setDescription("Workflow execution token");
			outBinding.add(be);
			// Inserted at offset 0 only after the body is complete, so the header is the script's
			// first line.
			script.insert(0, "//Auto generated script, cannot be modified !\n");
			task.setOutBinding(outBinding);

			task.setDisplayName(workflowToLaunch.getName());
			task.setScriptContent(script.toString());
			task.setDescription(workflowToLaunch.getDescription());

			// The enclosing workflow may be null here, in which case every input export name above
			// is null too.
			task.setWorkflow(workflow);
			
			figure = new TaskFigure(task);
		}
		return figure;
	}
	
	
	/**
	 * Create a WorkflowItemFigure with script content and binding that schedules the given workflow.
	 * @param workflow the workflow the new task belongs to, used to match bindings
	 * @param workflowToLaunch the workflow scheduled by the generated script
	 * @return the new figure
	 */
	public static WorkflowItemFigure createFigureFromScheduleWorkflow(Workflow workflow, Workflow workflowToLaunch) {
		WorkflowItemFigure figure = null;
		if (workflowToLaunch != null) {
			workflowToLaunch.loadContent();

			StringBuffer script = new StringBuffer("");
			String workflowId = workflowToLaunch.getId();
			script.append("var workflowToLaunch = Server.getWorkflowWithId(\"" + workflowId + "\");\n");
			script.append("if (workflowToLaunch == null) {\n\tthrow \"Workflow not found\";\n}\n\n");
			script.append("var workflowParameters = new Properties();\n");

			WorkflowItemTask task = new WorkflowItemTask();
			task.setLaunchedWorkflowId(workflowToLaunch.getId());

			Vector inBinding = new Vector();
			Collection moduleParameters = workflowToLaunch.getParameters();
			Iterator iter = moduleParameters.iterator();
			while (iter.hasNext()) {
				ScriptModuleParameter param = (ScriptModuleParameter) iter
						.next();
				
				script.append("workflowParameters.put(\"" + param.getName() + "\"," + param.getName() + ");\n");
				String exportName = null;
				if (workflow != null) {
					exportName = NameMatcherHelper.findBestMatchingParameter(workflow, 
							param.getName(), param.getType(), false);					
				}
				BindingElement be = new BindingElement(
						param.getName(), exportName, param.getType());
				be.setDescription(param.getDescription());
				inBinding.add(be);
			}
			// workflowScheduleDate is not one of the target's parameters; the extra input binding
			// added next supplies it.
			script.append("var scheduledTask = workflowToLaunch.schedule(workflowParameters,workflowScheduleDate);");
			// Added after the parameter loop, so it is always the last input binding, and its
			// export name is fixed rather than matched.
			BindingElement be = new BindingElement("workflowScheduleDate", "workflowScheduleDate", "Date");
			be.setDescription("Schedule execution date");
			inBinding.add(be);
			task.setInBinding(inBinding);

			Vector outBinding = new Vector();
			// The scheduled task returned by the script variable scheduledTask is exported as
			// scheduledWorkflowTask of type Task.
			BindingElement be1 = new BindingElement("scheduledTask", "scheduledWorkflowTask", "Task");
			be1.setDescription("Scheduled workflow task");
			outBinding.add(be1);
			script.insert(0, "//Auto generated script, cannot be modified !\n");
			task.setOutBinding(outBinding);

			task.setDisplayName(workflowToLaunch.getName());
			task.setScriptContent(script.toString());
			task.setDescription(workflowToLaunch.getDescription());

			task.setWorkflow(workflow);
			
			figure = new TaskFigure(task);
		}
		return figure;
	}
}
