/*
 * Tracks the diagram figure under the mouse and repaints it as the pointer moves onto or off it.
 * One MouseHandler drives all of it: mouse moves look up the figure at the pointer and call
 * initFigure or reset, exits call reset, and key events replay the figure already held. overFigure
 * is the only shared state, and initFigure releases the old figure before it takes a new one.
 */
package ch.dunes.gui.workflow.tool;

import ch.dunes.diagram.Diagram;
import ch.dunes.diagram.Figure;
import ch.dunes.diagram.tool.AbstractTool;
import ch.dunes.gui.workflow.IRolloverable;

import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;

import javax.swing.event.MouseInputAdapter;

/**
 * This tool tracks the figure under the mouse and repaints it
 * when the mouse enters or leaves it.
 */
public class PopupMenuTool extends AbstractTool {

  private MouseHandler mouseHandler = new MouseHandler();

  /**
   * Taken from each event's source rather than from install, so it stays null until the first
   * mouse move, and nothing is repainted before then.
   */
  private Diagram diagram;
  private Figure overFigure;

  private Point2D _loc = new Point2D.Double();
  private Point2D _lastMouseLoc;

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

  /**
   * Ends the rollover of the held figure if it supports one and repaints its old bounds so it is
   * redrawn without it; with no figure held this does nothing.
   */
  public void reset() {
    if (overFigure != null) {
      if (overFigure instanceof IRolloverable) {
        ((IRolloverable)overFigure).endRollover();
      }
      if (overFigure!= null && diagram != null) {
        diagram.repaint(overFigure.getBounds());
      }
      overFigure = null;
    }
  }

  public void initFigure(Figure f, Point2D point, InputEvent e) {

    if ((overFigure != f) && (overFigure != null)) {
      reset();
    }
    overFigure = f;
    if (overFigure!= null && diagram != null) {
      diagram.repaint(overFigure.getBounds());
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
     * Replays the held figure at the last mouse position, so it is repainted when a key changes
     * state without the mouse moving; after mouseExited clears _lastMouseLoc, key events are
     * ignored.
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

}
