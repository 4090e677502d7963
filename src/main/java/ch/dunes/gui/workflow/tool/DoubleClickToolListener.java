package ch.dunes.gui.workflow.tool;

import ch.dunes.diagram.Figure;

/**
 * Interface to implement to get action when the default Double-Click Tool
 * is in action.
 */
public interface DoubleClickToolListener {
  //~ Methods ----------------------------------------------------------------------------------

  public void doubleClickOnFigure(Figure figure);
}
