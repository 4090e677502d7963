/*
 * Drives a synchronization with another server from the UI. connect asks for host, user and
 * password and logs a Synchronizer in. The items are then built from local elements or from a
 * chosen remote package. chooseAndExecute shows them, lets the user pick an action per item and
 * runs the synchronization. Each long step goes through runProcess, which shows any failure and
 * returns false so later steps are skipped. Once connected, every path disconnects in a finally
 * block.
 */
package ch.dunes.vso.app.synch;

import ch.dunes.gui.application.WaitingDialog;
import ch.dunes.gui.application.WaitingProcess;
import ch.dunes.gui.application.WaitingToken;
import ch.dunes.gui.viewer.ViewerPane;
import ch.dunes.model.IPackageable;
import ch.dunes.model.client.IVSOFactoryClient;
import ch.dunes.model.pkg.Package;
import ch.dunes.util.Localizator;

import java.awt.Component;
import java.awt.GridLayout;
import java.util.Collection;
import java.util.Vector;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

/**
 * Entry points of the synchronization with another server: asks for the remote server, builds the
 * items, lets the user choose an action per item and runs them.
 */
public class SynchronizerHelper {

	/**
	 * Resources are looked up through SynchronizerPanel's class loader under the Synchronizer
	 * bundle name.
	 */
	private static Localizator _local = new Localizator(SynchronizerPanel.class.getClassLoader(),
			"ch/dunes/vso/app/synch/Synchronizer");

	/**
	 * Static, so the last host and user entered are shared by every caller in the JVM and prefill
	 * the next prompt.
	 */
	private static String lastRemoteHost = "";
	private static String lastRemoteUser = "";

	/**
	 * Synchronizes the given local elements with their copies on a remote server.
	 */
	public static void synchronizeElements(ViewerPane viewerPane, final Collection<IPackageable> elements,
			IVSOFactoryClient localFactory) {
		// Null after a cancel or failed login. No session is open then, so there is nothing to
		// disconnect.
		final Synchronizer synchronizer = connect(viewerPane, localFactory);
		if (synchronizer == null)
			return;
		try {
			boolean ok = runProcess(viewerPane, new WaitingProcess() {
				public Object execute(WaitingToken token) throws Exception {
					token.setProgress(-1.0, _local.getResourceString("FETCHING_REMOTE_ELEMENTS"));
					synchronizer.setupFromLocalObjects(elements);
					return null;
				}
			});
			// Runs only when fetching succeeded; a failure has already been shown by runProcess.
			if (ok)
				chooseAndExecute(viewerPane, synchronizer);
		} finally {
			// Disconnects on every exit, including an exception thrown from chooseAndExecute.
			synchronizer.disconnect();
		}
	}

	/**
	 * Synchronizes a local package and every element it holds.
	 */
	public static void synchronizePackage(ViewerPane viewerPane, Package pkg) {
		// The package comes first in the element list. Its factory is cast to the client factory
		// type.
		synchronizeElements(viewerPane, getPackageElements(pkg), (IVSOFactoryClient) pkg.getFactory());
	}

