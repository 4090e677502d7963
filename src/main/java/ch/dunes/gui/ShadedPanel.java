/*
 * A panel that fills itself with a linear gradient from startColor to endColor when it is opaque.
 * The orientation picks the direction of the gradient, and the four offsets shift its start and
 * end points in pixels. setBackground derives both gradient colors from the color it is given, so
 * it replaces any colors set earlier through setShadeColor. The setters only store values, and
 * they take effect at the next paint.
 */
package ch.dunes.gui;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.LayoutManager;
import java.awt.Paint;
import java.awt.Rectangle;

import javax.swing.JPanel;

/**
 * A panel painted with a color gradient
 */
public class ShadedPanel extends JPanel {
  
  // ---------------------------------------------------------------------------
  // Fields
  // ---------------------------------------------------------------------------
  
  private Color   startColor         = Color.red;
  private Color   endColor           = Color.blue;
  private int     orientation        = HORIZONTAL;
  /**
   * These offsets are added to the gradient end points; setGradientOffset sets all four.
   */
  private int     gradianOffsetLeft   = 0;
  private int     gradianOffsetRight  = 0;
  private int     gradianOffsetTop    = 0;
  private int     gradianOffsetBottom = 0;
  
  // ---------------------------------------------------------------------------
  // Constants
  // ---------------------------------------------------------------------------
  
  /** The possible orientations */
  public static final int HORIZONTAL = 0, VERTICAL = 1, DIAGONAL_HORIZONTAL = 2,
      DIAGONAL_VERTICAL = DIAGONAL_HORIZONTAL;
  
  // ---------------------------------------------------------------------------
  // Constructors
  // ---------------------------------------------------------------------------
    
  public ShadedPanel() {
    super();
  }
  
  public void setShadeColor(Color start, Color end) {
    setStartColor(start);
    setEndColor(end);
  }
  
  public void setBackground(Color c) {
    super.setBackground(c);
    // The start color is derived with +0.1f and the end color with -0.1f, so every call to
    // setBackground overwrites the shade colors.
    Color c1 = ColorHelper.colorAddingBrightness(c, 0.1f);
    Color c2 = ColorHelper.colorAddingBrightness(c, -0.1f);
    setShadeColor(c1, c2);
  }
  
  public ShadedPanel(LayoutManager l) {
    super(l);
  }
  
  public void setStartColor(Color c) {
    startColor = c;
  }
  
  public void setEndColor(Color c) {
    endColor = c;
  }
  
  public void setOrientation(int o) {
    orientation = o;
  }

  /**
   * The parameters are taken in the order top, left, bottom, right.
   */
  public void setGradientOffset( int top, int left, int bottom, int right ){
    gradianOffsetTop = top;
    gradianOffsetLeft = left;
    gradianOffsetBottom = bottom;
    gradianOffsetRight = right;
  }
  
  public void paintComponent(Graphics g) {
    super.paintComponent(g);
    // A panel that is not opaque paints only what the superclass paints.
    if (isOpaque()) {
      Graphics2D g2 = (Graphics2D) g;
      Rectangle r = new Rectangle(0, 0, getWidth(), getHeight());
      Paint p = null;
      // With zero offsets on a 200x50 panel, the gradient runs from (0,0) to (200,0), so the color
      // changes along x only.
      if (orientation == HORIZONTAL) {
        p = new GradientPaint(r.x + gradianOffsetLeft, r.y+gradianOffsetTop, startColor, r.x
            + r.width+gradianOffsetRight, r.y + gradianOffsetBottom, endColor);
      } else if (orientation == VERTICAL) {
        // With zero offsets on a 200x50 panel, the gradient runs from (0,0) to (0,50), so the
        // color changes along y only.
        p = new GradientPaint(r.x + gradianOffsetLeft, r.y+gradianOffsetTop, startColor, r.x
            + gradianOffsetRight, r.y + r.height+gradianOffsetBottom, endColor);
      } else if (orientation == DIAGONAL_HORIZONTAL) {
        // The longer side is used for both coordinates. A 200x50 panel gives off = 200 and an end
        // point of (200,200), a 45-degree diagonal that the panel's height cuts short.
        int off = r.height > r.width ? r.height : r.width;
        // A GradientPaint built this way is acyclic, so pixels beyond the end point take endColor.
        p = new GradientPaint(r.x + gradianOffsetLeft, r.y+gradianOffsetTop, startColor, r.x
            + off+gradianOffsetRight, r.y + off+gradianOffsetBottom, endColor);
      } else if (orientation == DIAGONAL_HORIZONTAL) {
        int off = r.height > r.width ? r.width : r.height;
        p = new GradientPaint(r.x + gradianOffsetLeft, r.y+gradianOffsetTop, startColor, r.x
            + off+gradianOffsetRight, r.y + off+gradianOffsetBottom, endColor);
      }
      g2.setPaint(p);
      g2.fillRect(r.x, r.y, r.x + r.width, r.y + r.height);
    }
  }
}
