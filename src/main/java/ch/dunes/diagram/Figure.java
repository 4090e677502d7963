package ch.dunes.diagram;

import java.awt.Shape;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

/**
 * An element shown in a {@link Diagram}: a shape in diagram coordinates that its renderer paints,
 * that links attach to and that the tools move, resize and select.
 */
public interface Figure extends Shape, Cloneable {

  /**
   * Point links aim at, normally the centre. The given point is filled and returned when it is not
   * null.
   */
  Point2D getAnchor(Point2D pt);

  /**
   * Point on the outline where a link coming from ptFrom ends. The given point is filled and
   * returned when it is not null.
   */
  Point2D getConnection(Point2D ptFrom, Point2D pt);

  Point2D getCenter(Point2D pt);

  /**
   * Bounds of the figure, written into rc when it is not null.
   */
  Rectangle2D getBounds2D(Rectangle2D rc);

  void setBounds(double x, double y, double w, double h);

  void translate(double dx, double dy);

  Object clone();
}
