package ch.dunes.gui.workflow.tool;

import ch.dunes.diagram.Diagram;
import ch.dunes.diagram.Figure;
import ch.dunes.diagram.tool.AbstractTool;
import ch.dunes.diagram.util.WeakList;

import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;

import javax.swing.event.MouseInputAdapter;

/**
 * This tool notifies its listeners when the user double-clicks on a figure.
 */
public class DoubleClickTool extends AbstractTool {
  //~ Instance fields --------------------------------------------------------------------------

  private MouseHandler mouseHandler = new MouseHandler();
  private Diagram diagram;
  private Point2D _loc=new Point2D.Double();
  private WeakList actionListeners = new WeakList();

  //~ Methods ----------------------------------------------------------------------------------

  /**
   * Install this tool on the given diagram.
   *
   * @param diagram the source diagram on which this tool will be installed.
   */
  @Override
  public void install(Diagram diagram) {
    diagram.addMouseListener(mouseHandler);
  }

  @Override
  public void uninstall(Diagram diagram) {
    diagram.removeMouseListener(mouseHandler);
  }


  public void addDoubleClickToolListener(DoubleClickToolListener l) {
    actionListeners.add(l);
  }

  public void removeDoubleClickToolListener(DoubleClickToolListener l) {
    actionListeners.remove(l);
  }

  protected void fireActionPerform(MouseEvent e,Figure figure) {
    // Walks backwards, so the most recently added listener is notified first; null entries are
    // skipped.
    for (int i = actionListeners.size() - 1; i >= 0; i--) {
      DoubleClickToolListener l = (DoubleClickToolListener) actionListeners.get(i);

      if (l != null)
        l.doubleClickOnFigure(figure);
    }
  }



  //~ Inner Classes ----------------------------------------------------------------------------

  /**
   * This class detects the double clicks on the figures of the diagram.
   */
  protected class MouseHandler extends MouseInputAdapter {

    @Override
    public void mouseClicked(MouseEvent e) {
      // Taken from each event, so the handler needs no diagram at install time.
      diagram = (Diagram)e.getSource();

      Point2D pt = e.getPoint();

      // Only clicks counted as double or more, and not already consumed by an earlier listener
      // such as the popup menu.
      if (e.getClickCount()>1 && !e.isConsumed()){
        Figure fig = diagram.findFigure(e.getPoint());
        // Also rejects null when no figure lies under the point.
        if (fig instanceof Figure)
          fireActionPerform(e,fig);
      }
    }
  }
}
