package ch.dunes.diagram;

import java.awt.Component;

import javax.swing.CellEditor;

/**
 * Edits the figures of one class in place; the {@link ch.dunes.diagram.tool.EditingTool} shows the
 * component over the figure while editing lasts.
 */
public interface FigureEditor extends CellEditor {

  Component getFigureEditorComponent(Diagram diagram, Figure figure, boolean isSelected);
}
