/*
 * Carries the previous and the new color of a change; either may be null when the color is
 * cleared.
 */
package ch.dunes.gui;

import java.awt.Color;
import java.util.EventObject;

public class ColorFieldEvent extends EventObject {
  private Color oldColor;
  private Color newColor;

  public ColorFieldEvent(Object source, Color oldColor, Color newColor) {
    super(source);
    this.oldColor = oldColor;
    this.newColor = newColor;
  }

  public Color getNewColor() {
    return newColor;
  }

  public Color getOldColor() {
    return oldColor;
  }

}
