/*
 * Callbacks through which a FigureDragSource asks what to drag at a point and reports how the drag
 * ended.
 */
package ch.dunes.gui.workflow.editor.dnd;

import java.awt.Point;

public interface FigureDragSourceDelegate
{
    public FigureDragSelection getDragableObject(FigureDragSource fds, Point location, int extendedModifiers);
    public void dragEnd(FigureDragSource fds, boolean dropSuccess, int dropAction);
}
