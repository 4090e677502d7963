package ch.dunes.gui;

import java.util.EventListener;

/**
 * Told by a ColorField when its colour changes.
 */
public interface ColorFieldListener extends EventListener {
  public void colorChanged(ColorFieldEvent event);
}
