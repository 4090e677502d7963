package ch.dunes.gui;

import java.awt.Graphics2D;

/**
 * Paints over an icon of the given size (see IconHelper.addColorizedFlag).
 */
public interface IconDrawer {
  public void drawIcon(Graphics2D g, int width, int height);
}
