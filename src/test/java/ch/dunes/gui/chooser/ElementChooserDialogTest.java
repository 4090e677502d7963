/*
 * Opens the element chooser on a daemon thread, since showShooser blocks until the dialog closes,
 * and waits for its view to show. It then sends the view the command the list uses for Enter and
 * double-click. The dialog must close and return the element. The test is skipped without a
 * display.
 */
package ch.dunes.gui.chooser;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.GraphicsEnvironment;
import java.awt.event.ActionEvent;
import java.util.List;
import java.util.Vector;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

class ElementChooserDialogTest {

  /**
   * Written by the shower thread and read only after join.
   */
  private Object chosen;

  @Test
  void enterInTheListConfirmsTheSelectedElement() throws Exception {
    assumeFalse(GraphicsEnvironment.isHeadless(), "the dialog needs a display (run under Xvfb)");
    ElementChooserDialog.TESTElement first = new ElementChooserDialog.TESTElement("first", "First", "The first");
    DefaultChooserView view = new DefaultChooserView();
    Thread shower = new Thread(() -> chosen = ElementChooserDialog.showShooser(null, view, new Vector<>(List.of(first))));
    shower.setDaemon(true);
    shower.start();
    // Polls up to 100 times at 100 ms, about ten seconds, for the view to be showing.
    for (int i = 0; i < 100 && !view.isShowing(); i++) {
      Thread.sleep(100);
    }

    // what the list's Enter key and double-click send
    SwingUtilities.invokeAndWait(() -> view.actionPerformed(new ActionEvent(view, ActionEvent.ACTION_PERFORMED, "cmd.double-click")));
    // The join is bounded at five seconds. If the dialog stays open, the daemon thread does not
    // keep the JVM alive.
    shower.join(5000);
    assertFalse(shower.isAlive(), "the dialog stayed open");
    assertSame(first, chosen);
  }
}
