package ch.dunes.gui.editor;

import javax.swing.JComponent;

/**
 * Render the ognl component according to the modification mode.
 */
public interface Inspector
{

	//
	// Methods
	//
	/**
	 * Set the value.
	 * @param value the value to render.
	 */
	void setEditorValue(
		Object value
	);	
	
	/**
	 * Get the component to renderer the value.
	 * @param editableMode true to render as a editor
	 * @param isSelected true to render as selected component 
	 * @return the component to use for renderer
	 */
	JComponent getComponent (
		boolean editableMode,
		boolean isSelected
	);	
	

}
