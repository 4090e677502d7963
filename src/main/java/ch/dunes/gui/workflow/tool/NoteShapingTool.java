/*
 * Resizes a selected note figure when the user drags its border, showing an XOR outline while
 * dragging. A press on a border point picks the grabbed side or corner from where the point falls
 * relative to the note's center, then sets the matching cursor. Drags move the outline's edges
 * relative to the bounds at press time. On release the outline is applied as the figure's new
 * bounds and connected figures are repainted. All drag state lives in fields that reset clears, so
 * one resize runs at a time.
 */
package ch.dunes.gui.workflow.tool;

import ch.dunes.diagram.Diagram;
import ch.dunes.diagram.DiagramUI;
import ch.dunes.diagram.Figure;
import ch.dunes.diagram.NoteFigure;
import ch.dunes.diagram.SelectionModel;
import ch.dunes.diagram.figures.FigureBorder;
import ch.dunes.diagram.tool.AbstractTool;
import ch.dunes.gui.workflow.SnapableFigure;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.Arrays;

import javax.swing.SwingUtilities;
import javax.swing.event.MouseInputAdapter;

/**
 * This tool resizes the selected note figures when their border is dragged.
 */
public class NoteShapingTool extends AbstractTool {
  //~ Static fields/initializers ---------------------------------------------------------------

  private static final Cursor HZ_CURSOR = new Cursor(Cursor.W_RESIZE_CURSOR);
  private static final Cursor VT_CURSOR = new Cursor(Cursor.N_RESIZE_CURSOR);
  private static final Cursor SE_CURSOR = new Cursor(Cursor.SE_RESIZE_CURSOR);
  private static final Cursor NE_CURSOR = new Cursor(Cursor.NE_RESIZE_CURSOR);

  private static final Cursor NW_CURSOR = new Cursor(Cursor.NW_RESIZE_CURSOR);
  private static final Cursor SW_CURSOR = new Cursor(Cursor.SW_RESIZE_CURSOR);

  /**
   * Horizontal flags use bits 1, 2 and 4 and vertical flags start at 256, so one of each combines
   * without overlap; left plus top gives 1 | 256 = 257.
   */
  private static final int QUAD_LEFT = 1;
  private static final int QUAD_MIDDLE = QUAD_LEFT << 1;
  private static final int QUAD_RIGHT = QUAD_MIDDLE << 1;
  private static final int QUAD_TOP = 256;
  private static final int QUAD_CENTER = QUAD_TOP << 1;
  private static final int QUAD_BOTTOM = QUAD_CENTER << 1;

  /**
   * An edge moves only while the resulting width or height stays above this size; otherwise the
   * outline keeps its previous value on that axis.
   */
  private static final int MINIMUM_SIZE = 16;

  //~ Instance fields --------------------------------------------------------------------------

  private MouseHandler mouseHandler = new MouseHandler();
  /**
   * XOR-mode graphics taken from the diagram on press and disposed in reset.
   */
  private Graphics2D graphics;
  /**
   * The converted press point; it is non-null only while a resize is active, and drag and release
   * ignore events otherwise.
   */
  private Point2D dragPoint;
  /**
   * Non-null when the last drag moved the outline, meaning an outline is on screen and must be
   * erased by drawing it again.
   */
  private Point2D lastPoint;
  private Rectangle2D.Double outline = new Rectangle2D.Double();
  private Cursor originalCursor = null;
  private Diagram diagram;
  private Point2D center;
  /**
   * Bounds at press time; each drag reshapes from these, so deltas are not cumulative.
   */
  private Rectangle2D bounds;
  private Figure figure = null;
  /**
   * surronding figures
   */
  protected Figure[] relatedFigures = new Figure[4];
  /**
   * Bitmask of one horizontal and one vertical quadrant flag, set by getQuadrant on each press.
   */
  private int sizingDirection = -1;

  //~ Methods ----------------------------------------------------------------------------------

  public void install(Diagram diagram) {
    diagram.addMouseListener(mouseHandler);
    diagram.addMouseMotionListener(mouseHandler);
  }

  /**
   * Resetting here releases the cursor, graphics and figure references if the tool is removed in
   * the middle of a resize.
   */
  public void uninstall(Diagram diagram) {
    diagram.removeMouseListener(mouseHandler);
    diagram.removeMouseMotionListener(mouseHandler);

    // safe
    reset();
  }

  //~ Inner Classes ----------------------------------------------------------------------------

