/*
 * Drives diagram tools with synthetic mouse clicks sent through the diagram's own event dispatch,
 * then checks the tool and selection state that results. The editing test follows a figure editor
 * from a double click until the editor stops itself, recording the tool's start and finish
 * notifications. The selection test checks plain clicks, shift clicks and a click on empty space
 * against the diagram's selection model.
 */
package ch.dunes.diagram.tool;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.dunes.diagram.DefaultLinkEditor;
import ch.dunes.diagram.Diagram;
import ch.dunes.diagram.figures.PointFigure;

import java.awt.Component;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class ToolsTest {

  /**
   * Builds a left-button MOUSE_CLICKED event with the given click count and modifier mask,
   * timestamp zero and no popup trigger. Dispatching it on the diagram lets the installed tools
   * see it as a real click.
   */
  private static void click(Diagram d, int x, int y, int count, int modifiers) {
    d.dispatchEvent(new MouseEvent(d, MouseEvent.MOUSE_CLICKED, 0, modifiers, x, y, count, false,
        MouseEvent.BUTTON1));
  }

  @Test
  void doubleClickEditsTheFigureUntilTheEditorStops() {
    Diagram d = new Diagram();
    PointFigure f = new PointFigure(20);
    f.setLocation(50, 50);
    d.getModel().add(f);
    DefaultLinkEditor editor = new DefaultLinkEditor();
    d.setFigureEditor(PointFigure.class, editor);
    EditingTool tool = new EditingTool();
    tool.install(d);
    List<String> events = new ArrayList<>();
    tool.addToolListener(new ToolListener() {
      public void toolStarted(Tool t) {
        events.add("started");
      }

      public void toolFinished(Tool t) {
        events.add("finished");
      }
    });

    // A single click on the figure must not start editing; only a click count of two does.
    click(d, 50, 50, 1, 0);
    assertFalse(tool.isEditing());

    click(d, 50, 50, 2, 0);
    assertTrue(tool.isEditing());
    assertSame(f, tool.getEditedFigure());
    // The expected bounds put the editor component's centre on the figure's location: a 20-wide
    // figure at (50, 50) gives 50 - 20 / 2 = 40 on each axis.
    Component c = editor.getFigureEditorComponent(d, f, false);
    assertSame(d, c.getParent());
    assertEquals(new java.awt.Rectangle(40, 40, 20, 20), c.getBounds());

    // Stopping from the editor's side must end the edit, remove the component from the diagram,
    // and leave listeners with exactly one start followed by one finish.
    editor.stopCellEditing();
    assertFalse(tool.isEditing());
    assertNull(c.getParent());
    assertEquals(List.of("started", "finished"), events);
  }

  @Test
  void clickSelectsAndShiftClickToggles() {
    Diagram d = new Diagram();
    PointFigure a = new PointFigure(20);
    a.setLocation(20, 20);
    PointFigure b = new PointFigure(20);
    b.setLocation(80, 20);
    d.getModel().add(a);
    d.getModel().add(b);
    new SelectionTool().install(d);

    // A plain click replaces the selection, a shift click on b adds it and a second one removes
    // it, and a plain click on empty space at (200, 200) clears the selection.
    click(d, 20, 20, 1, 0);
    assertTrue(d.getSelectionModel().contains(a));
    click(d, 80, 20, 1, InputEvent.SHIFT_DOWN_MASK);
    assertEquals(2, d.getSelectionModel().size());
    click(d, 80, 20, 1, InputEvent.SHIFT_DOWN_MASK);
    assertFalse(d.getSelectionModel().contains(b));
    click(d, 200, 200, 1, 0);
    assertEquals(0, d.getSelectionModel().size());
  }
}
