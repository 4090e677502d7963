/*
 * Tests the workflow editor panel and the editor window on a real display. Swing objects are built
 * and used on the event thread through invokeAndWait, with fields carrying values out of the
 * lambdas. Window actions that open modal dialogs are started with invokeLater, and the dialogs
 * are then answered from the test thread by the answer helper, using find and press from another
 * test class. The tests cover deleting a link in the diagram, binding choices for a sub-elements
 * item, the editable flag set during construction, the condition editor's variable command, a
 * cancelled save on close, and the static list of open windows.
 */
package ch.dunes.gui.workflow.editor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;
import static ch.dunes.vso.app.controller.ClientJobsAgainstServerTest.find;
import static ch.dunes.vso.app.controller.ClientJobsAgainstServerTest.press;

import ch.dunes.diagram.Diagram;
import ch.dunes.gui.DunesDialog2;
import ch.dunes.gui.workflow.ItemLink;
import ch.dunes.gui.workflow.WorkflowItemFigure;
import ch.dunes.gui.workflow.WorkflowItemSubElementsFigure;
import ch.dunes.model.dunes.ScriptModuleParameter;
import ch.dunes.model.workflow.ConditionElement;
import ch.dunes.model.workflow.Workflow;
import ch.dunes.model.workflow.WorkflowItemSubElements;
import ch.dunes.model.workflow.WorkflowItemTask;

import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

class WorkflowEditorPanelTest {

  /**
   * Fields, not locals, because lambdas may only read effectively final locals while these are
   * assigned on the event thread.
   */
  private WorkflowEditorPanel panel;
  private ItemLink link;
  private boolean diagramEditable;
  private WorkflowEditor editor;

  @Test
  void deletingALinkInTheDiagramUnlinksTheItems() throws Exception {
    assumeFalse(GraphicsEnvironment.isHeadless(), "the editor needs a display (run under Xvfb)");
    Workflow wf = Workflow.importFromXml("<workflow name='W'/>");
    WorkflowItemTask a = wf.createNewTask();
    WorkflowItemTask b = wf.createNewTask();
    a.setOutItem(b);
    wf.setRootItemName(a.getName());
    // a workflow read from a file has no server to fetch its history from
    wf.setVersionHistory(null);

    // built on the event thread, where the editor finishes its set-up
    SwingUtilities.invokeAndWait(() -> {
      panel = new WorkflowEditorPanel();
      panel.setCurrentWorkflow(wf);
    });
    // The event queue is first in, first out, so any work the first block queued runs before this
    // block.
    SwingUtilities.invokeAndWait(() -> {
      panel.setEditable(true);
      Diagram d = panel.getWorkflowView().getView();
      for (Iterator it = d.getModel().iterator(); it.hasNext();) {
        Object f = it.next();
        // Keeps a link whose source is an item figure, which is the a to b link and not the start
        // link.
        if (f instanceof ItemLink && ((ItemLink) f).getSource() instanceof WorkflowItemFigure) {
          link = (ItemLink) f;
        }
      }
      assertNotNull(link);
      d.getSelectionModel().add(link, true);
      d.getActionMap().get("delete").actionPerformed(new ActionEvent(d, ActionEvent.ACTION_PERFORMED, "delete"));
      assertFalse(d.getModel().contains(link));
      // Deleting the link also clears the selection.
      assertEquals(0, d.getSelectionModel().size());
    });
    // The model item lost its out item, and b itself is still in the workflow.
    assertNull(a.getOutItem());
    assertEquals(b, wf.findItemWithName("item1"));
  }

  @Test
  void subElementsOutputBindingsOfferTheWorkflowOutputs() {
    Workflow wf = Workflow.importFromXml("<workflow name='W'/>");
    // One input and one output, both of type string.
    wf.setParameters(new Vector<>(List.of(new ScriptModuleParameter("in", "string"))));
    wf.setOutParameters(new Vector<>(List.of(new ScriptModuleParameter("out", "string"))));
    WorkflowItemSubElements item = new WorkflowItemSubElements();
    wf.insertWorkflowItem(item);
    EIWorkflowItemSubElementsFigure editor = new EIWorkflowItemSubElementsFigure();
    editor.setEditedFigure(new WorkflowItemSubElementsFigure(item));

    // Input mode offers the workflow input "in", and output mode offers the workflow output "out",
    // both matched on the type string.
    assertEquals(List.of("in"),
        Arrays.asList(editor.getMatchingBindings(SubElementsEditorDelegate.MODE_INPUT, "string")));
    assertEquals(List.of("out"),
        Arrays.asList(editor.getMatchingBindings(SubElementsEditorDelegate.MODE_OUTPUT, "string")));
  }

  @Test
  void panelMadeEditableWhileBuiltKeepsItsDiagramEditable() throws Exception {
    assumeFalse(GraphicsEnvironment.isHeadless(), "the editor needs a display (run under Xvfb)");
    // built and made editable in one event, as the workflow editor window does
    SwingUtilities.invokeAndWait(() -> {
      panel = new WorkflowEditorPanel();
      panel.setEditable(true);
    });
    // Reads the flag in a later event, after construction and setEditable have both run.
    SwingUtilities.invokeAndWait(() -> diagramEditable = panel.getWorkflowView().isEditable());
    assertTrue(diagramEditable);
  }

