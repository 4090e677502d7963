/*
 * Tests the tree model laid over a workflow's parameter presentation, whose root is the
 * presentation itself and whose children are the workflow inputs plus any steps and groups added
 * later. A helper builds a presentation with two inputs. The first test reads the shape of the
 * tree, and the second records insert and remove events through a listener while it adds a step
 * and a group, renames the group through its path, moves an input into it and removes it again.
 */
package ch.dunes.gui.presentation.editor;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.dunes.model.dunes.ScriptModuleParameter;
import ch.dunes.model.presentation.ParameterPresentation;
import ch.dunes.model.presentation.PresentationGroup;
import ch.dunes.model.presentation.PresentationParameter;
import ch.dunes.model.presentation.PresentationStep;
import ch.dunes.model.workflow.Workflow;

import java.util.ArrayList;
import java.util.List;

import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreePath;

import org.junit.jupiter.api.Test;

class PresentationTreeModelTest {

  /**
   * Builds an empty workflow from minimal XML, gives it the inputs vm and count, and synchronizes
   * the presentation with that list.
   */
  private static ParameterPresentation presentationOfInputs() {
    Workflow wf = Workflow.importFromXml("<workflow name='W'/>");
    List<ScriptModuleParameter> inputs = new ArrayList<>();
    inputs.add(new ScriptModuleParameter("vm", "VC:VirtualMachine"));
    inputs.add(new ScriptModuleParameter("count", "number"));
    wf.setParameters(inputs);
    ParameterPresentation pres = wf.getPresentation();
    // The tests rely on this call to find the two inputs as children of the root, in parameter
    // order.
    pres.synchronizeWithParameterList(wf.getParameters());
    return pres;
  }

  @Test
  void treeShowsTheWorkflowInputs() {
    ParameterPresentation pres = presentationOfInputs();
    PresentationTreeModel model = new PresentationTreeModel(pres);

    assertSame(pres, model.getRoot());
    assertEquals(2, model.getChildCount(pres));
    PresentationParameter first = (PresentationParameter) model.getChild(pres, 0);
    assertEquals("vm", first.getParameterName());
    assertEquals("count", ((PresentationParameter) model.getChild(pres, 1)).getParameterName());
    assertTrue(model.isLeaf(first));
    assertFalse(model.isLeaf(pres));
    // A top-level input's path has two entries, the root and the input itself.
    assertArrayEquals(new Object[] {pres, first}, model.getPathToRoot(first).getPath());
  }

  @Test
  void addedStepIsAnnouncedAndItsGroupTitleEditable() {
    ParameterPresentation pres = presentationOfInputs();
    PresentationTreeModel model = new PresentationTreeModel(pres);
    List<TreeModelEvent> inserted = new ArrayList<>();
    // The listener appends each insert event; each remove event drops the oldest entry, so the
    // list size equals inserts minus removals.
    model.addTreeModelListener(new TreeModelListener() {
      public void treeNodesChanged(TreeModelEvent e) {
      }

      public void treeNodesInserted(TreeModelEvent e) {
        inserted.add(e);
      }

      public void treeNodesRemoved(TreeModelEvent e) {
        inserted.remove(0);
      }

      public void treeStructureChanged(TreeModelEvent e) {
      }
    });
    PresentationStep step = new PresentationStep();
    pres.addElement(step);
    // The element is added to the presentation first, and the model is then told so that it can
    // announce the insertion.
    model.didAddElement(step, pres);
    PresentationGroup group = new PresentationGroup();
    step.addElement(group);
    model.didAddElement(group, step);

    assertEquals(2, inserted.size());
    // The step comes after the two inputs, so its child index is 2.
    assertArrayEquals(new int[] {2}, inserted.get(0).getChildIndices());
    TreePath path = model.getPathToRoot(group);
    assertArrayEquals(new Object[] {pres, step, group}, path.getPath());
    // Editing the label of a group node through its path sets the group's title.
    model.valueForPathChanged(path, "Target");
    assertEquals("Target", group.getTitle());

    // an input moved into the group leaves the root
    PresentationParameter vm = (PresentationParameter) model.getChild(pres, 0);
    model.moveElement(vm, group, 0);
    assertSame(vm, model.getChild(group, 0));
    // The root had the two inputs plus the step, three children; with vm moved into the group, 2
    // are left.
    assertEquals(2, model.getChildCount(pres));

    // Removing the group takes vm with it: one remove event brings the list from 2 to 1, and vm is
    // no longer reachable from the root, so its path is null.
    model.performRemoveElement(group, step);
    assertEquals(0, model.getChildCount(step));
    assertEquals(1, inserted.size());
    assertNull(model.getPathToRoot(vm));
  }
}
