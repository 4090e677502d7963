package ch.dunes.gui.workflow.editor;

import ch.dunes.model.workflow.Workflow;
import ch.dunes.model.workflow.WorkflowItemSubElement;

/**
 * This delegate acts as a interface between the workflow editor panel
 * and the graphical representation of a workflow item subelement.
 * 
 */
public interface SubElementsEditorDelegate {
	
	/**
	 * Values for the contextMode argument of getMatchingBindings, selecting whether bindings are
	 * matched on the input side (0) or the output side (1).
	 */
	public static final int MODE_INPUT= 0;
	public static final int MODE_OUTPUT= 1;
	
	/**
	 * Returns the bindings matching the given type in the given context mode.
	 */
	public String[] getMatchingBindings(int contextMode, String matchingType);
	
	/**
	 * Returns the root workflow (parent of all subworkflows).
	 */
	public Workflow getRootWorkflow(SubElementsEditor editor);
	
	/**
	 * Search the matching workflow for the given subelement.
	 */
	public Workflow findWorkflow(SubElementsEditor editor, WorkflowItemSubElement element);
	
	/**
	 * Refresh subelement contents.
	 */
	public void refresh(SubElementsEditor editor);

	/**
	 * Enables navigation to selected workflow item.
	 */
	public void navigateWorkflow(SubElementsEditor editor, WorkflowItemSubElement element);
	
	/**
	 * Allows to pick a workflow (through a popup for example) to use for the created workflow item.
	 */
	public Object chooseWorkflow(SubElementsEditor editor);
}
