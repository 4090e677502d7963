package ch.dunes.gui.workflow.tool;

import ch.dunes.diagram.Diagram;
import ch.dunes.diagram.DiagramUI;
import ch.dunes.diagram.Figure;
import ch.dunes.diagram.NoteFigure;
import ch.dunes.diagram.SelectionModel;
import ch.dunes.diagram.tool.AbstractTool;

import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.Arrays;
import java.util.Iterator;

import javax.swing.event.MouseInputAdapter;

/**
 * This tool handles the case of the user wants to select a group of figures by using a "lasso".
 * After having set this tool on a Diagram, it is possible to select a group of figure by visually
 * delimit a rectangle area which will contain the figures which should be selection. The selection
 * can be a "pure" one; or can be a multiple selection if the shift key is down while selecting the
 * items.
 */
public class LassoSelectionTool extends AbstractTool {
  //~ Instance fields --------------------------------------------------------------------------

  private Figure[] figures = new Figure[4];

  private MouseHandler mouseHandler = new MouseHandler();

  /**
   * Lasso anchor in view coordinates; null whenever no lasso drag is in progress.
   */
  private Point2D startPoint;

  /**
   * One instance reused for every drag; setLassoSelection receives this same rectangle each time.
   */
  private Rectangle2D selection = new Rectangle2D.Double();

  //~ Methods ----------------------------------------------------------------------------------

  @Override
  public void install(Diagram diagram) {
    diagram.addMouseListener(mouseHandler);
    diagram.addMouseMotionListener(mouseHandler);
  }

  @Override
  public void uninstall(Diagram diagram) {
    diagram.removeMouseListener(mouseHandler);
    diagram.removeMouseMotionListener(mouseHandler);
  }

  private static boolean checkLeftMouse(MouseEvent e) {
    return true;
  }

  //~ Inner Classes ----------------------------------------------------------------------------

  protected class MouseHandler extends MouseInputAdapter {
    @Override
    public void mousePressed(MouseEvent e) {
      if (e.isConsumed() || !checkLeftMouse(e) || e.getClickCount() > 1) {
        return;
      }

      Diagram diagram = (Diagram) e.getSource();
      Figure node = diagram.findFigure(e.getPoint());
      SelectionModel selectionModel = diagram.getSelectionModel();

      // A lasso starts only away from selected figures and outside a link gesture, so moving a
      // selection or drawing a connection is left to the other tools.
      if (!selectionModel.contains(node) && !ShapeConnectionTool.checkLinkEnabled(e)) {
        // get point well position in view
        startPoint = DiagramUI.convertPointToView(diagram, e.getPoint());
        // Consumed so later listeners skip this press.
        e.consume();
      }
    }

    @Override
    public void mouseDragged(MouseEvent e) {
      // no action when the other tools are activated, i.e. moving a shape...
      if (e.isConsumed() || !checkLeftMouse(e) || e.getClickCount() > 1) {
        return;
      }

      // No anchor means the press did not start a lasso, for example it landed on a selected
      // figure.
      if (startPoint == null) {
        return;
      }

      Diagram diagram = (Diagram) e.getSource();

      // determine end point
      Point2D endPoint = DiagramUI.convertPointToView(diagram, e.getPoint());
      computeSelection(endPoint);
      diagram.setLassoSelection(selection, true);
      int x=e.getPoint().x;
      Rectangle rec=new Rectangle(e.getPoint().x,e.getPoint().y,1,1);
      // Scrolls to a 1x1 rectangle at the pointer, in component coordinates, so the lasso can be
      // pulled past the visible edge.
      diagram.scrollRectToVisible(rec);
    }

    @Override
    public void mouseReleased(MouseEvent e) {
      if (e.isConsumed() || !checkLeftMouse(e) || e.getClickCount() > 1) {
        // A consumed or multi-click release cancels the lasso without changing the selection.
        startPoint = null;

        return;
      }

      if (startPoint == null) {
        return;
      }

      Diagram diagram = (Diagram) e.getSource();
      SelectionModel selectionModel = diagram.getSelectionModel();

      // Clears the drawn lasso before the selection is applied.
      diagram.setLassoSelection(null, true);

      // determine end point
      Point2D endPoint = DiagramUI.convertPointToView(diagram, e.getPoint());
      computeSelection(endPoint);

      // without shift, the lasso replaces the current selection
        if (!e.isShiftDown()){
          deselectAll(diagram, selectionModel, null);
          }

      // notes must be fully enclosed, other figures only need to touch the lasso
      Iterator iter = diagram.getModel().iterator();
     while (iter.hasNext() ){
          Figure fig = (Figure) iter.next();

          if (fig instanceof NoteFigure) {
            if (selection.contains(fig.getBounds2D())) {
              // Already selected figures are not added a second time.
              if (! selectionModel.contains(fig) ) {
                selectionModel.add(fig,false);
              }
            }
          } else {
            if (selection.intersects(fig.getBounds2D())) {
              if (! selectionModel.contains(fig) ) {
                selectionModel.add(fig,false);
              }
            }
          }
      }


        diagram.getUI().repaintRegion(null);

      e.consume();

      // reset the start point
      startPoint = null;
    }
  }

  //~ Methods ----------------------------------------------------------------------------------

  private Rectangle2D computeSelection(Point2D endPoint) {
    // Normalises the two corners to a rectangle of non-negative size; e.g. start (50,40) and end
    // (10,60) give x 10, y 40, w 40, h 20.
    double startX = startPoint.getX();
    double startY = startPoint.getY();
    double endX = endPoint.getX();
    double endY = endPoint.getY();
    double w = Math.abs(endX - startX);
    double h = Math.abs(endY - startY);

    startX = (startX < endX) ? startX : endX;
    startY = (startY < endY) ? startY : endY;

    selection.setFrame(startX, startY, w, h);

    return selection;
  }

  /**
   * Method to call when we need to deselect all figure and make single selection on another.
   *
   * @param fig Figure which we don't need to deselect
   */
  private final void deselectAll(Diagram fig, SelectionModel sm,
                                 Figure except) {
    Figure[] items;

    // get the selected items and invalidate them
    items = (Figure[]) sm.toArray((Object[]) figures);

    // avoid 2 loops and use an array...
    DiagramUI ui = fig.getUI();

    // Stops at the end of the array or at its first null entry.
    for (int i = 0; (i < items.length) && (items[i] != null); i++) {
      Figure node = items[i];

      // Every figure except the given one is damaged so it repaints, then removed from the
      // selection.
      if ((except == null) || (node != except)) {
        ui.damageFigure(node);

        sm.remove(node);
      }
    }

    // add the last figure not included
    if ((except != null) && !sm.contains(except)) {
      ui.damageFigure(except);

      sm.add(except);
    }

    // redraw only the first one... the other have already made their thing
    if ((items.length > 0) && (items[0] != null)) {
      ui.refreshFigure(items[0]);
    } else {
      if (except != null) {
        ui.refreshFigure(except);
      }
    }

    // Clears the array used for this call, so a reused buffer starts empty next time.
    Arrays.fill(items, 0, items.length, null);
  }
}
