package ch.dunes.gui.editor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.Window;

import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.junit.jupiter.api.Test;

class EditorValueChooserTest {

  private Object chosen;

  @Test
  void chooseObjectReturnsTheValueTheUserAccepts() throws Exception {
    assumeFalse(GraphicsEnvironment.isHeadless(), "the chooser needs a display (run under Xvfb)");
    Thread shower = new Thread(() -> chosen = EditorValueChooser.chooseObject(null, "string", "Pick", "start"));
    shower.setDaemon(true);
    shower.start();
    EditorValueChooser dialog = null;
    for (int i = 0; i < 100 && dialog == null; i++) {
      Thread.sleep(100);
      for (Window w : Window.getWindows()) {
        if (w instanceof EditorValueChooser && w.isShowing()) {
          dialog = (EditorValueChooser) w;
        }
      }
    }
    EditorValueChooser shown = dialog;
    SwingUtilities.invokeAndWait(() -> {
      find(shown, JTextComponent.class).setText("picked");
      press(shown, "OK");
    });
    shower.join(5000);
    assertEquals("picked", chosen);
  }

  private static <T extends Component> T find(Container c, Class<T> type) {
    for (Component child : c.getComponents()) {
      if (type.isInstance(child)) {
        return type.cast(child);
      }
      T found = child instanceof Container ? find((Container) child, type) : null;
      if (found != null) {
        return found;
      }
    }
    return null;
  }

  private static void press(Container c, String text) {
    for (Component child : c.getComponents()) {
      if (child instanceof AbstractButton && text.equals(((AbstractButton) child).getText())) {
        ((AbstractButton) child).doClick();
      } else if (child instanceof Container) {
        press((Container) child, text);
      }
    }
  }
}
