/*
 * Starts the client either from command-line options or from an interactive login, then opens a
 * window on the server root object. applicationStarted parses -v and -c user:pass@host:port, and
 * falls back to showOpenServer when no arguments are given. showOpenServer stores the chosen host
 * list and last user name as preferences. main sets system and UIManager properties before loading
 * the application description from an XML resource. createDynamicMenuItemForMenu builds the
 * WINDOWS menu from the currently open frames, while showHelp and showAboutPanel open a browser
 * URL or the about dialog.
 */
package ch.dunes.vso.app;

import ch.dunes.gui.UIUtils;
import ch.dunes.gui.application.Application;
import ch.dunes.gui.application.xml.ApplicationReader;
import ch.dunes.gui.help.DunesHelpDialog;
import ch.dunes.model.ServerDunesObject;
import ch.dunes.model.client.VSOFactoryClient;
import ch.dunes.model.sdk.query.FinderResultComparison;
import ch.dunes.net.BrowserOpener;
import ch.dunes.net.NetworkPort;
import ch.dunes.util.DunesServerException;
import ch.dunes.util.DynamicInfo;
import ch.dunes.util.UserToken;
import ch.dunes.vso.plaf.VSOUIUtils;

import java.awt.Color;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.rmi.RemoteException;
import java.util.Collection;
import java.util.Iterator;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.UIManager;

/**
 * The main application class
 * 
 */
public class VSOApplication extends Application {

	/**
	 * Null until showOpenServer reads it from preferences; clearHostList replaces it with an empty
	 * array rather than null.
	 */
	protected String[] hostList;
	/**
	 * Reference to the application help frame
	 */
	protected DunesHelpDialog help = null;
	/**
	 * Action to show application help
	 */
	protected final Action action_showHelp = new AbstractAction(
			"cmd.app.showHelp") {

		@Override
		public void actionPerformed(ActionEvent e) {
			showHelp();
		}
	};

	/**
	 * Setup actions
	 * 
	 */
	@Override
	protected void setupActions() {
		// Parent actions are registered first, then the help action under the same key as its
		// name.
		super.setupActions();
		// Action registration
		registerAction("cmd.app.showHelp", action_showHelp);
	}

	protected String getPropertyPath() {
		return "./vmo.properties";
	}

	/**
	 * @return key used for the Application preferences
	 */
	public String getApplicationPreferencesName() {
		return "vmware-vmo";
	}

	@Override
	public boolean applicationStarted(String[] args) {
		// When the parent reports startup as handled, all argument parsing below is skipped.
		if (super.applicationStarted(args)) {
			return true;
		}

		String host = "";
		String user = "";
		String pwd = "";
		// Default port, kept when -c is absent or its port part is not a number.
		int port = NetworkPort.getJbossServerPort();

		if (args.length > 0) {

			boolean printUsage = false;
			// Any argument that is neither -v nor -c sets printUsage, and so does a -c whose value
			// cannot be parsed. A failed connection only prints a message.
			for (int i = 0; i < args.length; i++) {
				String ar = args[i];
				if (ar.startsWith("-v")) {
					System.out.println(DynamicInfo.getApplicationVersion()
							+ " build : " + DynamicInfo.getBuildNumber());
					System.exit(0);
				}
				if (ar.startsWith("-c")) {
					try {
						// The pre-increment consumes the next argument as the value, so it is not
						// parsed as an option. If -c is the last argument, the index error is
						// caught below and usage is printed.
						String connectionString = args[++i];
						// user:pass@host:port
						int index = connectionString.indexOf('@');
						// Splits at the first '@', then at the first ':' on each side. For
						// example, u:p@h:8280 gives user u, password p, host h and port 8280. A
						// missing '@' or ':' makes indexOf return -1, so substring(0, -1) throws
						// and the usage message follows.
						String usrpwd = connectionString.substring(0, index);
						String hostport = connectionString.substring(index + 1);
						// user:pass
						int index1 = usrpwd.indexOf(':');
						user = usrpwd.substring(0, index1);
						pwd = usrpwd.substring(index1 + 1);

						int index2 = hostport.indexOf(':');
						host = hostport.substring(0, index2);

						try {
							// A non-numeric port such as h:abc falls back to the default port
							// instead of failing the whole option.
							port = Integer.parseInt(hostport.substring(index2 + 1));
						} catch (Exception ex) {
						    port = NetworkPort.getJbossServerPort();
						}

						try {
							String url = host + ":" + port;
							UserToken userToken = new UserToken(user, pwd);
							VSOFactoryClient factory = new VSOFactoryClient(
									true);
							factory.connect(url, userToken);
							// Connection or window errors are reported below, and parsing
							// continues with the next argument.
							showWindow(factory.getServerObject());

						} catch (Exception ex) {
							// the connection string holds the password, so only host and port are shown
							System.err
									.println("Unable to connect to with args : '"
											+ host + ":" + port + "'");
							ex.printStackTrace();
						}
					} catch (Exception ex) {
						printUsage = true;
					}
				} else {
					printUsage = true;
				}
			}

			if (printUsage) {
				System.out.println("-v : print version number");
				System.out
						.println("-c : connect to host user:pwd@host:port");
			}

		} else {
			showOpenServer();
		}
		// Reports startup as handled on every path that reaches here.
		return true;
	}

