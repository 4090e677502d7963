/*
 * Lets the user draw a link between workflow figures by dragging from a source figure with the
 * left button while holding the connection modifier. A press checks the source, picks the link
 * type from where on the figure it landed, and adds a link whose end is the point figure ptSink.
 * Drags move that end or attach it to a suitable figure under the mouse and mark that figure. A
 * release keeps the link if it ends on a figure and removes it otherwise, then reset clears the
 * state held in the fields.
 */
package ch.dunes.gui.workflow.tool;

import ch.dunes.diagram.Diagram;
import ch.dunes.diagram.DiagramUI;
import ch.dunes.diagram.Figure;
import ch.dunes.diagram.Link;
import ch.dunes.diagram.NoteFigure;
import ch.dunes.diagram.figures.PointFigure;
import ch.dunes.diagram.tool.AbstractTool;
import ch.dunes.gui.workflow.ConditionFigure;
import ch.dunes.gui.workflow.EndFigure;
import ch.dunes.gui.workflow.ItemLink;
import ch.dunes.gui.workflow.StartFigure;
import ch.dunes.gui.workflow.WorkflowItemFigure;
import ch.dunes.gui.workflow.WorkflowView;
import ch.dunes.model.workflow.WorkflowItem;
import ch.dunes.model.workflow.WorkflowItemCondition;

import java.awt.Cursor;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

import javax.swing.SwingUtilities;
import javax.swing.event.MouseInputAdapter;

public class ShapeConnectionTool extends AbstractTool {

  private static final double POINT_SIZE = 5.0;

  private Diagram diagram;
  private Figure figSource;
  private Figure figSink, markedSink;
  private PointFigure ptSink = new PointFigure(POINT_SIZE);
  private Point2D ptCenter;
  private Link link;

  /**
   * Static, so setConnectionMask changes it for every instance and for the static
   * checkLinkEnabled; it starts as the platform's menu shortcut modifier.
   */
  private static int connectionMask =
      Toolkit.getDefaultToolkit().getMenuShortcutKeyMask();

  private Cursor originalCursor = null;

  private MouseHandler mouseHandler = new MouseHandler();

  public ShapeConnectionTool() {
  }

  public void install(Diagram diagram) {
    diagram.addMouseListener(mouseHandler);
    diagram.addMouseMotionListener(mouseHandler);
  }

  public void uninstall(Diagram diagram) {
    diagram.removeMouseListener(mouseHandler);
    diagram.removeMouseMotionListener(mouseHandler);
    reset();
  }

  public static boolean checkLinkEnabled (MouseEvent e) {

    boolean ok = true;
    // check mask
    if (connectionMask > 0) {
      // A mask of zero or less drops the modifier requirement; otherwise any shared bit passes,
      // e.g. mask 6 with modifiers 2 gives 2 & 6 = 2 > 0.
      ok = ((e.getModifiers() & connectionMask) > 0);
    }
    // check mouse button
    if (!SwingUtilities.isLeftMouseButton(e)) {
      ok = false;
    }
    return (ok && !e.isConsumed());
  }

  protected boolean isLinkEnabled (MouseEvent e) {

    return checkLinkEnabled ( e);
  }

  protected class MouseHandler extends MouseInputAdapter {

    public void mousePressed(MouseEvent e) {
      Object o = e.getSource();

      if ( !isLinkEnabled (e) ) {
        return;
      }
      if (e.getClickCount() == 1 && o instanceof Diagram) {
        diagram = (Diagram)o;
        Point2D pt = e.getPoint();
        if ((figSource = diagram.findFigure(pt)) == null ||
            figSource instanceof Link || figSource instanceof NoteFigure) {
          reset();
          return;
        }

        // A start figure may begin a link only while its workflow has no root item.
        if (figSource instanceof StartFigure) {
          StartFigure fig = (StartFigure)figSource;
          if (fig.getWorkflow().getRootWorkflowItem() != null) {
            return;
          }
        }
        if (figSource instanceof EndFigure) {
          return ;
        }

        int linkType = ItemLink.TYPE_NORMAL;      // Tell link to draw horiz or vertical
        // The crosshair is set before the checks below, which may still return; mouseReleased
        // calls endConnetion first, so the cursor comes back even when no link was made.
        startConnetion ();
        if (figSource instanceof ConditionFigure) {
          WorkflowItemCondition wic = (WorkflowItemCondition)((WorkflowItemFigure)figSource).getWorkflowItem();
          Rectangle2D figBounds = figSource.getBounds2D();
          figBounds = DiagramUI.convertRectToView(diagram, figBounds);
          // On a condition, a press right of the centre starts the false branch and one at or left
          // of it the true branch; each is refused if that output is already connected.
          if ((figBounds.getCenterX() - pt.getX()) < 0) {
            linkType = ItemLink.TYPE_FALSE;
            if (wic.getAltOutItem() != null) {
              return;
            }
          } else {
            linkType = ItemLink.TYPE_TRUE;
            if (wic.getOutItem() != null) {
              return;
            }
          }
        } else if (figSource instanceof WorkflowItemFigure) {
          WorkflowItem wit = ((WorkflowItemFigure)figSource).getWorkflowItem();
          Rectangle2D figBounds = figSource.getBounds2D();
          figBounds = DiagramUI.convertRectToView(diagram, figBounds);
          // A press beyond centre plus width/3.3 asks for a catch link and elsewhere for a normal
          // one. If the requested output is taken, the other free one is used, and if both are
          // taken nothing starts. With centre x 100 and width 66 the threshold is 120, so a press
          // at 125 asks for catch.
          if ((figBounds.getCenterX() + figBounds.getWidth() / 3.3 - pt.getX()) < 0) {
            linkType = ItemLink.TYPE_CATCH;
            if (wit.getCatchItem() != null) {
              if (wit.getOutItem() != null) {
                return;
              }
              linkType = ItemLink.TYPE_NORMAL;
            }
          } else {
            linkType = ItemLink.TYPE_NORMAL;
            if (wit.getOutItem() != null) {
              if (wit.getCatchItem() != null) {
                return;
              }
              linkType = ItemLink.TYPE_CATCH;
            }
          }
        }
        // After this, checkLinkEnabled returns false for the same event.
        e.consume();
        fireToolStarted();
        ptSink.setLocation(pt.getX(), pt.getY());
        link = createLink(figSource, ptSink, linkType);
        diagram.getModel().add(link);
        DiagramUI ui = diagram.getUI();
        ui.removeConnection(ptSink, link);
      }
    }

