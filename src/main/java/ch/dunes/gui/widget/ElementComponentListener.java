package ch.dunes.gui.widget;

import java.util.EventListener;

/**
 * Told by an ElementComponent when the user selects it or clears its element.
 */
public interface ElementComponentListener extends EventListener
{
  public void elementComponentSelected(ElementComponent component);

  public void elementComponentClearing(ElementComponent component);
}
