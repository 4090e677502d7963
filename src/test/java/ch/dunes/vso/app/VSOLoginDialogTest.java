/*
 * Drives VSOLoginDialog against localhost:1, where nothing listens, by filling its password field
 * and firing action_login on the event thread, then polling its labels for the localized
 * ERROR_CONNECTION text. Delegate callbacks are recorded in thread-safe holders because they may
 * arrive off the test thread. The tests cover four things: the error display and password
 * clearing, the fourth failure calling loginRefused, no property change happening off the event
 * dispatch thread, and a cancel during a running login being the only report.
 */
package ch.dunes.vso.app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.dunes.util.Localizator;

import java.awt.Component;
import java.awt.Container;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPasswordField;
import javax.swing.SwingUtilities;

import java.awt.GraphicsEnvironment;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;

/**
 * The login dialog's rules, against a host where no server listens: a failed login shows the
 * connection error, clears the password and keeps the dialog open; after more than three failed
 * logins the dialog closes and its delegate is told the login was refused. Needs a display
 * (Xvfb in CI).
 */
class VSOLoginDialogTest {

	/**
	 * The expected error text is looked up in the same resource bundle rather than hard-coded.
	 */
	private static final Localizator LOCAL = new Localizator(VSOLoginDialog.class.getClassLoader(), "ch/dunes/vso/app/resources/VSO");

	/**
	 * Searches depth first and returns matches in component order, with each parent before its own
	 * children.
	 */
	private static <T extends Component> List<T> find(Container c, Class<T> type) {
		List<T> found = new ArrayList<T>();
		for (Component child : c.getComponents()) {
			if (type.isInstance(child))
				found.add(type.cast(child));
			if (child instanceof Container)
				found.addAll(find((Container) child, type));
		}
		return found;
	}

	/** Starts a login and waits until the dialog has taken its result. */
	private static void login(VSOLoginDialog dialog, String password) throws Exception {
		// invokeAndWait runs setText and the action on the event thread, as Swing requires, and
		// blocks until action_login returns.
		SwingUtilities.invokeAndWait(() -> {
			find(dialog.getContentPane(), JPasswordField.class).get(0).setText(password);
			dialog.action_login.actionPerformed(null);
		});
		// Polls for at most 600 × 100 ms = 60 s; if the label never appears, the loop just ends
		// and the caller's assertions fail.
		for (int i = 0; i < 600 && !statusShows(dialog, LOCAL.getResourceString("ERROR_CONNECTION")); i++)
			Thread.sleep(100);
		// Gives the dialog time to finish handling the result after the label changes.
		Thread.sleep(300);
	}

	private static boolean statusShows(VSOLoginDialog dialog, String text) {
		for (JLabel l : find(dialog.getContentPane(), JLabel.class))
			if (text.equals(l.getText()))
				return true;
		return false;
	}

	@Test
	void failedLoginsShowTheErrorAndTheFourthIsRefused() throws Exception {
		Assumptions.assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display (Xvfb)");
		// Atomic because loginRefused may be called on a thread other than the test's.
		AtomicBoolean refused = new AtomicBoolean();
		VSOLoginDialog dialog = new VSOLoginDialog(null);
		dialog.setHostList(new String[] { "localhost:1" });
		dialog.setUsername("admin");
		dialog.setDelegate(new VSOLoginDialogDelegate() {
			public void loginAccepted(VSOLoginDialog d) {
			}

			public boolean loginRefused(VSOLoginDialog d) {
				refused.set(true);
				return false;
			}

			public void loginCanceled(VSOLoginDialog d) {
			}
		});

		login(dialog, "wrong");
		assertTrue(statusShows(dialog, LOCAL.getResourceString("ERROR_CONNECTION")));
		// A failed login leaves the password field empty.
		assertEquals("", new String(find(dialog.getContentPane(), JPasswordField.class).get(0).getPassword()));
		assertFalse(dialog.success());
		assertNull(dialog.getServerDunesObject());

		login(dialog, "wrong");
		login(dialog, "wrong");
		assertFalse(refused.get(), "three failures keep the dialog");
		login(dialog, "wrong");
		// Polls for up to 5 s for the refusal callback.
		for (int i = 0; i < 50 && !refused.get(); i++)
			Thread.sleep(100);
		assertTrue(refused.get(), "the fourth failure refuses the login");
	}

	@Test
	void failedLoginChangesTheDialogOnTheEventThreadOnly() throws Exception {
		Assumptions.assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display (Xvfb)");
		VSOLoginDialog dialog = new VSOLoginDialog(null);
		dialog.setHostList(new String[] { "localhost:1" });
		dialog.setUsername("admin");
		// Listeners may fire on any thread while the test thread reads the list.
		List<String> offThread = new CopyOnWriteArrayList<String>();
		for (JComponent c : find(dialog.getContentPane(), JComponent.class))
			c.addPropertyChangeListener(e -> {
				if (!SwingUtilities.isEventDispatchThread())
					offThread.add(e.getPropertyName());
			});
		login(dialog, "wrong");
		assertTrue(statusShows(dialog, LOCAL.getResourceString("ERROR_CONNECTION")));
		assertEquals(List.of(), offThread);
	}

	/** A login canceled while it runs reports the cancel alone, not the outcome the login reaches afterwards. */
	@Test
	void canceledLoginReportsNothingMore() throws Exception {
		Assumptions.assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display (Xvfb)");
		List<String> told = new CopyOnWriteArrayList<String>();
		VSOLoginDialog dialog = new VSOLoginDialog(null);
		dialog.setHostList(new String[] { "localhost:1" });
		dialog.setUsername("admin");
		dialog.setDelegate(new VSOLoginDialogDelegate() {
			public void loginAccepted(VSOLoginDialog d) {
				told.add("accepted");
			}

			public boolean loginRefused(VSOLoginDialog d) {
				told.add("refused");
				return false;
			}

			public void loginCanceled(VSOLoginDialog d) {
				told.add("canceled");
			}
		});
		// Finds the button bound to action_login; the test treats a disabled button as a login
		// that is still running.
		javax.swing.JButton loginButton = find(dialog.getContentPane(), javax.swing.JButton.class).stream()
				.filter(b -> b.getAction() == dialog.action_login).findFirst().get();
		// Three failed logins leave the count one short of refusal.
		for (int i = 0; i < 3; i++) {
			login(dialog, "wrong");
			for (int j = 0; j < 100 && !loginButton.isEnabled(); j++)
				Thread.sleep(100);
			// An empty task flushes the events queued before it.
			SwingUtilities.invokeAndWait(() -> {
			});
		}
		// the fourth failure would refuse the login
		SwingUtilities.invokeAndWait(() -> {
			// Login and cancel run in one event-thread task, so the cancel comes while the fourth
			// login is running.
			dialog.action_login.actionPerformed(null);
			dialog.action_cancel.actionPerformed(null);
		});
		for (int j = 0; j < 100 && !loginButton.isEnabled(); j++) // until the login has ended
			Thread.sleep(100);
		// Two flushes also let events queued by earlier events run before the check.
		for (int j = 0; j < 2; j++)
			SwingUtilities.invokeAndWait(() -> {
			});
		// Only the cancel is reported, even though the fourth login failed.
		assertEquals(List.of("canceled"), told);
		assertFalse(dialog.success());
	}
}