	/**
	 * Lets the user choose a package on a remote server and fetches it with its elements.
	 */
	public static void getRemotePackage(ViewerPane viewerPane, IVSOFactoryClient localFactory) {
		final Synchronizer synchronizer = connect(viewerPane, localFactory);
		if (synchronizer == null)
			return;
		try {
			// The remote listing runs on the calling thread, outside any waiting dialog. Its
			// exceptions are shown by the catch below.
			Collection packages = synchronizer.getRemoteFactory().getAllPackages();
			if (packages == null || packages.isEmpty()) {
				JOptionPane.showMessageDialog(viewerPane, _local.getResourceString("NO_REMOTE_PACKAGE"),
						_local.getResourceString("DIALOG_TITLE"), JOptionPane.INFORMATION_MESSAGE);
				return;
			}
			JComboBox combo = new JComboBox(new Vector(packages));
			// Renders each entry by its package name, with null kept for an empty row.
			combo.setRenderer(new DefaultListCellRenderer() {
				public Component getListCellRendererComponent(JList list, Object value, int index, boolean selected, boolean focus) {
					return super.getListCellRendererComponent(list, value == null ? null : ((Package) value).getName(), index, selected, focus);
				}
			});
			int ret = JOptionPane.showConfirmDialog(viewerPane, combo, _local.getResourceString("CHOOSE_REMOTE_PACKAGE"),
					JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
			// The selection is read before the button is checked. Cancel or no selection returns,
			// and the finally block still disconnects.
			final Package remotePackage = (Package) combo.getSelectedItem();
			if (ret != JOptionPane.OK_OPTION || remotePackage == null)
				return;
			boolean ok = runProcess(viewerPane, new WaitingProcess() {
				public Object execute(WaitingToken token) throws Exception {
					token.setProgress(-1.0, _local.getResourceString("FETCHING_REMOTE_ELEMENTS"));
					// The elements are listed from the remote package, so the items start from
					// their remote side.
					synchronizer.setupFromRemoteObjects(getPackageElements(remotePackage));
					return null;
				}
			});
			if (ok)
				chooseAndExecute(viewerPane, synchronizer);
		} catch (Exception e) {
			viewerPane.errorHandler(e);
		} finally {
			synchronizer.disconnect();
		}
	}

	/**
	 * The package first, then its workflows, actions, policy templates, web views, configuration
	 * and resource elements.
	 */
	static Collection<IPackageable> getPackageElements(Package pkg) {
		// A Vector keeps this order and does not drop an element listed twice.
		Collection<IPackageable> elements = new Vector<IPackageable>();
		elements.add(pkg);
		elements.addAll(pkg.getWorkflows());
		elements.addAll(pkg.getScriptModules());
		elements.addAll(pkg.getPolicyTemplates());
		elements.addAll(pkg.getWebViews());
		elements.addAll(pkg.getConfigurationElements());
		elements.addAll(pkg.getResourceElements());
		return elements;
	}

	/**
	 * Asks for the remote server and logs in to it; null when the user cancels or the login fails
	 * (the failure is shown).
	 */
	private static Synchronizer connect(ViewerPane viewerPane, IVSOFactoryClient localFactory) {
		// Host and user are prefilled from the last attempt; the password is never kept.
		JTextField hostField = new JTextField(lastRemoteHost, 20);
		JTextField userField = new JTextField(lastRemoteUser, 20);
		JPasswordField passwordField = new JPasswordField(20);
		JPanel panel = new JPanel(new GridLayout(3, 2, 4, 4));
		panel.add(new JLabel(_local.getResourceString("REMOTE_HOST")));
		panel.add(hostField);
		panel.add(new JLabel(_local.getResourceString("USERNAME")));
		panel.add(userField);
		panel.add(new JLabel(_local.getResourceString("PASSWORD")));
		panel.add(passwordField);
		int ret = JOptionPane.showConfirmDialog(viewerPane, panel, _local.getResourceString("CONNECT_REMOTE_SERVER"),
				JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
		if (ret != JOptionPane.OK_OPTION)
			return null;
		// Trimmed. Empty values are passed to the login unchanged.
		final String host = hostField.getText().trim();
		final String user = userField.getText().trim();
		final String password = new String(passwordField.getPassword());
		// Stored as soon as OK is pressed, even if the login then fails.
		lastRemoteHost = host;
		lastRemoteUser = user;

		final Synchronizer synchronizer = new Synchronizer(localFactory);
		boolean ok = runProcess(viewerPane, new WaitingProcess() {
			public Object execute(WaitingToken token) throws Exception {
				token.setProgress(-1.0, _local.getResourceString("CONNECTING"));
				synchronizer.connect(host, user, password);
				return null;
			}
		});
		// Returned only when the login inside the waiting dialog succeeded.
		return ok ? synchronizer : null;
	}

	/**
	 * Shows the items; when the user confirms, runs their actions and refreshes the viewer.
	 */
	private static void chooseAndExecute(ViewerPane viewerPane, final Synchronizer synchronizer) {
		boolean canCommit = false;
		try {
			// Committing is offered only when the certificate check passes. A
			// SynchronizerException counts as not allowed; other exceptions propagate.
			canCommit = SynchronizerProcess.checkTargetCertificate(synchronizer.getLocalFactory(), synchronizer.getRemoteFactory());
		} catch (SynchronizerException e) {
			canCommit = false;
		}
		SynchronizerPanel panel = SynchronizerPanel.createSynchronizationPanel(synchronizer.getItems(), canCommit);
		// A result of -1 ends here without running any action.
		if (panel.showInDialog(viewerPane) == -1)
			return;
		boolean ok = runProcess(viewerPane, new WaitingProcess() {
			public Object execute(WaitingToken token) throws Exception {
				synchronizer.executeSynchronization(token);
				return null;
			}
		});
		// Invalidated whether or not the run succeeded; the success message appears only when it
		// did.
		viewerPane.invalidateAll();
		if (ok)
			JOptionPane.showMessageDialog(viewerPane, _local.getResourceString("SYNCHRONIZATION_DONE"),
					_local.getResourceString("DIALOG_TITLE"), JOptionPane.INFORMATION_MESSAGE);
	}

	/**
	 * Catches any Throwable, Errors included, shows it through the viewer pane's error handler and
	 * reports false. The same resource string is passed for both dialog texts.
	 */
	private static boolean runProcess(ViewerPane viewerPane, WaitingProcess process) {
		try {
			WaitingDialog.executeProcess(viewerPane, process, _local.getResourceString("DIALOG_TITLE"),
					_local.getResourceString("DIALOG_TITLE"));
			return true;
		} catch (Throwable t) {
			viewerPane.errorHandler(t);
			return false;
		}
	}
}
