/*
 * Tests value editors: a blocking chooser dialog driven from a background thread, a file
 * attachment editor shown as a renderer, and a string editor given a suggested enumeration. The
 * find and press helpers come from another test class.
 */
package ch.dunes.gui.editor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;
import static ch.dunes.vso.app.controller.ClientJobsAgainstServerTest.find;
import static ch.dunes.vso.app.controller.ClientJobsAgainstServerTest.press;

import ch.dunes.model.fileattachment.FileAttachment;
import ch.dunes.model.type.TypeQualifierValue;
import ch.dunes.model.type.qualifier.TQSudgeredEnumeration;

import java.awt.Component;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.util.HashMap;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.junit.jupiter.api.Test;

class EditorValueChooserTest {

  /**
   * Set by the shower thread and read after join.
   */
  private Object chosen;

  @Test
  void chooseObjectReturnsTheValueTheUserAccepts() throws Exception {
    assumeFalse(GraphicsEnvironment.isHeadless(), "the chooser needs a display (run under Xvfb)");
    // chooseObject blocks until the dialog closes, so it runs on a daemon thread while this thread
    // looks for the dialog.
    Thread shower = new Thread(() -> chosen = EditorValueChooser.chooseObject(null, "string", "Pick", "start"));
    shower.setDaemon(true);
    shower.start();
    EditorValueChooser dialog = null;
    // Scans every window each 100 ms, up to 100 rounds, for a showing EditorValueChooser.
    for (int i = 0; i < 100 && dialog == null; i++) {
      Thread.sleep(100);
      for (Window w : Window.getWindows()) {
        if (w instanceof EditorValueChooser && w.isShowing()) {
          dialog = (EditorValueChooser) w;
        }
      }
    }
    // A copy that is never reassigned, so the lambda below can capture it.
    EditorValueChooser shown = dialog;
    // Typing and pressing OK happen on the event thread. The returned value must be the edited
    // text, not the "start" the dialog opened with.
    SwingUtilities.invokeAndWait(() -> {
      find(shown, JTextComponent.class).setText("picked");
      press(shown, "OK");
    });
    shower.join(5000);
    assertEquals("picked", chosen);
  }

  @Test
  void fileAttachmentShownAsARendererKeepsItsName() {
    FileAttachment fa = new FileAttachment("id");
    fa.setName("report.pdf");
    fa.setMimeType("application/pdf");
    // FileAttachmentEditor is created through an empty anonymous subclass.
    FileAttachmentEditor editor = new FileAttachmentEditor() {
    };
    editor.setEditorValue(fa);
    // The label shows the name followed by the mime type in parentheses.
    JComponent shown = editor.getComponent(false, false);
    JLabel name = find(shown, JLabel.class);
    assertEquals("report.pdf (application/pdf)", name.getText());
    // Walks from the label up to the returned component; every level must be visible for the name
    // to show.
    for (Component c = name; c != shown; c = c.getParent()) {
      assertTrue(c.isVisible());
    }
  }

  @Test
  void suggestedEnumerationLeavesTheComboEditable() {
    StringEditor editor = new StringEditor();
    // A suggested enumeration of red and green. The combo offering them must stay editable so that
    // values outside the list can still be typed.
    TypeQualifierValue suggested = TypeQualifierValue.createStaticTypeQualifierValue(new TQSudgeredEnumeration(),
        new String[] { "red", "green" });
    editor.setupEditor(new TypeQualifierValue[] { suggested }, new HashMap<String, Object>());
    JComponent shown = editor.getComponent(true, false);
    assertTrue(find(shown, JComboBox.class).isEditable());
  }
}
