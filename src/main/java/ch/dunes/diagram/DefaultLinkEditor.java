package ch.dunes.diagram;

import java.awt.Component;
import java.awt.event.MouseEvent;
import java.util.EventObject;

import javax.swing.AbstractCellEditor;
import javax.swing.JComponent;

/**
 * Editor of the links: a link has no text, so editing it only selects it; a double click starts
 * and the next press elsewhere ends the edit. The edited value is the link itself.
 */
public class DefaultLinkEditor extends AbstractCellEditor implements FigureEditor {

  private Figure link;

  private final JComponent component = new JComponent() {
  };

  public Component getFigureEditorComponent(Diagram diagram, Figure figure, boolean isSelected) {
    link = figure;
    return component;
  }

  public Object getCellEditorValue() {
    return link;
  }

  /**
   * Only a double click starts editing.
   */
  public boolean isCellEditable(EventObject anEvent) {
    return anEvent instanceof MouseEvent && ((MouseEvent) anEvent).getClickCount() > 1;
  }
}
