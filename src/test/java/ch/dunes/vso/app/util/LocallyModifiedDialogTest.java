package ch.dunes.vso.app.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;

import ch.dunes.model.dunes.IVersionable;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;

/**
 * The answer the locally modified list gives its caller. Needs a display (Xvfb in CI).
 */
class LocallyModifiedDialogTest {

	private static AbstractButton button(Container c, String command) {
		for (Component child : c.getComponents()) {
			if (child instanceof AbstractButton && command.equals(((AbstractButton) child).getActionCommand()))
				return (AbstractButton) child;
			if (child instanceof Container && button((Container) child, command) != null)
				return button((Container) child, command);
		}
		return null;
	}

	@Test
	void incrementWithNothingSelectedThenCloseIsACancel() throws Exception {
		Assumptions.assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display (Xvfb)");
		AtomicReference<LocallyModifiedDialog> closed = new AtomicReference<LocallyModifiedDialog>();
		SwingUtilities.invokeLater(() -> closed.set(new LocallyModifiedDialog(new ArrayList<IVersionable>())));
		LocallyModifiedDialog dialog = null;
		for (int i = 0; i < 100 && dialog == null; i++) {
			Thread.sleep(100);
			for (Window w : Window.getWindows())
				if (w instanceof LocallyModifiedDialog && w.isShowing())
					dialog = (LocallyModifiedDialog) w;
		}
		LocallyModifiedDialog shown = dialog;
		SwingUtilities.invokeAndWait(() -> button(shown.getContentPane(), "cmd.increment").doClick());
		SwingUtilities.invokeAndWait(() -> shown.dispatchEvent(new WindowEvent(shown, WindowEvent.WINDOW_CLOSING)));
		for (int i = 0; i < 50 && closed.get() == null; i++)
			Thread.sleep(100);
		assertEquals(-1, closed.get().resultButton);
	}
}
