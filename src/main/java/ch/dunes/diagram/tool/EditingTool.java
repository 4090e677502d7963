package ch.dunes.diagram.tool;

import ch.dunes.diagram.Diagram;
import ch.dunes.diagram.DiagramUI;
import ch.dunes.diagram.Figure;
import ch.dunes.diagram.FigureEditor;

import java.awt.Component;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.event.CellEditorListener;
import javax.swing.event.ChangeEvent;

/**
 * Edits a figure in place: when the figure's editor accepts the mouse event (a double click for
 * the workflow figures), the editor component is laid over the figure until the editor stops or
 * cancels. A press elsewhere in the diagram stops the edit.
 */
public class EditingTool extends AbstractTool {

  private final MouseHandler mouseHandler = new MouseHandler();
  private final EditorHandler editorHandler = new EditorHandler();

  private Diagram diagram;
  private Figure figure;
  private FigureEditor editor;
  private Component editorComponent;

  public void install(Diagram diagram) {
    diagram.addMouseListener(mouseHandler);
  }

  public void uninstall(Diagram diagram) {
    diagram.removeMouseListener(mouseHandler);
    if (this.diagram == diagram && editor != null) {
      editor.cancelCellEditing();
      // an editor that does not tell its listeners still has its component removed
      endEditing();
    }
  }

  public boolean isEditing() {
    return editor != null;
  }

  public Figure getEditedFigure() {
    return figure;
  }

  /**
   * Starts editing the figure when the diagram has an editor for it that accepts the event.
   *
   * @return true when editing started
   */
  public boolean startEditing(Diagram diagram, Figure figure, MouseEvent e) {
    FigureEditor figureEditor = diagram.getFigureEditor(figure);
    if (figureEditor == null || !figureEditor.isCellEditable(e)) {
      return false;
    }
    boolean selected = diagram.getSelectionModel().contains(figure);
    Component component = figureEditor.getFigureEditorComponent(diagram, figure, selected);
    if (component == null) {
      return false;
    }
    this.diagram = diagram;
    this.figure = figure;
    this.editor = figureEditor;
    this.editorComponent = component;
    fireToolStarted();
    Rectangle bounds = DiagramUI.convertRectToView(diagram, figure.getBounds2D()).getBounds();
    diagram.add(component);
    component.setBounds(bounds);
    component.validate();
    figureEditor.addCellEditorListener(editorHandler);
    diagram.getUI().refreshFigure(figure);
    component.requestFocusInWindow();
    return true;
  }

  private void endEditing() {
    if (editor == null) {
      return;
    }
    editor.removeCellEditorListener(editorHandler);
    diagram.remove(editorComponent);
    diagram.getUI().refreshFigure(figure);
    diagram.requestFocusInWindow();
    editor = null;
    editorComponent = null;
    figure = null;
    diagram = null;
    fireToolFinished();
  }

  protected class MouseHandler extends MouseAdapter {

    public void mousePressed(MouseEvent e) {
      // a press outside the edited figure ends the edit, keeping what was typed
      if (editor != null && e.getSource() == diagram && diagram.findFigure(e.getPoint()) != figure) {
        if (!editor.stopCellEditing()) {
          editor.cancelCellEditing();
        }
      }
    }

    public void mouseClicked(MouseEvent e) {
      if (e.isConsumed() || editor != null) {
        return;
      }
      Diagram source = (Diagram) e.getSource();
      Figure node = source.findFigure(e.getPoint());
      if (node != null && startEditing(source, node, e)) {
        e.consume();
      }
    }
  }

  protected class EditorHandler implements CellEditorListener {

    public void editingStopped(ChangeEvent e) {
      endEditing();
    }

    public void editingCanceled(ChangeEvent e) {
      endEditing();
    }
  }
}