    public void mouseDragged(MouseEvent e) {
      if (diagram == null || link == null) {
        return;
      }

      Point2D pt = e.getPoint();
      DiagramUI ui = diagram.getUI();
      ui.damageFigure(link);
      Figure sink;
      // A figure can become the sink if it is not a link, note or start figure, not the source,
      // and not the sink already attached; it is then marked and the previous mark removed.
      if ((sink = diagram.findFigure(pt)) != null &&
          !(sink instanceof Link) && !(sink instanceof NoteFigure) &&
          !(sink instanceof StartFigure) &&
          sink != figSource && sink != figSink) {
        ui.addConnection(sink, link);
        link.setSink(sink);
        figSink = sink;
        diagram.getMarkModel().add(sink);
        ui.refreshFigure(sink);
        if (markedSink != sink && markedSink != null) {
          diagram.getMarkModel().remove(markedSink);
          ui.refreshFigure(markedSink);
        }
        markedSink = sink;
      } else if (sink != figSink) {
        Point2D newPoint = DiagramUI.convertPointToView(diagram, pt);
        ptSink.setLocation(newPoint.getX(), newPoint.getY());
        if (markedSink != null) {
          diagram.getMarkModel().remove(markedSink);
          ui.refreshFigure(markedSink);
          markedSink = null;
        }
        if (figSink != ptSink) {
          ui.damageFigure(link);
          ui.removeConnection(link.setSink(ptSink), link);
          figSink = ptSink;
        }
      }

      ui.refreshFigure(link);
      // Scroll the diagram if the point is not visible.
      Rectangle rec = new Rectangle( (int) e.getPoint().getX(),
                                   (int) e.getPoint().getY(),
                                   1,
                                   1);
      diagram.scrollRectToVisible( rec );

    }

    public void mouseReleased(MouseEvent e) {

      endConnetion();

      if (diagram == null || link == null) {
        return;
      }

      DiagramUI ui = diagram.getUI();
      ui.damageFigure(link);
      // Only a link whose sink is a real figure is kept. An ItemLink has its path updated, is
      // connected in the workflow model and is reported to a WorkflowView two parents above the
      // diagram.
      if (figSink != null && figSink != ptSink) {
        Link finalLink = finalizeLink(link);
        if (finalLink != link) {
          diagram.getModel().remove(link);
          diagram.getModel().add(finalLink);
        }
        if (finalLink instanceof ItemLink) {
          ((ItemLink) finalLink).updatePath(diagram, true);
          ((ItemLink) finalLink).connectModel();
          Figure source = ((ItemLink) finalLink).getSource();
          Figure target = ((ItemLink) finalLink).getSink();
          if(diagram.getParent().getParent() instanceof WorkflowView) {
            WorkflowView wv = (WorkflowView)diagram.getParent().getParent();
            wv.didConnectFigure(source, target, (ItemLink)finalLink);
          }
        }
        ui.refreshFigure(finalLink);
      } else {
        diagram.getModel().remove(link);
      }

      endConnetion();
      fireToolFinished();
      reset();
    }

  }

  /**
   * markedSink is set only while diagram is set, so diagram is non-null whenever the mark is
   * removed here.
   */
  protected void reset() {
    if (markedSink != null) {
      diagram.getMarkModel().remove(markedSink);
      diagram.getUI().damageFigure(markedSink);
    }
    markedSink = null;
    diagram = null;
    figSink = null;
    figSource = null;
    link = null;
  }

  /**
   * createLink and finalizeLink can be overridden to change which link is drawn and which is kept;
   * by default a direct ItemLink is drawn and kept as it is.
   */
  protected Link createLink(Figure source, Figure sink, int type) {
    return new ItemLink(source, sink, type, ItemLink.DRAW_DIRECT);
  }

  protected Link finalizeLink(Link link) {
    return link;
  }

  protected Diagram getDiagram() {
    return diagram;
  }

  protected void startConnetion() {
    originalCursor = diagram.getCursor();
    diagram.setCursor(Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR));
  }

  protected void endConnetion() {
    if (originalCursor != null && diagram != null) {
      diagram.setCursor(originalCursor);
    }
  }

  public int getConnectionMask() {
    return connectionMask;
  }

  /**
   * Sets the modifier key mask required to start a link.
   */
  public void setConnectionMask(int connectionMask) {
    ShapeConnectionTool.connectionMask = connectionMask;
  }



}
