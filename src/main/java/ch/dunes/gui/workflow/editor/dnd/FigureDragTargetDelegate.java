/*
 * Callbacks a FigureDragTarget forwards. A false result from dragFigureOver rejects the drag at
 * that point, and dropFigure's result tells whether the drop completed.
 */
package ch.dunes.gui.workflow.editor.dnd;

import java.awt.Point;

public interface FigureDragTargetDelegate
{
	public void dragFigureEnter(FigureDragTarget fdt, FigureDragSelection selection, Point location);
	public void dragFigureExit(FigureDragTarget fdt, FigureDragSelection selection);
	public boolean dragFigureOver(FigureDragTarget fdt, FigureDragSelection selection, Point location, int dropAction);
	public boolean dropFigure(FigureDragTarget fdt, FigureDragSelection selection, Point location, int dropAction);

}