  /**
   * This class takes care of the sizing action on the note figures.
   */
  protected class MouseHandler extends MouseInputAdapter {
    public void mousePressed(MouseEvent e) {
      if (e.isConsumed() || !SwingUtilities.isLeftMouseButton(e)) {
        return;
      }

      diagram = (Diagram) e.getSource();

      SelectionModel sel = diagram.getSelectionModel();

      Point2D pt = e.getPoint();

      diagram.getModel();

      // Presses off any figure or on a non-note figure reset the tool and leave the event
      // unconsumed for other tools.
      if (((figure = diagram.findFigure(pt)) != null) && (figure instanceof NoteFigure)) {
          pt = DiagramUI.convertPointToView(diagram, pt);
          bounds = figure.getBounds2D(bounds);
          center = figure.getCenter(center);
          // A note that is not selected is ignored, so only selected notes can be resized.
          if ((figure == null) || !sel.contains(figure)) {
            return;
          }

          // check if on border... if so then swapped in sizing mode
          if (!FigureBorder.isBorderPoint(figure, pt)) {
            reset();

            return;
          }
      } else {
        reset();

        return;
      }

      // Consuming the press lets tools that check isConsumed, such as the lasso, skip this press.
      e.consume();

      // say to the editor shell that we are beginning the tool...
      NoteShapingTool.this.fireToolStarted();

      // Needs bounds and center set above, in diagram coordinates like the converted press point,
      // and must run before getCursor reads the direction.
      getQuadrant(pt);

      // Bounds and outline are kept in component coordinates, where the outline is drawn.
      bounds = DiagramUI.convertRectToView(diagram, bounds);
      outline.setFrame(bounds);

      dragPoint = pt;

      originalCursor = diagram.getCursor();
      diagram.setCursor(getCursor());
      graphics = getGraphics(diagram);

      // to avoid garbage collector
      DiagramUI ui = diagram.getUI();

      // getConnected fills the reusable array, release damages each entry up to the first null,
      // and reset clears it.
      relatedFigures = ui.getConnected(figure, relatedFigures);
    }

    public void mouseDragged(MouseEvent e) {
      if (dragPoint == null) {
        return;
      }

      Point2D pt = e.getPoint();

      pt = DiagramUI.convertPointToView(diagram, pt);

      double dx = pt.getX() - dragPoint.getX();
      double dy = pt.getY() - dragPoint.getY();
      // The delta is taken between converted points and passed through convertPointFromView to
      // match the outline's coordinate space.
      Point2D result = DiagramUI.convertPointFromView(diagram, new Point2D.Double(dx, dy));
      paintOutline(result.getX(), result.getY(), false);
      // Records whether an outline was drawn; a zero delta erases the previous outline and draws
      // none.
      lastPoint = ((result.getX() != 0) || (result.getY() != 0)) ? pt : null;
    }

    /**
     * If no drag moved the outline, the bounds stay unchanged but the related figures are still
     * repainted and the tool still reports finished.
     */
    public void mouseReleased(MouseEvent e) {
      if (dragPoint != null) {
        // do only if we were paint something...
        if (lastPoint != null) {
          // Drawing the last outline again in XOR mode erases it before the bounds change.
          paintOutline(0, 0, true);

          Rectangle newRec = DiagramUI.convertRectFromView(diagram, outline);
          figure.setBounds(newRec.getX(), newRec.getY(), newRec.getWidth(),
                           newRec.getHeight());

          // Snapable notes are then aligned to a step of 20.
          if (figure instanceof SnapableFigure) {
            ((SnapableFigure) figure).snapTo(20.0);
          }
        }

        DiagramUI ui = diagram.getUI();
        Figure[] related = relatedFigures;

        // The loop stops at the first null because the array is reused and only filled up to the
        // number of connected figures.
        for (int j = 0; (j < related.length) && (related[j] != null);
             j++) {
          ui.damageFigure(related[j]);
        }

        diagram.getUI().refreshFigure(figure);

        reset();

        // say to the editor shell that we are finishing the tool...
        NoteShapingTool.this.fireToolFinished();
      }
    }
  }

  /**
   * In XOR mode the same rectangle drawn twice restores the background, so the previous outline is
   * redrawn to erase it before the reshaped one is drawn.
   */
  private final void paintOutline(double dx, double dy, boolean eraseOnly) {
    if (lastPoint != null) {
      graphics.drawRect((int)outline.x, (int)outline.y, (int)outline.width, (int)outline.height);
    }

    if (!eraseOnly) {
      if ((dx != 0) || (dy != 0)) {
        reshapeOutline(dx, dy);
        graphics.drawRect((int)(outline.x), (int)outline.y, (int)(outline.width), (int)(outline.height));
      }
    }

    diagram.getUI().damageFigure(figure);
  }

