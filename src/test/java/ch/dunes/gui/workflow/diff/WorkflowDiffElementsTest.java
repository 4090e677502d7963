/*
 * Compares two workflows and lists one element per item that was added, removed or changed, giving
 * its type, its name and its item on each side. Each test builds the same two-task workflow twice,
 * so only the edits it makes afterwards show up in the result.
 */
package ch.dunes.gui.workflow.diff;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import ch.dunes.model.workflow.Workflow;
import ch.dunes.model.workflow.WorkflowItemTask;

import java.util.List;

import org.junit.jupiter.api.Test;

class WorkflowDiffElementsTest {

  /**
   * Two tasks, first linked to second; built twice, the items match by name as item0 and item1.
   */
  private static Workflow twoTasks() {
    Workflow wf = Workflow.importFromXml("<workflow name='W'/>");
    WorkflowItemTask a = wf.createNewTask();
    a.setDisplayName("first");
    WorkflowItemTask b = wf.createNewTask();
    b.setDisplayName("second");
    a.setOutItem(b);
    return wf;
  }

  @Test
  void addedItemIsFound() {
    Workflow left = twoTasks();
    Workflow right = twoTasks();
    // item2 exists only on the right side.
    WorkflowItemTask added = right.createNewTask();

    List<WorkflowDiff.Element> elements = new WorkflowDiff(left, right).getElements();
    assertEquals(1, elements.size());
    WorkflowDiff.Element e = elements.get(0);
    assertEquals(WorkflowDiff.ADDED, e.getType());
    assertEquals(added.getName(), e.getItemName());
    // An added item has nothing on the left, and the right side holds the new item itself.
    assertNull(e.getLeftItem());
    assertSame(added, e.getRightItem());
  }

  @Test
  void removedAndChangedItemsAreFound() {
    Workflow left = twoTasks();
    Workflow right = twoTasks();
    // Cutting item0's link counts as a change of item0, and removing item1 counts as its removal;
    // the result lists the change first.
    right.findItemWithName("item0").setOutItem(null);
    right.removeWorkflowItem(right.findItemWithName("item1"));

    List<WorkflowDiff.Element> elements = new WorkflowDiff(left, right).getElements();
    assertEquals(2, elements.size());
    assertEquals(WorkflowDiff.CHANGED, elements.get(0).getType());
    assertEquals("item0", elements.get(0).getItemName());
    assertEquals(WorkflowDiff.REMOVED, elements.get(1).getType());
    assertEquals("item1", elements.get(1).getItemName());
    // Two fresh builds of the same workflow give no elements.
    assertEquals(0, new WorkflowDiff(left, twoTasks()).getElements().size());
  }
}
