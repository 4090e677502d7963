/*
 * Callback that executeDrop consults; its boolean becomes the drop's result.
 */
package ch.dunes.gui.workflow.editor.palette;

public interface PaletteElementDelegate
{

	public boolean elementDropped ( PaletteElement element ) ;
	
}