	/**
	 * Show the open server panel
	 * 
	 */
	public void showOpenServer() {

		VSOLoginDialog login = new VSOLoginDialog(
				getDefaultApplication().getEmptyFrame(true));
		login.setCancelable(true);
		// Previously used hosts and the last user name prefill the dialog.
		hostList = getPreferences("HOST_SERVER_NAME");
		login.setHostList(hostList);
		String oldUser = getPreference("LAST_LOGIN_NAME");

		if (oldUser != null) {
			login.setUsername(oldUser);
		}

		// All three callbacks do nothing, and loginRefused returns false. The outcome is read from
		// the dialog after setVisible returns.
		login.setDelegate(new VSOLoginDialogDelegate() {

			@Override
			public void loginAccepted(VSOLoginDialog dialog) {
			}

			@Override
			public boolean loginRefused(VSOLoginDialog dialog) {
				return false;
			}

			@Override
			public void loginCanceled(VSOLoginDialog dialog) {
			}
		});

		UIUtils.centerWindow(login);
		login.setVisible(true);

		// Preferences are saved only on success, so a cancelled login leaves the stored host list
		// and user unchanged. Otherwise the application is force-quit.
		if (login.success()) {

			hostList = login.getHostList();
			oldUser = login.getUsername();

			setPreferences("HOST_SERVER_NAME", hostList);
			setPreference("LAST_LOGIN_NAME", oldUser);

			showWindow(login.getServerDunesObject());
		} else {
			forceQuitApplication();
		}

		// Runs on both branches, after the server window is shown or the quit is requested.
		closeEmptyFrame();
	}

	/**
	 * Open a server object
	 * 
	 * @param factory
	 *            the factory giving the server object
	 */
	public void openServer(VSOFactoryClient factory) {
		// Remote and server errors both go to errorHandle, so no window is shown when fetching the
		// root fails.
		try {
			Object root = factory.getServerObject();
			showWindow(root);

		} catch (RemoteException e) {
			errorHandle(e);
		} catch (DunesServerException e) {
			errorHandle(e);
		}
	}

	public String[] getHostList() {
		return hostList;
	}

	public void clearHostList() {
		this.hostList = new String[0];
	}

	/**
	 * Main method
	 * 
	 * @param args
	 *            arguments usually done in the xml file
	 */
	public static void main(String[] args) {
		try {
			// Properties are set before the look and feel and the XML-described application are
			// loaded; any failure in this block goes to initError.
			System.setProperty("sun.java2d.noddraw", "true");
			// antialiasing
			System.setProperty("ch.dunes.gui.antialiasing", "true");
			// activate shadow
			System.setProperty("ch.dunes.diagram.drawShadow", "true");

			System.setProperty("ch.dunes.wizard.image",
					"/ch/dunes/gui/graphics/images/vCOwizard.png");
			System.setProperty("ch.dunes.gui.viewer.title-pane",
					VSOBrowserTitlePane.class.getName());

			VSOUIUtils.setVMOLookAndFeel();
			UIManager.put("ch.dunes.application.color",
					UIUtils.dunesControlBackground);
			// The second put for the same key replaces the first, so the application color in
			// effect is white.
			UIManager.put("ch.dunes.application.color", Color.white);
			FinderResultComparison.loadMapping();
			ApplicationReader.loadResourceApplication(
					VSOApplication.class.getClassLoader(),
					"ch/dunes/vso/app/resources/VSO_app.xml",
					args);

		} catch (Exception e) {
			initError(e);
		}
	}

	/**
	 * Open the help documentation in a browser
	 * 
	 */
	public void showHelp() {

		// The ch.dunes.help-dir system property, when set, replaces the default documentation URL.
		String url = System.getProperty("ch.dunes.help-dir",
						"http://www.vendor.example/support/pubs/orchestrator_pubs.html");
		BrowserOpener.openUrl(url);
	}

	/**
	 * Show the about dialog
	 * 
	 */
	public void showAboutPanel() {
		VSOAboutPanel about = new VSOAboutPanel(getFocusFrame());
		about.setVisible(true);
	}

	protected JComponent[] createDynamicMenuItemForMenu(String name) {

		if ("WINDOWS".equals(name)) {
			// One slot per open window plus three fixed entries. With two windows the array has 5
			// slots: 0 and 1 for windows, 2 the separator, 3 cascade, 4 tile. This relies on
			// getAllFrameObjects yielding getWindowsCount() elements, each a ServerDunesObject.
			JComponent[] items = new JComponent[getWindowsCount() + 3];
			Collection roots = getAllFrameObjects();
			int i = 0;
			for (Iterator iterator = roots.iterator(); iterator.hasNext();) {
				// Final so the anonymous action below captures this entry's object; choosing the
				// entry makes that object's frame visible.
				final ServerDunesObject serverObject = (ServerDunesObject) iterator
						.next();
				items[i++] = UIUtils.getMenuItem(new AbstractAction(
						getResourceString("WINDOW") + " : "
								+ serverObject.getDisplayName(), UIUtils
								.getIconImage(this,
										"/ch/dunes/gui/graphics/buttons/window_16x16.png")) {

					@Override
					public void actionPerformed(ActionEvent e) {
						Frame f = getFrameForObject(serverObject);
						f.setVisible(true);
					}
				}, null);
			}

			items[i] = UIUtils.getMenuSeparator();

			// cascade windows
			items[i + 1] = UIUtils.getMenuItem(new AbstractAction(
					getResourceString("CASCADE_WINDOW"), UIUtils.getIconImage(
							this, "/ch/dunes/gui/graphics/buttons/cascadeWindows_16x16.png")) {
				@Override
				public void actionPerformed(ActionEvent e) {
					cascadeWindow();
				}
			}, null);
			// tile windows
			items[i + 2] = UIUtils.getMenuItem(new AbstractAction(
					getResourceString("TILE_WINDOW"), UIUtils.getIconImage(
							this, "/ch/dunes/gui/graphics/buttons/tileWindows_16x16.png")) {
				@Override
				public void actionPerformed(ActionEvent e) {
					tileWindow();
				}
			}, null);

			return items;
		}
		// Menus other than WINDOWS get no dynamic items.
		return null;
	}
}
