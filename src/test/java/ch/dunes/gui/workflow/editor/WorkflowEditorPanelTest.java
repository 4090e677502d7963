package ch.dunes.gui.workflow.editor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import ch.dunes.diagram.Diagram;
import ch.dunes.gui.workflow.ItemLink;
import ch.dunes.gui.workflow.WorkflowItemFigure;
import ch.dunes.gui.workflow.WorkflowItemSubElementsFigure;
import ch.dunes.model.dunes.ScriptModuleParameter;
import ch.dunes.model.workflow.Workflow;
import ch.dunes.model.workflow.WorkflowItemSubElements;
import ch.dunes.model.workflow.WorkflowItemTask;

import java.awt.GraphicsEnvironment;
import java.awt.event.ActionEvent;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

class WorkflowEditorPanelTest {

  private WorkflowEditorPanel panel;
  private ItemLink link;
  private boolean diagramEditable;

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
    SwingUtilities.invokeAndWait(() -> {
      panel.setEditable(true);
      Diagram d = panel.getWorkflowView().getView();
      for (Iterator it = d.getModel().iterator(); it.hasNext();) {
        Object f = it.next();
        if (f instanceof ItemLink && ((ItemLink) f).getSource() instanceof WorkflowItemFigure) {
          link = (ItemLink) f;
        }
      }
      assertNotNull(link);
      d.getSelectionModel().add(link, true);
      d.getActionMap().get("delete").actionPerformed(new ActionEvent(d, ActionEvent.ACTION_PERFORMED, "delete"));
      assertFalse(d.getModel().contains(link));
      assertEquals(0, d.getSelectionModel().size());
    });
    assertNull(a.getOutItem());
    assertEquals(b, wf.findItemWithName("item1"));
  }

  @Test
  void subElementsOutputBindingsOfferTheWorkflowOutputs() {
    Workflow wf = Workflow.importFromXml("<workflow name='W'/>");
    wf.setParameters(new Vector<>(List.of(new ScriptModuleParameter("in", "string"))));
    wf.setOutParameters(new Vector<>(List.of(new ScriptModuleParameter("out", "string"))));
    WorkflowItemSubElements item = new WorkflowItemSubElements();
    wf.insertWorkflowItem(item);
    EIWorkflowItemSubElementsFigure editor = new EIWorkflowItemSubElementsFigure();
    editor.setEditedFigure(new WorkflowItemSubElementsFigure(item));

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
    SwingUtilities.invokeAndWait(() -> diagramEditable = panel.getWorkflowView().isEditable());
    assertTrue(diagramEditable);
  }
}
