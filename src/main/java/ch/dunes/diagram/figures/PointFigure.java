package ch.dunes.diagram.figures;

import ch.dunes.diagram.Figure;

import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

/**
 * A small square standing for a point, used as the free end of a link while it is dragged.
 */
public class PointFigure extends Rectangle2D.Double implements Figure {

  private final double size;

  public PointFigure(double size) {
    super(0, 0, size, size);
    this.size = size;
  }

  /**
   * Centres the figure on (x, y).
   */
  public void setLocation(double x, double y) {
    setRect(x - size / 2, y - size / 2, size, size);
  }

  public Point2D getAnchor(Point2D pt) {
    return getCenter(pt);
  }

  public Point2D getCenter(Point2D pt) {
    if (pt == null) {
      return new Point2D.Double(getCenterX(), getCenterY());
    }
    pt.setLocation(getCenterX(), getCenterY());
    return pt;
  }

  public Point2D getConnection(Point2D ptFrom, Point2D pt) {
    return getCenter(pt);
  }

  public Rectangle2D getBounds2D(Rectangle2D rc) {
    if (rc == null) {
      return getBounds2D();
    }
    rc.setRect(this);
    return rc;
  }

  public void setBounds(double x, double y, double w, double h) {
    setRect(x, y, w, h);
  }

  public void translate(double dx, double dy) {
    setRect(x + dx, y + dy, width, height);
  }
}
