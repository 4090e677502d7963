/*
 * Exercises workflow validation at three levels: the finished-workflow rule following a decision's
 * alternate branch, the attribute rule flagging an out binding to a read-only attribute, and the
 * group validation panel listing only the workflows it was built with. Each rule test builds a
 * workflow from minimal XML and sets a root item. It then calls initRule before doValidation and
 * checks, by object identity, whether any returned element is owned by the expected item. The
 * panel test runs Swing work through invokeAndWait and polls a progress bar until it is full.
 */
package ch.dunes.gui.workflow.validate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.dunes.gui.workflow.validate.rules.WRCheckAttribute;
import ch.dunes.gui.workflow.validate.rules.WRFinishedWorkflow;
import ch.dunes.model.Attribute;
import ch.dunes.model.client.VSOFactoryClient;
import ch.dunes.model.workflow.BindingElement;
import ch.dunes.model.workflow.Workflow;
import ch.dunes.model.workflow.WorkflowItemGenericCondition;
import ch.dunes.model.workflow.WorkflowItemTask;
import ch.dunes.vso.list.GenericListPanel;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

class WorkflowValidationTest {

  /** A single task that does not end on an End item: one error. */
  private static Workflow unfinished(String name) {
    // An empty named workflow is imported, and a new task becomes its root, so validation starts
    // from that lone task.
    Workflow wf = Workflow.importFromXml("<workflow name='" + name + "'/>");
    wf.setRootItemName(wf.createNewTask().getName());
    return wf;
  }

  @Test
  void pathOnTheFalseBranchOfADecisionWithoutTrueBranchIsChecked() throws Exception {
    Workflow wf = Workflow.importFromXml("<workflow name='W'/>");
    WorkflowItemGenericCondition decision = wf.createNewGenericCondition();
    WorkflowItemTask task = wf.createNewTask();
    // Only the alternate output is linked and the main branch stays empty, which is the case the
    // test name describes.
    decision.setAltOutItem(task);
    wf.setRootItemName(decision.getName());
    WRFinishedWorkflow rule = new WRFinishedWorkflow();
    // Binds the rule to this workflow before doValidation is called, the order both rule tests
    // here follow.
    rule.initRule(wf);

    boolean taskReported = false;
    for (ValidationElement e : rule.doValidation()) {
      // Compared by reference, so the task created above must own at least one reported element;
      // |= keeps the flag true once it is set.
      taskReported |= e.getOwner() == task;
    }
    assertTrue(taskReported);
  }

  @Test
  void outputBindingToAReadOnlyAttributeIsReported() throws Exception {
    Workflow wf = Workflow.importFromXml("<workflow name='W'/>");
    // The attribute rule test sets a client factory on the workflow, which the decision test does
    // not do.
    wf.setFactory(new VSOFactoryClient(false));
    Attribute locked = new Attribute("locked", "string", "fixed");
    locked.setReadOnly(true);
    wf.getAttributes().add(locked);
    WorkflowItemTask task = wf.createNewTask();
    // Binds the task's output parameter result to the read-only attribute locked, which the rule
    // is expected to report.
    task.addOutBinding(new BindingElement("result", "locked", "string"));
    wf.setRootItemName(task.getName());
    WRCheckAttribute rule = new WRCheckAttribute();
    rule.initRule(wf);

    boolean taskReported = false;
    for (ValidationElement e : rule.doValidation()) {
      taskReported |= e.getOwner() == task;
    }
    assertTrue(taskReported);
  }

  @Test
  void groupPanelValidatesItsOwnWorkflowsWhenAnotherIsOpen() throws Exception {
    Workflow a = unfinished("A");
    GroupValidationPanel first = new GroupValidationPanel(null, new ArrayList<>(List.of(a)), null);
    // A second panel over two other workflows is built and dropped; if panels shared their list,
    // first would also show B1 and B2 and the final equality would fail.
    new GroupValidationPanel(null, new ArrayList<>(List.of(unfinished("B1"), unfinished("B2"))), null);
    // Reaches into the panel's component tree: child 2 is a panel whose first child is the
    // progress bar, and child 1 is the result list, so changing the panel layout breaks these
    // casts.
    JProgressBar progress = (JProgressBar) ((JPanel) first.getComponent(2)).getComponent(0);
    SwingUtilities.invokeAndWait(first::start);
    // Polls for up to 100 × 100 ms = 10 s until the bar reaches its maximum, then reads the
    // results either way.
    for (int i = 0; i < 100 && progress.getValue() < progress.getMaximum(); i++) {
      Thread.sleep(100);
    }
    List<Object> validated = new ArrayList<>();
    // The list is read on the event dispatch thread, where the panel's Swing components live.
    SwingUtilities.invokeAndWait(() -> {
      for (Object row : ((GenericListPanel) first.getComponent(1)).getElements()) {
        validated.add(((GroupValidationElement) row).getObject());
      }
    });
    // The rows must name workflow a alone, and only once.
    assertEquals(List.of(a), validated);
  }
}
