package ch.dunes.diagram.figures;

import ch.dunes.diagram.Figure;

import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

/**
 * The band along the edge of a figure where a press resizes it instead of moving it.
 */
public class FigureBorder {

  /**
   * Width of the band inside the figure's edge.
   */
  public static final double BORDER_WIDTH = 6.0;

  /**
   * Tolerance outside the edge.
   */
  public static final double OUTSIDE_TOLERANCE = 2.0;

  private FigureBorder() {
  }

  /**
   * True when pt, in diagram coordinates, lies on the figure's edge band: within
   * OUTSIDE_TOLERANCE outside the bounds and not deeper than BORDER_WIDTH inside them.
   */
  public static boolean isBorderPoint(Figure figure, Point2D pt) {
    Rectangle2D bounds = figure.getBounds2D(null);
    Rectangle2D outer = new Rectangle2D.Double(bounds.getX() - OUTSIDE_TOLERANCE,
        bounds.getY() - OUTSIDE_TOLERANCE, bounds.getWidth() + 2 * OUTSIDE_TOLERANCE,
        bounds.getHeight() + 2 * OUTSIDE_TOLERANCE);
    Rectangle2D inner = new Rectangle2D.Double(bounds.getX() + BORDER_WIDTH,
        bounds.getY() + BORDER_WIDTH, bounds.getWidth() - 2 * BORDER_WIDTH,
        bounds.getHeight() - 2 * BORDER_WIDTH);
    return outer.contains(pt) && !inner.contains(pt);
  }
}
