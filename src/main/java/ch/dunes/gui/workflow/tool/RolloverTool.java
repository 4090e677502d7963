/*
 * Tracks the figure under the mouse and sends it rollover calls that carry the pointer position in
 * the figure's own unzoomed coordinates, together with the view given to setWorkflowView. The
 * MouseHandler feeds mouse moves, exits and key events into initFigure and reset. These share
 * overFigure and mark the old or new figure as damaged in the diagram UI so it is redrawn.
 */
package ch.dunes.gui.workflow.tool;

import ch.dunes.diagram.Diagram;
import ch.dunes.diagram.Figure;
import ch.dunes.diagram.tool.AbstractTool;
import ch.dunes.gui.workflow.IRolloverable;
import ch.dunes.gui.workflow.WorkflowView;

import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;

import javax.swing.event.MouseInputAdapter;

/**
 * This tool rolls over the figures so that they can be updated.
 */
public class RolloverTool extends AbstractTool {

  private MouseHandler mouseHandler = new MouseHandler();

  private Diagram diagram;
  private Figure overFigure;

  /**
   * A single point reused for every rollover call, so a figure that keeps the passed point will
   * see it change on the next call.
   */
  private Point2D _loc = new Point2D.Double();
  private Point2D _lastMouseLoc;

  /**
   * Stays null until setWorkflowView is called, and rollover then receives null.
   */
  private WorkflowView _workflowView;

  public void install(Diagram diagram) {
    diagram.addMouseListener(mouseHandler);
    diagram.addMouseMotionListener(mouseHandler);
    diagram.addKeyListener(mouseHandler);
  }

  public void uninstall(Diagram diagram) {
    diagram.removeMouseListener(mouseHandler);
    diagram.removeMouseMotionListener(mouseHandler);
    diagram.removeKeyListener(mouseHandler);
  }

  public void reset() {
    if (overFigure != null) {
      if (overFigure instanceof IRolloverable) {
        ((IRolloverable)overFigure).endRollover();
      }
      if (overFigure!= null && diagram != null) {
        diagram.getUI().damageFigure(overFigure);
      }
      overFigure = null;
    }
  }

  public void initFigure(Figure f, Point2D point, InputEvent e) {

    if ((overFigure != f) && (overFigure != null)) {
      reset();
    }
    overFigure = f;
    if (overFigure instanceof IRolloverable) {
      // Converts the view point to figure-local coordinates by undoing the zoom and then
      // subtracting the figure's top-left corner. With zoom 2, a pointer at (300, 200) and bounds
      // starting at (100, 50), the figure receives (50, 50).
      double x = (point.getX() / diagram.getZoomFactor()) - f.getBounds().getMinX();
      double y = (point.getY() / diagram.getZoomFactor()) - f.getBounds().getMinY();
      _loc.setLocation(x, y);

      ((IRolloverable)overFigure).rollover(_loc, e, _workflowView);
    }

    if (overFigure!= null && diagram != null) {
      diagram.getUI().damageFigure(overFigure);
    }
  }


  protected class MouseHandler extends MouseInputAdapter
                               implements KeyListener {

    public void mouseMoved(MouseEvent e) {
      diagram = (Diagram)e.getSource();
      Point2D pt = e.getPoint();
      Figure node = diagram.findFigure(e.getPoint());
      _lastMouseLoc = pt;
      if (node != null) {
        initFigure(node, pt, e);
      } else {
        reset();
      }
    }

    public void mouseEntered(MouseEvent e) {
      Point2D pt = e.getPoint();
      _lastMouseLoc = pt;
    }

    public void mouseExited(MouseEvent e) {
      reset();
      _lastMouseLoc = null;
    }

    public void keyTyped(KeyEvent e) {

    }

    /**
     * Key presses and releases call rollover again with the key event at the last mouse position,
     * so the figure can react to a key without the mouse moving; they are ignored while the mouse
     * is outside.
     */
    public void keyPressed(KeyEvent e) {
      if (_lastMouseLoc == null) {
        return;
      }

      diagram = (Diagram)e.getSource();
      Point2D pt = _lastMouseLoc;
      Figure node = overFigure;
      if (node != null) {
        initFigure(node, pt, e);
      } else {
        reset();
      }

    }

    public void keyReleased(KeyEvent e) {
      if (_lastMouseLoc == null) {
        return;
      }
      diagram = (Diagram)e.getSource();
      Point2D pt = _lastMouseLoc;
      Figure node = overFigure;
      if (node != null) {
        initFigure(node, pt, e);
      } else {
        reset();
      }
    }

  }

  public void setWorkflowView(WorkflowView workflowView) {
    _workflowView = workflowView;
  }
}
