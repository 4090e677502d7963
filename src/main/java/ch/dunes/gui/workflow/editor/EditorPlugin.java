package ch.dunes.gui.workflow.editor;

import javax.swing.Icon;

/**
 * A command added to the workflow editor's tool bar by
 * {@link WorkflowEditorPanel#addToolbarItem(EditorPlugin)}.
 */
public interface EditorPlugin {

	String getTitle();

	Icon getIcon();

	/**
	 * Runs the command on the editor whose button was pressed.
	 */
	void execute(WorkflowEditorPanel editorPanel);
}