  @Test
  void cancellingTheVariableChooserKeepsTheComparatorAndValue() {
    ConditionElement element = new ConditionElement();
    element.setVariable("count");
    element.setType("number");
    element.setComparator(ConditionElement.CMP_GREATER);
    element.setComparison("5.0");
    // the variable chooser is cancelled, which keeps the element
    ConditionElementEditor conditionEditor = new ConditionElementEditor() {
      public ConditionElement changeConditionElement(ConditionElementEditor e, ConditionElement current) {
        return current;
      }
    };
    conditionEditor.setCurrentElement(null, element);
    // The command is the one for changing the variable.
    conditionEditor.actionPerformed(new ActionEvent(conditionEditor, ActionEvent.ACTION_PERFORMED, "cmd.variable.change"));

    ConditionElement kept = conditionEditor.getCurrentElement();
    assertEquals(ConditionElement.CMP_GREATER, kept.getComparator());
    assertEquals("5.0", kept.getComparison());
  }

  @Test
  void saveAndCloseWithTheSaveDialogCancelledKeepsTheWindowOpen() throws Exception {
    assumeFalse(GraphicsEnvironment.isHeadless(), "the editor needs a display (run under Xvfb)");
    Workflow wf = Workflow.importFromXml("<workflow name='W'/>");
    wf.setVersionHistory(null);
    SwingUtilities.invokeAndWait(() -> {
      editor = new WorkflowEditor(wf, null);
      editor.setVisible(true);
    });
    // Marking the workflow touched after it is shown makes the close ask whether to save.
    wf.setTouched(true);

    // invokeLater, because the close action opens a modal dialog that keeps the action from
    // returning, and invokeAndWait would leave the test thread waiting forever.
    SwingUtilities.invokeLater(() -> editor.actionPerformed(new ActionEvent(editor, ActionEvent.ACTION_PERFORMED, "cmd.file.close")));
    answer(DunesDialog2.class, d -> press(d, "Save and close"));
    // The save then opens a file chooser dialog, which is cancelled.
    answer(JDialog.class, d -> find(d, JFileChooser.class).cancelSelection());
    // An empty task that returns only once the events queued before it, including the close
    // action, have finished.
    SwingUtilities.invokeAndWait(() -> {
    });
    // Read before dispose, which would make the window not displayable anyway.
    boolean open = editor.isDisplayable();
    SwingUtilities.invokeAndWait(() -> editor.dispose());
    assertTrue(open);
  }

  @Test
  void closingFromTheFileMenuDropsTheWindowFromTheOpenWindows() throws Exception {
    assumeFalse(GraphicsEnvironment.isHeadless(), "the editor needs a display (run under Xvfb)");
    // Reads the private static list of open editor windows by reflection.
    java.lang.reflect.Field field = WorkflowEditor.class.getDeclaredField("_frames");
    field.setAccessible(true);
    Vector<?> frames = (Vector<?>) field.get(null);
    WorkflowEditor[] shown = new WorkflowEditor[2];
    SwingUtilities.invokeAndWait(() -> {
      for (int i = 0; i < 2; i++) {
        Workflow wf = Workflow.importFromXml("<workflow name='W" + i + "'/>");
        wf.setVersionHistory(null);
        shown[i] = new WorkflowEditor(wf, null);
        wf.setTouched(false);
        shown[i].setVisible(true);
      }
    });
    // the second window stays open, so closing the first does not end the program
    for (int i = 0; i < 100 && !frames.containsAll(Arrays.asList(shown)); i++) {
      Thread.sleep(100);
    }
    assertTrue(frames.containsAll(Arrays.asList(shown)));

    SwingUtilities.invokeAndWait(() -> shown[0].actionPerformed(new ActionEvent(shown[0], ActionEvent.ACTION_PERFORMED, "cmd.file.close")));
    // Both states are read before the second window is disposed.
    boolean listed = frames.contains(shown[0]);
    boolean open = shown[0].isDisplayable();
    SwingUtilities.invokeAndWait(() -> shown[1].dispose());
    assertFalse(open);
    assertFalse(listed);
  }

  /** Waits for a modal dialog of the type to show and answers it on the event thread. */
  private static <T extends JDialog> void answer(Class<T> type, java.util.function.Consumer<T> action) throws Exception {
    // Polls up to 100 times at 100 ms, about 10 seconds, for a showing window of the given type
    // and answers the first one found.
    for (int i = 0; i < 100; i++) {
      for (Window w : Window.getWindows()) {
        if (type.isInstance(w) && w.isShowing()) {
          // While a modal dialog is shown Swing keeps dispatching events, so this call runs the
          // action on the event thread and returns.
          SwingUtilities.invokeAndWait(() -> action.accept(type.cast(w)));
          return;
        }
      }
      Thread.sleep(100);
    }
    throw new AssertionError("no " + type.getSimpleName() + " showed");
  }
}
