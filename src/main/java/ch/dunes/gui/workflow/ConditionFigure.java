/*
 * Places a condition node in the workflow diagram: a box of fixed preferred size whose links
 * attach either to the box outline (getConnection2) or to the diamond inscribed in it
 * (getConnection). Methods taking a Point2D or Rectangle2D fill and return it, or allocate a new
 * one when it is null. snapTo moves x and y onto the grid, and rollover picks the true or false
 * branch for a new direct link.
 */
package ch.dunes.gui.workflow;

import ch.dunes.model.workflow.WorkflowItemCondition;

import java.awt.Toolkit;
import java.awt.event.InputEvent;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

abstract public class ConditionFigure extends WorkflowItemFigure
  {

    @Override
    public double getPreferedHeight()
    {
        return 40.0f;
    }

    public ConditionFigure(WorkflowItemCondition wi)
  {
    super(wi);
  }

  /*
   * fills rc with the bounding box of the figure, or returns a new bounding box when rc is null
   */
  @Override
  public Rectangle2D getBounds2D(Rectangle2D rc)
  {
    if (rc == null)
      return getBounds2D();
    // Size comes from the preferred width and height, not from the width and height fields; only
    // the position follows x and y.
    rc.setRect(x, y, getPreferedWidth(), getPreferedHeight());
    return rc;
  }

  /*
   * like getBounds implementation of getCenter allows reusing instance of Point2D, when null it creates new instance
   */
  @Override
  public Point2D getCenter(Point2D pt)
  {
    if (pt == null)
      return new Point2D.Double(getCenterX(), getCenterY());

    pt.setLocation(getCenterX(), getCenterY());
    return pt;
  }

  /*
   * Intersection of the line from the center towards ptFrom with the bounding rectangle
   */
  public Point2D getConnection2(Point2D ptFrom, Point2D pt)
  {
    if (contains(ptFrom))
    {
      if (pt == null)
        pt = new Point2D.Double();
      pt.setLocation(ptFrom);
      return pt;
    }
    else
    {
      // right and bottom are the last pixels inside the box, one less than x + width and y +
      // height.
      double right = x + width - 1;
      double bottom = y + height - 1;
      double centerX = getCenterX();
      double centerY = getCenterY();
      double dx = ptFrom.getX() - centerX;
      double dy = ptFrom.getY() - centerY;

      // s and t scale the center-to-ptFrom vector until it reaches a vertical or a horizontal
      // edge; infinity rules out an axis with no movement, and the smaller factor wins. Example:
      // box (0,0,100,40), center (50,20), ptFrom (150,20) gives s 0.49 and t infinite, so the
      // result is (99,20).
      double s;
      if (dx > 0)
      {
        s = (right - centerX) / dx;
      }
      else
      {
        if (dx < 0)
        {
          s = (x - centerX) / dx;
        }
        else
        {
          s = java.lang.Double.POSITIVE_INFINITY;
        }
      }
      double t;
      if (dy < 0)
      {
        t = (y - centerY) / dy;
      }
      else
      {
        if (dy > 0)
        {
          t = (bottom - centerY) / dy;
        }
        else
        {
          t = java.lang.Double.POSITIVE_INFINITY;
        }
      }
      double A = ((s < t) ? centerX + s * dx : centerX + t * dx);

      double B = ((s < t) ? centerY + s * dy : centerY + t * dy);
      if (pt == null)
        return new Point2D.Double(A, B);
      pt.setLocation(A, B);
      return pt;
    }

  }
  @Override
  public Point2D getConnection(Point2D ptFrom, Point2D pt)
  {
    if (contains(ptFrom))
    {
      if (pt == null)
        pt = new Point2D.Double();
      pt.setLocation(ptFrom);
      return pt;
    }
    else
    {
      double right = x + width - 1;
      double bottom = y + height - 1;
      double centerX = getCenterX();
      double centerY = getCenterY();
      double dx = ptFrom.getX() - centerX;
      double dy = ptFrom.getY() - centerY;

      // A - y = Ax + B
      double A1 = dy / dx;
      double B1 = centerY - A1 * centerX;
      double A2 = 0;
      double B2 = 0;

      double X = 0;
      double Y = 0;
      if (dx > 0)
      {
        // Edge from the top vertex (centerX, y) to the right vertex (right, centerY).
        if (dy < 0)
        { // A
          double dx2 = (right - centerX);
          double dy2 = (centerY - y);
          A2 = dy2 / dx2;
          B2 = y - A2 * centerX;
          X = (B2 - B1) / (A1 - A2);
          Y = A2 * X + B2;
        }
        else
        {
          // Example: center (50,20), right 100, bottom 40, ptFrom (150,20): A1 0, B1 20, A2 -0.4,
          // B2 60, so X is 100 and Y is 20, the right vertex.
          if (dy >= 0)
          { // B
            double dx2 = (right - centerX);
            double dy2 = (centerY - bottom);
            A2 = dy2 / dx2;
            B2 = bottom - A2 * centerX;
            X = (B2 - B1) / (A1 - A2);
            Y = A2 * X + B2;
          }
        }
      }
      else
      {
        if (dx < 0)
        {
          if (dy < 0)
          { // D
            double dx2 = (x - centerX);
            double dy2 = (centerY - y);
            A2 = dy2 / dx2;
            B2 = y - A2 * centerX;
            X = (B2 - B1) / (A1 - A2);
            Y = A2 * X + B2;
          }
          else
          {
            if (dy >= 0)
            { // C
              double dx2 = (x - centerX);
              double dy2 = (centerY - bottom);
              A2 = dy2 / dx2;
              B2 = bottom - A2 * centerX;
              X = (B2 - B1) / (A1 - A2);
              Y = A2 * X + B2;
            }
          }
        }
        else
        { // On the edge
          // Straight above or below the center: the top vertex, or the bottom one at the last
          // inside pixel.
          X = centerX;
          if (dy < 0)
            Y = y;
          else
            Y = bottom;
        }
      }
      if (pt == null)
        return new Point2D.Double(X, Y);
      pt.setLocation(X, Y);
      return pt;
    }
  }

  public Point2D getAnchor(Point2D pt)
  {
    if (pt == null)
      return new Point2D.Double(getCenterX(), getCenterY());

    pt.setLocation(getCenterX(), getCenterY());
    return pt;
  }

  @Override
  public boolean equals(Object obj)
  {
    return this == obj;
  }

  public void setTitle(String text)
  {
    if (getWorkflowItem() != null)
      getWorkflowItem().setDisplayName(text);
  }

  @Override
  public void snapTo(double grid)
  {
    // Grid 10: x 23 goes to 20 and x 27 goes to 30; a remainder of exactly half the grid rounds
    // down.
    double modX = x % grid;

    if (modX != 0)
    {
      if (modX > grid/2)
      {
        x += (grid - modX);
      }
      else
      {
        x -= modX;
      }
    }

    // The half-grid offset snaps y to odd multiples of half the grid: with grid 10, y 23 moves to
    // 25 and y 17 moves to 15.
    double modY = (y+grid/2) % grid;

    if (modY != 0)
    {
      if (modY > grid/2)
      {
        y += (grid - modY);
      }
      else
      {
        y -= modY;
      }
    }

    checkBounds();
    updateItem();
  }

  @Override
  public void rollover(Point2D ptFrom, InputEvent event, WorkflowView workflowView)
  {
    // Direct mode means the platform menu shortcut key is held or the view has direct connections
    // enabled.
    boolean directMode = (event.getModifiers() & Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()) > 0;
    directMode = directMode || workflowView.isDirectConnectionEnabled();
    if (directMode)
    {
       // An x above half the width offers the false branch, otherwise the true branch is offered.
       if(ptFrom.getX() > getWidth()/2)
         setRolloverPosition(ROLLOVER_FALSE);
       else
         setRolloverPosition(ROLLOVER_TRUE);
    }
    else
        setRolloverPosition(ROLLOVER_NONE);
  }


}
