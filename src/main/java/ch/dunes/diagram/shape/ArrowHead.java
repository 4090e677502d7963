package ch.dunes.diagram.shape;

import java.awt.geom.GeneralPath;

/**
 * Arrow head outlines with their tip at (x, y), pointing towards -x; callers rotate them to the
 * direction of their line.
 */
public class ArrowHead {

  private ArrowHead() {
  }

  public static GeneralPath createArrowHead(double size, double ratio, double x, double y) {
    return createArrowHead(size, ratio, x, y, null);
  }

  /**
   * Triangle from the tip (x, y) to a base size long behind it, whose half width is
   * size * ratio / 2. A given path is reset and refilled.
   */
  public static GeneralPath createArrowHead(double size, double ratio, double x, double y,
      GeneralPath path) {
    if (path == null) {
      path = new GeneralPath();
    }
    else {
      path.reset();
    }
    double half = size * ratio / 2.0;
    path.moveTo((float) x, (float) y);
    path.lineTo((float) (x + size), (float) (y - half));
    path.lineTo((float) (x + size), (float) (y + half));
    path.closePath();
    return path;
  }

  /**
   * Notched arrow head: like the triangle, with the middle of the base pulled a third of the way
   * towards the tip.
   */
  public static GeneralPath createArrowHead2(double size, double x, double y, GeneralPath path) {
    if (path == null) {
      path = new GeneralPath();
    }
    else {
      path.reset();
    }
    double half = size / 2.0;
    path.moveTo((float) x, (float) y);
    path.lineTo((float) (x + size), (float) (y - half));
    path.lineTo((float) (x + size * 2.0 / 3.0), (float) y);
    path.lineTo((float) (x + size), (float) (y + half));
    path.closePath();
    return path;
  }
}