  /**
   * With a left handle, bounds x=50 and width=100, dx=30 gives t=70 and sets x=80, width=70, while
   * dx=90 gives t=10 and leaves the outline unchanged; a middle column changes no width, so top or
   * bottom middle handles change only height.
   */
  private final void reshapeOutline(double dx, double dy) {
    double t;
    int min = MINIMUM_SIZE;

    if (hasQuad(QUAD_LEFT)) {
      if (((t = (bounds.getWidth() - dx)) > min)) {
        outline.x = (bounds.getX() + dx);
        outline.width = t;
      }
    } else if (hasQuad(QUAD_RIGHT)) {
      if ((t = (bounds.getWidth() + dx)) > min) {
        outline.width = t;
      }
    }

    if (hasQuad(QUAD_TOP)) {
      if (((t = (bounds.getHeight() - dy)) > min)) {
        outline.y = (bounds.getY() + dy);
        outline.height = t;
      }
    } else if (hasQuad(QUAD_BOTTOM)) {
      if ((t = (bounds.getHeight() + dy)) > min) {
        outline.height = t;
      }
    }
  }

  /**
   * The middle band spans an eighth of the size on each side of the center; for width 80 and
   * center x 100 the pad is 10, so x<90 is left, x<110 middle, and anything further right.
   */
  private final void getQuadrant(Point2D pt) {
    int dir;
    double padx = bounds.getWidth() / 8;
    double pady = bounds.getHeight() / 8;
    double x = pt.getX();
    double y = pt.getY();
    double centerX = center.getX();
    double centerY = center.getY();

    if (x < (centerX - padx)) {
      dir = QUAD_LEFT;
    } else if (x < (centerX + padx)) {
      dir = QUAD_MIDDLE;
    } else {
      dir = QUAD_RIGHT;
    }

    if (y < (centerY - pady)) {
      dir |= QUAD_TOP;
    } else if (y < (centerY + pady)) {
      dir |= QUAD_CENTER;
    } else {
      dir |= QUAD_BOTTOM;
    }

    sizingDirection = dir;
  }

  private final boolean hasQuad(int quad) {
    return  (sizingDirection & quad) == quad;
  }

  /**
   * Side handles get horizontal or vertical cursors and corners diagonal ones; the middle-center
   * case, which reshapeOutline does not resize, falls back to the north-east cursor.
   */
  private final Cursor getCursor() {
    if (hasQuad(QUAD_LEFT | QUAD_CENTER) || hasQuad(QUAD_RIGHT |
                                                      QUAD_CENTER)) {
      return HZ_CURSOR;
    } else if (hasQuad(QUAD_MIDDLE | QUAD_TOP) || hasQuad(QUAD_MIDDLE |
                                                           QUAD_BOTTOM)) {
      return VT_CURSOR;
    }

    if (hasQuad(QUAD_LEFT | QUAD_BOTTOM)) {
      return SW_CURSOR;
    } else if (hasQuad(QUAD_RIGHT | QUAD_BOTTOM)) {
      return SE_CURSOR;
    } else if (hasQuad(QUAD_LEFT | QUAD_TOP)) {
      return NW_CURSOR;
    } else if (hasQuad(QUAD_RIGHT | QUAD_TOP)) {
      return NE_CURSOR;
    }

    return NE_CURSOR;
  }


  private final Graphics2D getGraphics(Component c) {
    Graphics2D g = (Graphics2D) c.getGraphics();
    g.setColor(Color.gray);
    // Gray in XOR mode against the background is what lets paintOutline erase a rectangle by
    // drawing it twice.
    g.setXORMode(c.getBackground());

    // Boolean.getBoolean is true only when that system property is set to "true", ignoring case.
    if (Boolean.getBoolean("ch.dunes.gui.antialiasing")) {
      g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
        RenderingHints.VALUE_ANTIALIAS_ON);
    }

    return g;
  }

  /**
   * reset the tool. Used internally...
   */
  protected void reset() {
    // The cursor is restored only if a press saved it, and the figures array is cleared so this
    // tool keeps no figures reachable.
    if ((diagram != null) && (originalCursor != null)) {
      diagram.setCursor(originalCursor);
    }

    originalCursor = null;
    diagram = null;
    figure = null;
    if (graphics != null) {
      graphics.dispose();
    }
    graphics = null;
    dragPoint = null;
    lastPoint = null;

    Arrays.fill(relatedFigures, 0, relatedFigures.length, null);
  }
}
