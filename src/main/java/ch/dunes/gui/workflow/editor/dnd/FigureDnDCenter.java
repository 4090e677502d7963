/*
 * Holds the single figure drag selection in progress, set when a drag starts and cleared when it
 * ends, for sources and targets.
 */
package ch.dunes.gui.workflow.editor.dnd;

public class FigureDnDCenter 
{
	private static FigureDnDCenter _shared = new FigureDnDCenter();

	private FigureDragSelection m_data;	

	public static FigureDnDCenter getSharedCenter() { 
		return _shared;
	}

	public synchronized FigureDragSelection getSelection() {
		return m_data;
	}
	
	public synchronized void setSelection(FigureDragSelection f) {
		m_data = f;
	}	
	
}
