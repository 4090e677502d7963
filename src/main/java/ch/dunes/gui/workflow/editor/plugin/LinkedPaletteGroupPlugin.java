package ch.dunes.gui.workflow.editor.plugin;

import ch.dunes.diagram.Figure;
import ch.dunes.gui.UIUtils;
import ch.dunes.gui.workflow.CustomConditionFigure;
import ch.dunes.gui.workflow.GenericConditionFigure;
import ch.dunes.gui.workflow.TaskFigure;
import ch.dunes.gui.workflow.WorkflowItemSubElementsFigure;
import ch.dunes.gui.workflow.WorkflowLinkFigure;
import ch.dunes.gui.workflow.editor.WorkflowEditorPanel;
import ch.dunes.gui.workflow.editor.palette.PaletteElement;
import ch.dunes.gui.workflow.editor.palette.PaletteGroup;
import ch.dunes.gui.workflow.editor.palette.PaletteGroupFactory;
import ch.dunes.model.workflow.WorkflowItemCustomCondition;
import ch.dunes.model.workflow.WorkflowItemGenericCondition;
import ch.dunes.model.workflow.WorkflowItemLink;
import ch.dunes.model.workflow.WorkflowItemSubElements;
import ch.dunes.model.workflow.WorkflowItemTask;
import ch.dunes.util.Localizator;

/**
 * Helper Class/plugin that creates the palette group for actions and linked workflows,
 * and the condition palette elements.
 * 
 * @see LinkedCreationPlugin
 *
 */
public class LinkedPaletteGroupPlugin {
	/**
	 * This bundle differs from the editor bundle used by LinkedCreationPlugin, so the keys below
	 * must exist in the palette view resources.
	 */
	private static Localizator _localizator = new Localizator(
			WorkflowEditorPanel.class.getClassLoader(),
			"ch/dunes/gui/workflow/editor/palette/PaletteView");
	
	/**
	 * Create the linked palette group
	 * @return the palette group for the linked workflows
	 */
	public static PaletteGroup createLinkedPaletteGroup() {
		// Elements are added in this order: script module, workflow link, launch, schedule, nested
		// workflows.
		PaletteGroup group = new PaletteGroup(_localizator.getResourceString("SCRIPT_MODULE_AND_WORLKFLOW_TITLE"));
		group.addElement(createScriptModuleElement());
		group.addElement(createWorkflowLinkElement());
		group.addElement(createLauncheWorkflowElement());
		group.addElement(createScheduleWorkflowElement());
		group.addElement(createNestedWorkflowElement());
		group.setIcon(UIUtils.getIconImage(LinkedPaletteGroupPlugin.class, "/ch/dunes/gui/workflow/images/vso-palette-16x16.png"));
		return group;
	}
	
	/**
	 * Creates the nestedWorkflow element
	 * @return the PaletteElement for this element
	 */
	private static PaletteElement createNestedWorkflowElement() {
		PaletteElement pe = new PaletteElement(_localizator.getResourceString("MULTIPLE_WORKFLOWS_ELEMENT"), 
				UIUtils.getIconImage(PaletteGroupFactory.class, "/ch/dunes/gui/graphics/images/figure-multiple-24x48.png"), createSubElementsFigure());
		pe.setDescription(_localizator.getResourceString("MULTIPLE_WORKFLOWS_ELEMENT_DESC"));
		return pe;
	}

	/**
	 * Creates the Workflow sub element figure 
	 * @return the new figure of the Workflow SubElement
	 */
	private static Figure createSubElementsFigure() {
		// A template item with only a display name; no workflow is attached.
		WorkflowItemSubElements wises = new WorkflowItemSubElements();
		wises.setDisplayName(_localizator.getResourceString("MULTIPLE_WORKFLOWS_ELEMENT"));
		return new WorkflowItemSubElementsFigure(wises);
	}

	/**
	 * Creates the ScriptModuleElement
	 * @return the new PaletteElement for a Task 
	 */
	private static PaletteElement createScriptModuleElement() {
		WorkflowItemTask wiTask = new WorkflowItemTask();
		wiTask.setDisplayName(_localizator.getResourceString("SCRIPT_MODULE_ELEMENT"));
		// Holds the DnDScriptModule constant rather than the "category/name" value that
		// createFigureFromModule sets on real tasks.
		wiTask.setScriptModuleName(ActionFigureCreatorHelper.DnDScriptModule);		
		TaskFigure figure = new TaskFigure(wiTask);
		PaletteElement pe = new PaletteElement(_localizator.getResourceString("SCRIPT_MODULE_ELEMENT"), 
				UIUtils.getIconImage(PaletteGroupFactory.class, "/ch/dunes/gui/graphics/images/figure-action-24x48.png"), figure);
		pe.setDescription(_localizator.getResourceString("SCRIPT_MODULE_ELEMENT_DESC"));
		return pe;
	}
	
