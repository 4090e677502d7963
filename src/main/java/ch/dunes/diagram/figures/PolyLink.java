package ch.dunes.diagram.figures;

import ch.dunes.diagram.Figure;
import ch.dunes.diagram.Link;

import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.geom.Line2D;
import java.awt.geom.Path2D;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;

/**
 * A link drawn as a line through a list of points. The first point is always the anchor of the
 * source and the last the anchor of the sink, read live from the figures, so the link follows them
 * as they move; the points in between are the bends set by {@link #split}.
 */
public class PolyLink implements Link {

  private Figure source;
  private Figure sink;

  /**
   * All points, ends included; the ends are only used while their figure is null.
   */
  private List<Point2D> points = new ArrayList<>();

  public PolyLink(Figure source, Figure sink) {
    this.source = source;
    this.sink = sink;
    points.add(getSourceAnchor(null));
    points.add(getSinkAnchor(null));
  }

  public Figure getSource() {
    return source;
  }

  public Figure getSink() {
    return sink;
  }

  public Figure setSource(Figure figure) {
    Figure old = source;
    source = figure;
    return old;
  }

  public Figure setSink(Figure figure) {
    Figure old = sink;
    sink = figure;
    return old;
  }

  public Point2D getSourceAnchor(Point2D pt) {
    if (source != null) {
      return source.getAnchor(pt);
    }
    return copy(points.isEmpty() ? new Point2D.Double() : points.get(0), pt);
  }

  public Point2D getSinkAnchor(Point2D pt) {
    if (sink != null) {
      return sink.getAnchor(pt);
    }
    return copy(points.isEmpty() ? new Point2D.Double() : points.get(points.size() - 1), pt);
  }

  public Point2D getP1() {
    return getSourceAnchor(null);
  }

  public Point2D getP2() {
    return getSinkAnchor(null);
  }

  /**
   * Drops every bend: the link becomes the straight line from p1 to p2.
   */
  public void setLine(Point2D p1, Point2D p2) {
    points.clear();
    points.add(new Point2D.Double(p1.getX(), p1.getY()));
    points.add(new Point2D.Double(p2.getX(), p2.getY()));
  }

  /**
   * Splits segment n (from point n to point n+1) by inserting the point (x, y) after point n.
   */
  public void split(int n, double x, double y) {
    points.add(n + 1, new Point2D.Double(x, y));
  }

  public int getPointCount() {
    return points.size();
  }

  public int getSegmentCount() {
    return points.size() - 1;
  }

  public Point2D getPN(int n, Point2D pt) {
    if (n == 0) {
      return getSourceAnchor(pt);
    }
    if (n == points.size() - 1) {
      return getSinkAnchor(pt);
    }
    return copy(points.get(n), pt);
  }

  public double getXN(int n) {
    return getPN(n, null).getX();
  }

  public double getYN(int n) {
    return getPN(n, null).getY();
  }

  private static Point2D copy(Point2D from, Point2D pt) {
    if (pt == null) {
      return new Point2D.Double(from.getX(), from.getY());
    }
    pt.setLocation(from);
    return pt;
  }

  // ------------------------------------------------------------------ Figure

  public Point2D getAnchor(Point2D pt) {
    return getCenter(pt);
  }

  public Point2D getCenter(Point2D pt) {
    Rectangle2D rc = getBounds2D();
    if (pt == null) {
      return new Point2D.Double(rc.getCenterX(), rc.getCenterY());
    }
    pt.setLocation(rc.getCenterX(), rc.getCenterY());
    return pt;
  }

  public Point2D getConnection(Point2D ptFrom, Point2D pt) {
    return getCenter(pt);
  }

  public Rectangle2D getBounds2D(Rectangle2D rc) {
    Rectangle2D bounds = getBounds2D();
    if (rc == null) {
      return bounds;
    }
    rc.setRect(bounds);
    return rc;
  }

  /**
   * Moves the bends; the ends follow their figures.
   */
  public void translate(double dx, double dy) {
    for (int i = 1; i < points.size() - 1; i++) {
      Point2D p = points.get(i);
      p.setLocation(p.getX() + dx, p.getY() + dy);
    }
  }

  public void setBounds(double x, double y, double w, double h) {
    Rectangle2D rc = getBounds2D();
    translate(x - rc.getX(), y - rc.getY());
  }

  public Object clone() {
    try {
      PolyLink copy = (PolyLink) super.clone();
      copy.points = new ArrayList<>();
      for (Point2D p : points) {
        copy.points.add(new Point2D.Double(p.getX(), p.getY()));
      }
      return copy;
    }
    catch (CloneNotSupportedException e) {
      throw new InternalError(e.toString());
    }
  }

  // ------------------------------------------------------------------ Shape

  private Path2D toPath() {
    Path2D.Double path = new Path2D.Double();
    for (int i = 0; i < points.size(); i++) {
      Point2D p = getPN(i, null);
      if (i == 0) {
        path.moveTo(p.getX(), p.getY());
      }
      else {
        path.lineTo(p.getX(), p.getY());
      }
    }
    return path;
  }

  public Rectangle getBounds() {
    return getBounds2D().getBounds();
  }

  public Rectangle2D getBounds2D() {
    Rectangle2D.Double rc = null;
    for (int i = 0; i < points.size(); i++) {
      Point2D p = getPN(i, null);
      if (rc == null) {
        rc = new Rectangle2D.Double(p.getX(), p.getY(), 0, 0);
      }
      else {
        rc.add(p);
      }
    }
    return rc == null ? new Rectangle2D.Double() : rc;
  }

  /**
   * A line has no inside: no point is contained.
   */
  public boolean contains(double x, double y) {
    return false;
  }

  public boolean contains(Point2D p) {
    return false;
  }

  public boolean contains(double x, double y, double w, double h) {
    return false;
  }

  public boolean contains(Rectangle2D r) {
    return false;
  }

  /**
   * True when a segment of the line crosses the rectangle.
   */
  public boolean intersects(double x, double y, double w, double h) {
    Point2D previous = getPN(0, null);
    for (int i = 1; i < points.size(); i++) {
      Point2D p = getPN(i, null);
      if (new Line2D.Double(previous, p).intersects(x, y, w, h)) {
        return true;
      }
      previous = p;
    }
    return false;
  }

  public boolean intersects(Rectangle2D r) {
    return intersects(r.getX(), r.getY(), r.getWidth(), r.getHeight());
  }

  public PathIterator getPathIterator(AffineTransform at) {
    return toPath().getPathIterator(at);
  }

  public PathIterator getPathIterator(AffineTransform at, double flatness) {
    return toPath().getPathIterator(at, flatness);
  }
}
