package ch.dunes.gui.workflow.editor;

/**
 * May be implemented in order to provide cross navigation between items inside
 * the GWorld or whatever.
 * 
 */
public interface WorkflowEditorPanelDelegate {

	/**
	 * Requests the delegate to mark as selected the given item
	 * @param linkedObject the object to select
	 * @return set to true if the object could be selected
	 */
	public boolean selectLinkedObject(
		WorkflowEditorPanel editorPanel, 
		Object linkedObject);
}