	/**
	 * Creates the Task for the "launch workflow" action
	 * 
	 * @return the new PaletteElement for a Task 
	 */
	private static PaletteElement createLauncheWorkflowElement() {
		WorkflowItemTask wiTask = new WorkflowItemTask();
		wiTask.setDisplayName(_localizator.getResourceString("LAUNCH_WORKFLOW_ELEMENT"));
		// The template carries the launch marker as its workflow id. Only the id set here
		// separates it from the schedule template.
		wiTask.setLaunchedWorkflowId(LaunchWorkflowFigureCreatorHelper.DnDLaunchWorkflow);		
		TaskFigure figure = new TaskFigure(wiTask);
		PaletteElement pe = new PaletteElement(_localizator.getResourceString("LAUNCH_WORKFLOW_ELEMENT"), 
				UIUtils.getIconImage(PaletteGroupFactory.class, "/ch/dunes/gui/graphics/images/figure-launch-workflow-24x48.png"), figure);
		pe.setDescription(_localizator.getResourceString("LAUNCH_WORKFLOW_ELEMENT_DESC"));
		return pe;
	}
	
	/**
	 * Creates the Task for the "schedule workflow" action
	 * 
	 * @return the new PaletteElement for a Task 
	 */
	private static PaletteElement createScheduleWorkflowElement() {
		WorkflowItemTask wiTask = new WorkflowItemTask();
		wiTask.setDisplayName(_localizator.getResourceString("SCHEDULE_WORKFLOW_ELEMENT"));
		// Schedule marker. This template is otherwise built the same way as the launch template.
		wiTask.setLaunchedWorkflowId(LaunchWorkflowFigureCreatorHelper.DnDScheduleWorkflow);		
		TaskFigure figure = new TaskFigure(wiTask);
		PaletteElement pe = new PaletteElement(_localizator.getResourceString("SCHEDULE_WORKFLOW_ELEMENT"), 
				UIUtils.getIconImage(PaletteGroupFactory.class, "/ch/dunes/gui/graphics/images/figure-schedule-workflow-24x48.png"), figure);
		pe.setDescription(_localizator.getResourceString("SCHEDULE_WORKFLOW_ELEMENT_DESC"));
		return pe;
	}

	/**
	 * Creates the WorkflowLink element
	 * @return the new PaletteElement for a WorkflowLink
	 */
	private static PaletteElement createWorkflowLinkElement() {
		WorkflowItemLink wiLink = new WorkflowItemLink();
		wiLink.setDisplayName(_localizator.getResourceString("WORKFLOW_ELEMENT"));
		// A literal value, unlike the other templates, which use the named constants from the
		// helper classes.
		wiLink.setLinkedWorkflowId("DnD_Workflow_ID");		
		WorkflowLinkFigure figure = new WorkflowLinkFigure(wiLink);
		PaletteElement pe = new PaletteElement(_localizator.getResourceString("WORKFLOW_ELEMENT"), 
				UIUtils.getIconImage(PaletteGroupFactory.class, "/ch/dunes/gui/graphics/images/figure-workflow-24x48.png"), figure);
		pe.setDescription(_localizator.getResourceString("WORKFLOW_ELEMENT_DESC"));
		return pe;
	}
	
	/**
	 * Local version of the Factory to create the Generic Condition Element.
	 * @return the new PaletteElement for a solved by one condition
	 */
	public static PaletteElement createGenericConditionElement() {
		// Each call builds a new model item and figure, so palette elements never share one
		// instance.
		WorkflowItemGenericCondition wiCond = new WorkflowItemGenericCondition();
		wiCond.setDisplayName(_localizator.getResourceString("CONDITION_ELEMENT"));
		GenericConditionFigure figure = new GenericConditionFigure(wiCond);
		PaletteElement pe = new PaletteElement(_localizator.getResourceString("CONDITION_ELEMENT"), 
				UIUtils.getIconImage(PaletteGroupFactory.class, "/ch/dunes/gui/graphics/images/figure-condition-24x48.png"), figure);
		pe.setDescription(_localizator.getResourceString("CONDITION_ELEMENT_DESC"));
		return pe;
	}

	
	/**
	 * Local version of the Factory to create the Custom Condition Element.
	 * @return the new PaletteElement for a solved by a user defined formula
	 */
	public static PaletteElement createCustomConditionElement() {
		WorkflowItemCustomCondition wiCond = new WorkflowItemCustomCondition();
		// The model display name uses the shared CONDITION_ELEMENT key. Only the palette label,
		// the icon and the model class differ from the generic condition.
		wiCond.setDisplayName(_localizator.getResourceString("CONDITION_ELEMENT"));
		CustomConditionFigure figure = new CustomConditionFigure(wiCond);
		PaletteElement pe = new PaletteElement(_localizator.getResourceString("CUSTOM_CONDITION_ELEMENT"), 
				UIUtils.getIconImage(PaletteGroupFactory.class, "/ch/dunes/gui/graphics/images/figure-condition-custom-24x48.png"), figure);
		pe.setDescription(_localizator.getResourceString("CONDITION_ELEMENT_DESC"));
		return pe;
	}

	
}
