/*
 * Opens the locally modified dialog on the event thread and drives it from the test thread,
 * finding buttons by action command and windows by type. The first test clicks increment with an
 * empty list, closes the window and checks the stored result. The second ticks a web view whose
 * factory has no session and runs the increment through the version dialog. It then checks that
 * the failure reaches an exception consumer, which the test installs on the default center and
 * removes again in finally.
 */
package ch.dunes.vso.app.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static ch.dunes.vso.app.controller.ClientJobsAgainstServerTest.find;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.AbstractButton;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import ch.dunes.gui.exception.ExceptionCenter;
import ch.dunes.gui.exception.IExceptionConsumer;
import ch.dunes.gui.version.PakageIncrementVersion;
import ch.dunes.model.client.VSOFactoryClient;
import ch.dunes.model.dunes.IVersionable;
import ch.dunes.model.webview.WebView;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;

/**
 * The answer the locally modified list gives its caller. Needs a display (Xvfb in CI).
 */
class LocallyModifiedDialogTest {

	/**
	 * Depth-first search for a button whose action command equals the given one; returns the first
	 * match in child order, or null.
	 */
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
		// closed stays null until the constructor returns; the poll at the end waits for that
		// after the window has been closed.
		SwingUtilities.invokeLater(() -> closed.set(new LocallyModifiedDialog(new ArrayList<IVersionable>())));
		// Found through the open windows, because the reference above is not set while the
		// constructor is still running.
		LocallyModifiedDialog shown = (LocallyModifiedDialog) showing(LocallyModifiedDialog.class);
		// The list is empty, so no row is selected when increment is pressed.
		SwingUtilities.invokeAndWait(() -> button(shown.getContentPane(), "cmd.increment").doClick());
		// Closing is sent as a WINDOW_CLOSING event, as the window's close button would send it,
		// so the dialog's own close handling sets the result.
		SwingUtilities.invokeAndWait(() -> shown.dispatchEvent(new WindowEvent(shown, WindowEvent.WINDOW_CLOSING)));
		// Up to 50 polls of 100 ms, about five seconds.
		for (int i = 0; i < 50 && closed.get() == null; i++)
			Thread.sleep(100);
		assertEquals(-1, closed.get().resultButton);
	}

	@Test
	void anIncrementThatFailsIsShownToTheUser() throws Exception {
		Assumptions.assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display (Xvfb)");
		// a web view whose client has no session with the server
		WebView webView = new WebView(null, null);
		webView.setName("Unsaved");
		webView.setVersion("1.0.0");
		webView.setFactory(new VSOFactoryClient(true));
		AtomicReference<Throwable> shown = new AtomicReference<Throwable>();
		// Records the exception instead of showing it and answers 0.
		IExceptionConsumer consumer = (window, ex, quit) -> {
			shown.set(ex);
			return 0;
		};
		// Installed before the dialog opens, so the failure of the increment is routed here.
		ExceptionCenter.getDefaultCenter().setExceptionConsumer(consumer);
		try {
			SwingUtilities.invokeLater(() -> new LocallyModifiedDialog(new ArrayList<IVersionable>(List.of(webView))));
			LocallyModifiedDialog dialog = (LocallyModifiedDialog) showing(LocallyModifiedDialog.class);
			SwingUtilities.invokeAndWait(() -> {
				// Ticks the checkbox in row 0, column 0, which selects the only web view.
				find(dialog.getContentPane(), JTable.class).setValueAt(Boolean.TRUE, 0, 0);
				// The click is queued rather than run inline, so this invokeAndWait returns
				// without waiting for the click and the window it opens.
				SwingUtilities.invokeLater(() -> button(dialog.getContentPane(), "cmd.increment").doClick());
			});
			// Returns null if the version dialog is not showing within about ten seconds.
			Window version = showing(PakageIncrementVersion.class);
			// a button without a command of its own answers its label: the minor step, then OK
			SwingUtilities.invokeAndWait(() -> {
				button(version, " Minor ").doClick();
				button(version, "cmd.ok").doClick();
			});
			// Waits up to about five seconds for the consumer to be called.
			for (int i = 0; i < 50 && shown.get() == null; i++)
				Thread.sleep(100);
			assertNotNull(shown.get());
			// Closes the dialog so it does not stay open after the test.
			SwingUtilities.invokeAndWait(() -> dialog.dispatchEvent(new WindowEvent(dialog, WindowEvent.WINDOW_CLOSING)));
		} finally {
			ExceptionCenter.getDefaultCenter().removeExceptionConsumer(consumer);
		}
	}

	/**
	 * Polls Window.getWindows up to 100 times at 100 ms intervals and returns the first showing
	 * window of the given type, or null after about ten seconds.
	 */
	private static Window showing(Class<?> type) throws InterruptedException {
		for (int i = 0; i < 100; i++) {
			for (Window w : Window.getWindows())
				if (type.isInstance(w) && w.isShowing())
					return w;
			Thread.sleep(100);
		}
		return null;
	}
}
