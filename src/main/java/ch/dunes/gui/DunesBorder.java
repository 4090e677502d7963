/*
 * Draws only one pair of opposite edges: top and bottom for HORIZONTAL, left and right for any
 * other orientation. Each edge is tickness pixels deep, and insets are reserved only on the drawn
 * edges.
 */
package ch.dunes.gui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.SystemColor;

import javax.swing.border.Border;

public class DunesBorder implements Border {
  private Color borderColor = SystemColor.control;
  private int tickness = 1;
  private int orientation = HORIZONTAL;
  
  public static int HORIZONTAL = 0;
  public static int VERTICAL = 1;
  
  public DunesBorder(Color color) {
    borderColor = color;
  }
  public DunesBorder(Color color, int tickness) {
    this(color);
    this.tickness = tickness;
  }
  public DunesBorder(Color color, int tickness, int orientation) {
    this(color, tickness);
    this.orientation = orientation;
  }
  public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
      Color oldColor = g.getColor();
      
      g.setColor(borderColor);
      // Each pass draws one more inner line on both edges; with tickness 2 and height 10, rows 0,
      // 1, 8 and 9 are painted.
      for(int i=0; i<tickness; i++) {
        if (orientation==HORIZONTAL) {
          g.drawLine(x, y + i, x+width-1, y+i);
          g.drawLine(x, y + height-i-1, x+width-1, y+height-i-1);
        } else {
          g.drawLine(x+i, y, x+i, y+height-1);
          g.drawLine(x+width-i-1, y, x+width-i-1, y+height-1);
        }
      }
      // Restores the caller's colour so later painting is unaffected.
      g.setColor(oldColor);
  }

  public Insets getBorderInsets(Component c) {
    // The insets match the drawn lines, so content never overlaps them.
    if (orientation==HORIZONTAL)
      return new Insets(tickness,0,tickness,0);
    else
      return new Insets(0,tickness,0,tickness);
  }

  public boolean isBorderOpaque() {
      return true;
  }
}
