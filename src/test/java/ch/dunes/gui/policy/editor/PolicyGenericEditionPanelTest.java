/*
 * Drives the policy editing panel with a policy that holds an OnInit event and a schedule item
 * carrying an OnExecute event. Selecting objects in the panel's tree swaps the editor on the
 * right, and the tests check which editor appears and what reaches the model. The first test
 * checks that a script typed into a trigger editor reaches its event once another node is
 * selected, and that deleting the item drops it from the policy and the tree. The second checks
 * that painting the tree between edits leaves the script on the event it was typed for. Both are
 * skipped without a display.
 */
package ch.dunes.gui.policy.editor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import ch.dunes.model.IObjectFactory;
import ch.dunes.model.dunes.Policy;
import ch.dunes.model.dunes.PolicyItemSchedule;
import ch.dunes.model.dunes.PolicyTriggerEventDescriptor;

import java.awt.GraphicsEnvironment;
import java.awt.image.BufferedImage;

import javax.swing.JTree;

import org.junit.jupiter.api.Test;

class PolicyGenericEditionPanelTest {

  @Test
  void editedScriptIsSavedAndDeletedItemLeavesThePolicy() throws Exception {
    // assumeFalse skips the test instead of failing it when no screen is available.
    assumeFalse(GraphicsEnvironment.isHeadless(), "the script editor needs a display (run under Xvfb)");
    Policy policy = new Policy((IObjectFactory) null, "p");
    policy.initPolicyContent();
    policy.addEvent(new PolicyTriggerEventDescriptor("OnInit"));
    PolicyItemSchedule item = new PolicyItemSchedule("tag-0", "every-days", "", "GMT");
    policy.addPolicyItem(item);
    PolicyTriggerEventDescriptor exec = new PolicyTriggerEventDescriptor("OnExecute");
    item.addEvent(exec);
    // Building the policy marks it touched, so the flag is cleared here and the later isTouched
    // check sees only the change made through the editor.
    policy.setTouched(false);

    PolicyGenericEditionPanel panel = new PolicyGenericEditionPanel();
    panel.setEditable(true);
    panel.setPolicyGeneric(policy);
    assertTrue(panel.getCurrentEditor() instanceof ECPolicyGeneric);
    // The policy node has two children here, the OnInit event and the schedule item; after the
    // item is deleted only the event is left, hence 1 below.
    assertEquals(2, panel.getSelectedNode().getChildCount());

    panel.selectObjectInTree(exec);
    ECTrigger trigger = (ECTrigger) panel.getCurrentEditor();
    assertSame(exec, trigger.getEditedObject());
    // The text sits only in the trigger editor at this point; exec keeps its old script until the
    // selection moves away.
    trigger.scriptEditor.setText("System.log('tick');");
    // leaving the event writes the script back
    panel.selectObjectInTree(item);
    assertEquals("System.log('tick');", exec.getScript());
    // The write-back also marks the policy as modified, which the cleared flag above makes
    // visible.
    assertTrue(policy.isTouched());

    ((ECPolicyItem) panel.getCurrentEditor()).deleteElement();
    assertFalse(policy.getPolicyItems().contains(item));
    // After the delete the selection falls back to the policy node.
    assertSame(policy, panel.getSelectedNode().getUserObject());
    assertEquals(1, panel.getSelectedNode().getChildCount());
  }

  @Test
  void paintingTheTreeKeepsTheEditedTriggerOfTheScript() throws Exception {
    assumeFalse(GraphicsEnvironment.isHeadless(), "the script editor needs a display (run under Xvfb)");
    Policy policy = new Policy((IObjectFactory) null, "p");
    policy.initPolicyContent();
    PolicyTriggerEventDescriptor init = new PolicyTriggerEventDescriptor("OnInit");
    policy.addEvent(init);
    PolicyItemSchedule item = new PolicyItemSchedule("tag-0", "every-days", "", "GMT");
    policy.addPolicyItem(item);
    PolicyTriggerEventDescriptor exec = new PolicyTriggerEventDescriptor("OnExecute");
    item.addEvent(exec);

    PolicyGenericEditionPanel panel = new PolicyGenericEditionPanel();
    panel.setEditable(true);
    panel.setPolicyGeneric(policy);
    // Selecting init makes the trigger editor edit init, not exec.
    panel.selectObjectInTree(init);
    ((ECTrigger) panel.getCurrentEditor()).scriptEditor.setText("System.log('init');");
    // a repaint of the tree renders the item's event with the same editor
    JTree tree = (JTree) ((javax.swing.JScrollPane) ((javax.swing.JSplitPane) panel.getComponent(0)).getLeftComponent()).getViewport().getView();
    // The tree is given a size and painted into an offscreen image so its cell renderer runs
    // without a window being shown.
    tree.setSize(300, 300);
    tree.paint(new BufferedImage(300, 300, BufferedImage.TYPE_INT_RGB).getGraphics());
    panel.selectObjectInTree(item);
    assertEquals("System.log('init');", init.getScript());
    // If the repaint had pointed the editor at the item's event, exec would now hold the init
    // script.
    assertFalse("System.log('init');".equals(exec.getScript()));
  }
}
