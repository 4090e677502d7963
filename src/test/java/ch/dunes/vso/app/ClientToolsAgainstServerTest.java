/*
 * Drives the desktop client's tools end to end. A one-time setup copies the plug-ins into the
 * server home, starts the harness, logs in the demo admin and opens the main window on the server
 * root. Each test then triggers a tool through invokeAndWait on the Swing event thread. Every new
 * modal dialog is handled by a daemon thread that gives it the next answer queued with answer,
 * first in first out; a dialog with no answer waiting is disposed and reported. Errors from the
 * client's exception center, from answers and from the helpers collect in errors, and the check
 * after each test fails on the first one. The tests share the static factory, frame and root, and
 * run in the order of their Order annotations.
 */
package ch.dunes.vso.app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.dunes.gui.application.Application;
import ch.dunes.gui.application.xml.ApplicationReader;
import ch.dunes.crypto.FileDatasource;
import ch.dunes.crypto.KeyStoreManager;
import ch.dunes.crypto.SimplePasswordSource;
import ch.dunes.gui.exception.ExceptionCenter;
import ch.dunes.gui.viewer.ViewerController;
import ch.dunes.gui.viewer.ViewerSelection;
import ch.dunes.gui.viewer.tree.ViewerViewTree;
import ch.dunes.gui.viewer.tree.ViewerViewTreeAdapter;
import ch.dunes.model.ar.AccessRights;
import ch.dunes.model.authorization.AuthorizationElement;
import ch.dunes.login.ldap.LdapGroup;
import ch.dunes.vso.app.controller.Action_NewAuthorizationElement;
import ch.dunes.vso.app.controller.Controller_AuthorizationElement;
import ch.dunes.model.dunes.ScriptModule;
import ch.dunes.model.dunes.ScriptModuleCategory;
import ch.dunes.model.dunes.ScriptModuleContent;
import ch.dunes.vso.app.tools.convertion.ScriptingConverterDialog;
import ch.dunes.model.sdk.FinderResult;
import ch.dunes.vso.app.controller.AccessRightsOwnerController;
import ch.dunes.vso.list.LdapElementListPanel;
import ch.dunes.scripting.api.SDKModule;
import ch.dunes.vso.api.view.ApiFrame;
import ch.dunes.vso.app.finder.FinderDialog;
import ch.dunes.vso.app.x509.CertificatesManagementFrame;
import ch.dunes.vso.app.x509.CertificatesPanel;
import ch.dunes.vso.app.finder.FinderListPanel;
import ch.dunes.vso.app.today.SearchWidget;
import ch.dunes.model.sdk.ModuleInfo;
import ch.dunes.vso.app.controller.Controller_FinderResult;
import ch.dunes.model.ServerDunesObject;
import ch.dunes.model.webview.WebView;
import ch.dunes.vso.app.controller.Action_NewWebView;
import ch.dunes.vso.app.controller.Controller_WebView;
import ch.dunes.model.client.VSOFactoryClient;
import ch.dunes.net.NetworkPort;
import ch.dunes.util.UserToken;
import host.ServerHarness;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JMenuItem;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.bouncycastle.asn1.x509.X509Name;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The client's tools against the harness server: the demo admin logged in through the client's
 * VSOFactoryClient, the main window VSOApplicationFrame open on the server's root, each tool run
 * from its menu, view or controller action with its dialogs answered as a user answers them, its
 * result read back from the server and from what the client shows. The server loads the tree's
 * plug-ins. Needs a display (Xvfb in CI).
 */
@org.junit.jupiter.api.TestMethodOrder(org.junit.jupiter.api.MethodOrderer.OrderAnnotation.class)
class ClientToolsAgainstServerTest {

	/**
	 * The demo admin's session, with notifications off. The window opens on it, and the tests use
	 * it to create and read back server objects.
	 */
	static VSOFactoryClient factory;
	static VSOApplicationFrame frame;
	static ServerDunesObject root;
	/**
	 * A copy-on-write list, because the event thread, the dialog driver and the exception consumer
	 * all add to it while the test thread copies and clears it.
	 */
	static final List<Throwable> errors = new java.util.concurrent.CopyOnWriteArrayList<Throwable>();

	@org.junit.jupiter.api.AfterEach
	void noErrorShown() {
		// Unused answers are dropped so they cannot go to the next test's dialogs.
		answers.clear();
		// The list is copied before it is cleared, so the next test starts with no errors. Only
		// the first error is attached as the cause.
		List<Throwable> shown = new ArrayList<Throwable>(errors);
		errors.clear();
		if (!shown.isEmpty())
			throw new AssertionError("the client showed an error", shown.get(0));
	}

	@BeforeAll
	static void openMainWindow() throws Exception {
		// Without a display the whole class is skipped instead of failing.
		Assumptions.assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display (Xvfb)");
		Path home = ServerHarness.serverHome();
		// the server loads the tree's plug-ins (src/main/plugins) from its plugins/ folder; SSH lists one connection
		Files.createDirectories(home.resolve("conf/plugins"));
		// Exactly one SSH connection, to localhost:22, is configured, so the inventory test finds
		// one object under the SSH plug-in.
		Files.writeString(home.resolve("conf/plugins/SSH.xml"), "<connections><connection>"
				+ "<host-name>localhost</host-name><port>22</port></connection></connections>");
		try (java.util.stream.Stream<Path> files = Files.walk(Path.of("src/main/plugins"))) {
			for (Path f : (Iterable<Path>) files::iterator)
				if (!Files.isDirectory(f)) {
					// Each file keeps its path relative to src/main/plugins under the home's
					// plugins folder. Files.copy throws if a target already exists, so the home
					// must not already hold these files.
					Path target = home.resolve("plugins").resolve(Path.of("src/main/plugins").relativize(f).toString());
					Files.createDirectories(target.getParent());
					Files.copy(f, target);
				}
		}
		System.setProperty("jboss.server.temp.dir", home.resolve("tmp").toString());
		// Pointing user.home at the server home makes anything the client stores under the user's
		// home land there.
		System.setProperty("user.home", home.toString());
		ServerHarness.start();
		for (Map.Entry<Object, Object> setting : ServerHarness.clientProperties().entrySet())
			System.setProperty((String) setting.getKey(), (String) setting.getValue());
		// NetworkPort.getJbossServerPort, used below, is given the harness's port, or 4201 when
		// vso.server.port is unset.
		System.setProperty("ch.dunes.net.jboss-server.port", System.getProperty("vso.server.port", "4201"));
		factory = new VSOFactoryClient(true);
		factory.setNotificationEnabled(false);
		factory.connect("localhost:" + NetworkPort.getJbossServerPort(), new UserToken("vcoadmin", "vcoadmin".toCharArray()));
		root = factory.getServerObject();

		ApplicationReader reader = new ApplicationReader(VSOApplication.class.getClassLoader(), "ch/dunes/vso/app/resources/VSO_app.xml");
		reader.doParsing();
		Application app = reader.getCurrentApplication();
		Application.setDefaultApplication(app);
		app.initialize();
		app.applicationStarted(new String[] { "-usage" }); // preferences loaded as at a start; no login dialog
		((VSOApplication) app).openServer(factory);
		// Polls up to 200 times at 100 ms, about 20 seconds, for openServer to build the root's
		// frame. The assertNotNull below reports a timeout.
		for (int i = 0; i < 200 && app.getFrameForObject(root) == null; i++)
			Thread.sleep(100);
		frame = (VSOApplicationFrame) app.getFrameForObject(root);
		// errors the client would show in its error dialog are kept for the test to report
		ExceptionCenter.getDefaultCenter().setDefaultExceptionConsumer((w, ex, quit) -> {
			errors.add(ex);
			return 0;
		});
		assertNotNull(frame);
		// This empty invokeAndWait returns only after the event thread has run everything queued
		// before it, so the window is fully built before the driver starts.
		SwingUtilities.invokeAndWait(() -> {
		});
		// The driver starts last, after the window and the exception consumer exist. As a daemon
		// thread it does not keep the JVM alive once the tests end.
		Thread driver = new Thread(ClientToolsAgainstServerTest::driveDialogs, "dialog-driver");
		driver.setDaemon(true);
		driver.start();
	}

	/** What the next dialogs the client opens get, in order; a dialog with no answer waiting is closed and reported. */
	static final java.util.concurrent.ConcurrentLinkedQueue<java.util.function.Consumer<JDialog>> answers = new java.util.concurrent.ConcurrentLinkedQueue<>();

	static void answer(java.util.function.Consumer<JDialog> answer) {
		// Each answer is used once, by the next new modal dialog the driver sees, so a test queues
		// its answers in the order its dialogs will open.
		answers.add(answer);
	}

	/** The progress windows the client shows while a process runs; they close themselves. */
	static boolean progress(Window w) {
		// Matched on the class name. Such windows are skipped by the driver and consume no queued
		// answer.
		return w.getClass().getName().matches(".*(ProcessDialog|WaitingDialog).*");
	}

	static void driveDialogs() {
		// Dialogs already handled are remembered here, so each gets exactly one answer. The weak
		// map lets disposed dialogs be collected.
		java.util.Set<Window> seen = java.util.Collections.newSetFromMap(new java.util.WeakHashMap<>());
		while (true) {
			try {
				Thread.sleep(100);
				for (Window w : Window.getWindows())
					if (w instanceof JDialog && w.isShowing() && ((JDialog) w).isModal() && !progress(w) && seen.add(w)) {
						// The short wait gives the new dialog time to finish building its
						// components before the answer looks them up.
						Thread.sleep(200);
						java.util.function.Consumer<JDialog> answer = answers.poll();
						// The answer runs on the event thread. This driver thread never blocks on
						// it, so it keeps polling and can handle a nested dialog that the answer
						// opens.
						SwingUtilities.invokeLater(() -> {
							if (answer != null)
								try {
									answer.accept((JDialog) w);
								} catch (RuntimeException | Error e) {
									// A failing answer is recorded and its dialog disposed, so the
									// modal call that opened it returns and the test does not
									// hang.
									errors.add(e);
									w.dispose();
								}
							else {
								// The title and visible texts go into the error, so the report
								// shows what the client asked.
								errors.add(new AssertionError("unexpected dialog " + ((JDialog) w).getTitle() + ": " + texts(((JDialog) w).getContentPane())));
								w.dispose();
							}
						});
					}
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	/**
	 * Searches depth first, adding each parent before its descendants, so get(0) in the helpers
	 * means the first such component in that order.
	 */
	static <T extends Component> List<T> all(Container c, Class<T> type) {
		List<T> l = new ArrayList<T>();
		for (Component child : c.getComponents()) {
			if (type.isInstance(child))
				l.add(type.cast(child));
			if (child instanceof Container)
				l.addAll(all((Container) child, type));
		}
		return l;
	}

	/** Clicks the dialog's button with that text. */
	static void click(JDialog d, String text) {
		// The labels passed over are kept for the error message. If no button matches, the dialog
		// is disposed so it does not stay open and block its caller.
		List<String> texts = new ArrayList<String>();
		for (AbstractButton b : all(d.getContentPane(), AbstractButton.class)) {
			if (text.equals(b.getText())) {
				// doClick fires the button's listeners at once. With duplicate labels, the first
				// button in component order wins.
				b.doClick();
				return;
			}
			texts.add(b.getText());
		}
		d.dispose();
		errors.add(new AssertionError("no button " + text + " in " + texts));
	}

	/** Types into the dialog's first text field and clicks that button. */
	static java.util.function.Consumer<JDialog> type(String value, String button) {
		return d -> {
			// Only the first text field in component order is filled. A dialog with several fields
			// needs its own answer, as the synchronize test gives.
			all(d.getContentPane(), JTextField.class).get(0).setText(value);
			click(d, button);
		};
	}

	/** Picks that file in the dialog's file chooser. */
	static java.util.function.Consumer<JDialog> choose(File file) {
		return d -> {
			JFileChooser chooser = all(d.getContentPane(), JFileChooser.class).get(0);
			// In multi-selection mode the selected-files list is set too, since the client may
			// read that list instead of the single file.
			chooser.setSelectedFile(file);
			if (chooser.isMultiSelectionEnabled())
				chooser.setSelectedFiles(new File[] { file });
			// Fires the chooser's approve action, as its approve button would.
			chooser.approveSelection();
		};
	}

	static void onEdt(Runnable r) throws Exception {
		// invokeAndWait wraps anything thrown inside in InvocationTargetException, so a failed
		// assertion in the runnable still fails the test.
		SwingUtilities.invokeAndWait(r);
	}

	/** Runs the action of the controller's selection menu entry with that text. */
	static void perform(ViewerController controller, String text) {
		List<String> texts = new ArrayList<String>();
		// The array is copied into a list that can grow, so the loop below can append submenu
		// entries while it walks the list.
		List<JComponent> items = new ArrayList<JComponent>(java.util.Arrays.asList(controller.getSelectionMenuItems()));
		// size() is read on every pass, so appended entries are visited too, and nested submenus
		// are expanded as well.
		for (int i = 0; i < items.size(); i++) // a submenu's entries follow it
			if (items.get(i) instanceof javax.swing.JMenu)
				for (Component sub : ((javax.swing.JMenu) items.get(i)).getMenuComponents())
					items.add((JComponent) sub);
		// Submenus themselves are skipped; only plain items are compared by their text.
		for (JComponent item : items)
			if (item instanceof JMenuItem && !(item instanceof javax.swing.JMenu)) {
				// The item's Action is run directly with a built event rather than by a click, so
				// the menu need not be showing.
				if (text.equals(((JMenuItem) item).getText())) {
					((JMenuItem) item).getAction().actionPerformed(new ActionEvent(item, 0, text));
					return;
				}
				texts.add(((JMenuItem) item).getText());
			}
		throw new AssertionError("no entry " + text + " in " + texts);
	}

	static ViewerController select(String view, Object object) throws Exception {
		// The controller is read after invokeAndWait has returned, so it is the one for the new
		// selection.
		onEdt(() -> frame.getViewerPane().setSelection(new ViewerSelection(view, object, null)));
		return frame.getViewerPane().getCurrentViewerController();
	}

	static AbstractButton button(Container c, String text) {
		// get() throws NoSuchElementException when no button has that text.
		return all(c, AbstractButton.class).stream().filter(b -> text.equals(b.getText())).findFirst().get();
	}

	/**
	 * A web view created from a zip template, enabled and disabled, exported to a directory;
	 * importing a directory needs edition, which the licence server's refusal keeps closed.
	 */
	@Test
	@org.junit.jupiter.api.Order(1)
	void webViewCreateEnableExport() throws Exception {
		// One temporary directory holds the zip template and, later, the export folder.
		Path dir = Files.createTempDirectory("webview");
		File zip = dir.resolve("site.zip").toFile();
		try (java.util.zip.ZipOutputStream out = new java.util.zip.ZipOutputStream(new java.io.FileOutputStream(zip))) {
			out.putNextEntry(new java.util.zip.ZipEntry("index.html"));
			out.write("<html>H5</html>".getBytes());
		}
		// Two dialogs open in turn: the file chooser gets the zip, then the name prompt gets "H5
		// site" and OK.
		answer(choose(zip));
		answer(type("H5 site", "OK"));
		onEdt(() -> {
			try {
				Action_NewWebView.createWebViewFromFile(frame.getViewerPane(), root);
			} catch (Exception e) {
				errors.add(e);
			}
		});
		// The creation ran inside invokeAndWait, so it has finished here, and the view is looked
		// up on the server by the name typed.
		WebView created = factory.getWebViewForName("H5 site");
		assertNotNull(created, "inserted on the server");
		// The URL folder comes from the name lowercased, with the space turned into an underscore:
		// "H5 site" gives "h5_site".
		assertEquals("h5_site", created.getUrlFolder());

		Controller_WebView controller = (Controller_WebView) select("webview", created);
		onEdt(() -> perform(controller, "Enable"));
		// Enabling is expected to lock the view on the server, and disabling to unlock it. Each
		// state is read back by id from the server, not from the local object.
		assertTrue(factory.getWebViewForId(created.getId()).isLocked(), "enabled on the server");
		onEdt(() -> perform(controller, "Disable"));
		assertFalse(factory.getWebViewForId(created.getId()).isLocked());

		Path export = Files.createDirectory(dir.resolve("export"));
		answer(choose(export.toFile()));
		onEdt(() -> perform(controller, "Export to directory"));
		// The exported index.html must hold the same text that was written into the zip.
		assertEquals("<html>H5</html>", Files.readString(export.resolve("index.html")), "the stored page is exported");

		// validateActions updates which of the inspector's actions are enabled before the import
		// button is read.
		onEdt(controller::validateActions);
		assertFalse(button(controller.getInspector(), "Import from directory").isEnabled(), "licence refused: no edition");
	}

	/** The texts a user reads in the component: labels, text fields, tables. */
	static String texts(Container c) {
		// Appends a "|" after each text. Table cells that hold an Object[] are printed with
		// Arrays.toString, so their contents appear instead of an array reference. Every child
		// container is searched, whatever its own type.
		StringBuilder s = new StringBuilder();
		for (Component child : c.getComponents()) {
			if (child instanceof javax.swing.JLabel)
				s.append(((javax.swing.JLabel) child).getText()).append('|');
			else if (child instanceof javax.swing.text.JTextComponent)
				s.append(((javax.swing.text.JTextComponent) child).getText()).append('|');
			else if (child instanceof javax.swing.JTable) {
				javax.swing.JTable t = (javax.swing.JTable) child;
				for (int r = 0; r < t.getRowCount(); r++)
					for (int col = 0; col < t.getColumnCount(); col++)
						s.append(t.getValueAt(r, col) instanceof Object[] ? java.util.Arrays.toString((Object[]) t.getValueAt(r, col)) : t.getValueAt(r, col)).append('|');
			}
			if (child instanceof Container)
				s.append(texts((Container) child));
		}
		return s.toString();
	}

	/**
	 * The inventory lists the loaded plug-ins and a plug-in's objects; the selected object shows its attributes.
	 * With no associated workflow, "Execute associated workflow" tells so and the object has no menu; one taking
	 * its type is listed in the menu.
	 */
	@Test
	@org.junit.jupiter.api.Order(2)
	void inventoryBrowsesPluginObjects() throws Exception {
		ViewerViewTree tree = (ViewerViewTree) frame.getViewerPane().getViewNamed("inventory");
		ViewerViewTreeAdapter inventory = tree.getAdapter();
		ModuleInfo ssh = null;
		// null asks the adapter for the top level, whose children are the loaded plug-ins as
		// ModuleInfo.
		for (Object module : inventory.getChildren(null))
			if ("SSH".equals(((ModuleInfo) module).getModuleName()))
				ssh = (ModuleInfo) module;
		assertNotNull(ssh, "the SSH plug-in is listed");
		List<?> connections = inventory.getChildren(ssh);
		// Exactly one, the connection written to conf/plugins/SSH.xml during setup.
		assertEquals(1, connections.size());
		FinderResult connection = (FinderResult) connections.get(0);
		assertEquals("SSH:SshConnection", connection.getType());

		final ModuleInfo module = ssh;
		onEdt(() -> { // the user opens the plug-in's node
			frame.getViewerPane().setSelectedView("inventory");
			javax.swing.JTree jtree = all(tree.getComponent(), javax.swing.JTree.class).get(0);
			// The plug-in's node is expanded so the connection's node exists in the tree before it
			// is selected.
			jtree.expandPath(new javax.swing.tree.TreePath(tree.getFirstNodeForObject(module, false).getPath()));
		});
		ViewerController controller = select("inventory", connection);
		assertTrue(controller instanceof Controller_FinderResult, String.valueOf(controller));
		// The editor must show the connection's attributes, including its configured host name.
		assertTrue(texts(controller.getEditorComponent()).contains("localhost"), texts(controller.getEditorComponent()));
		// no workflow takes an SSH connection: no contextual menu, and the toolbar's entry tells so
		onEdt(() -> assertEquals(null, ((ch.dunes.gui.viewer.defaults.DefaultViewerController) controller).getPopupMenu()));
		List<String> shown = new ArrayList<String>();
		answer(d -> {
			shown.add(texts(d.getContentPane()));
			click(d, "OK");
		});
		// The toolbar's first button is expected to be the workflow launcher. The queued answer
		// records the message dialog's text and closes it with OK.
		onEdt(() -> ((AbstractButton) controller.getToolBar().getComponent(0)).doClick());
		assertTrue(shown.size() == 1 && shown.get(0).contains("No workflow can be started on the selected object."), shown.toString());

		// A category and a workflow whose reference types name SSH:SshConnection are stored. The
		// same controller's contextual menu is then read again and must list both the generic
		// entry and this workflow.
		ch.dunes.model.workflow.WorkflowCategory category = new ch.dunes.model.workflow.WorkflowCategory(factory, null);
		category.setName("h5.ssh");
		category = factory.insertWorkflowCategory(category);
		ch.dunes.model.workflow.Workflow workflow = new ch.dunes.model.workflow.Workflow(factory, null);
		workflow.setName("H5 check SSH host");
		workflow.setVersion("0.0.0");
		workflow.setWorkflowCategoryId(category.getId());
		workflow.setReferenceTypes("(SSH:SshConnection)");
		factory.insertWorkflow(workflow);
		List<String> entries = new ArrayList<String>();
		onEdt(() -> {
			for (Component item : ((ch.dunes.gui.viewer.defaults.DefaultViewerController) controller).getPopupMenu().getComponents())
				if (item instanceof JMenuItem)
					entries.add(((JMenuItem) item).getText());
		});
		assertTrue(entries.contains("Execute associated workflow") && entries.contains("H5 check SSH host"), entries.toString());
	}

	/** Runs the action of the controller's contextual menu entry with that text. */
	static void popup(ViewerController controller, String text) {
		// Unlike perform, this searches only the top-level entries of the contextual menu and does
		// not open submenus.
		List<String> texts = new ArrayList<String>();
		for (Component item : ((ch.dunes.gui.viewer.defaults.DefaultViewerController) controller).getPopupMenu().getComponents())
			if (item instanceof JMenuItem) {
				if (text.equals(((JMenuItem) item).getText())) {
					((JMenuItem) item).getAction().actionPerformed(new ActionEvent(item, 0, text));
					return;
				}
				texts.add(((JMenuItem) item).getText());
			}
		throw new AssertionError("no entry " + text + " in " + texts);
	}

	/** Searches the dialog's LDAP list as a user types, then picks the first element found and accepts. */
	static java.util.function.Consumer<JDialog> pickLdap(String text, String button) {
		return d -> {
			// The list is checked every 100 ms by a Swing timer instead of being waited on, which
			// keeps the event thread free for the search results. Once any element is listed, the
			// timer stops, the first element is selected and the button is clicked. With no
			// result, the timer keeps running and the dialog stays open.
			LdapElementListPanel list = all(d.getContentPane(), LdapElementListPanel.class).get(0);
			list.doSearch(text);
			javax.swing.Timer timer = new javax.swing.Timer(100, null);
			timer.addActionListener(e -> {
				if (list.getElementSize() > 0) {
					timer.stop();
					list.setSelectedElement(list.getElements().iterator().next());
					click(d, button);
				}
			});
			timer.start();
		};
	}

	/** Access rights of an object edited in the editor dialog: an LDAP group searched, added and saved. */
	@Test
	@org.junit.jupiter.api.Order(4)
	void accessRightsFromAnLdapSearch() throws Exception {
		ScriptModuleCategory category = new ScriptModuleCategory("_none_");
		category.setName("h5.rights");
		ScriptModuleCategory stored = factory.insertScriptModuleCategory(category);
		ViewerController controller = select("action", stored);
		assertTrue(controller instanceof AccessRightsOwnerController, String.valueOf(controller));
		// "Add access rights..." opens the LDAP chooser as a nested modal dialog, which takes the
		// next queued answer. doClick returns only once that chooser closes, and only then is
		// "Save and close" clicked.
		answer(d -> {
			click(d, "Add access rights..."); // opens the LDAP chooser, answered next
			click(d, "Save and close");
		});
		answer(pickLdap("vcoadmins", "Accept"));
		onEdt(() -> popup(controller, "Edit access rights"));
		java.util.Collection<?> rights = factory.getAccessRights(stored.getId());
		assertEquals(1, rights.size());
		AccessRights saved = (AccessRights) rights.iterator().next();
		assertTrue(saved.getLdapNamespace().toLowerCase().startsWith("cn=vcoadmins,"), saved.getLdapNamespace());
		// The group added this way is expected to get "rxi" without the user picking any rights.
		assertEquals("rxi", saved.getRights());
	}

	/**
	 * Builds an access-rights row for an LDAP element on the given owner id, taking the namespace
	 * from the element's distinguished name.
	 */
	static AccessRights rights(ch.dunes.login.ldap.LdapElement element, String ownerId, String value) {
		AccessRights ar = new AccessRights(null);
		ar.setLdapElement(element);
		ar.setLdapNamespace(element.getDistinguishedName());
		ar.setOwnerId(ownerId);
		ar.setRights(value);
		return ar;
	}

	/** All rows of an action's editor selected and deleted: its own rights go, those it inherits from its category stay. */
	@Test
	@org.junit.jupiter.api.Order(4)
	void accessRightsDeleteKeepsTheInheritedOnes() throws Exception {
		LdapGroup group = (LdapGroup) factory.getLdapElement("cn=vcoadmins,dc=vmo,dc=local");
		ScriptModuleCategory category = new ScriptModuleCategory("_none_");
		category.setName("h5.rights.deleted");
		category = factory.insertScriptModuleCategory(category);
		factory.insertAccessRights(rights(group, category.getId(), "rxi"));
		ScriptModule module = new ScriptModule("_none_");
		module.setName("h5owned");
		module.setScriptModuleCategoryId(category.getId());
		factory.insertNewScriptModule(module, new ScriptModuleContent("_none_"), null);
		module = factory.getScriptModule("h5.rights.deleted", "h5owned");
		factory.insertAccessRights(rights(group, module.getId(), "rxi"));
		// Refresh all makes the window load the action stored through the factory, so it can be
		// selected.
		onEdt(() -> menu("Edit", "Refresh all"));
		ViewerController controller = select("action", module);
		answer(d -> {
			javax.swing.JTable table = all(d.getContentPane(), javax.swing.JTable.class).get(0);
			// Two rows: the action's own right and the one it inherits from its category.
			assertEquals(2, table.getRowCount());
			table.selectAll(); // the action's own row first, then its category's
			ch.dunes.gui.accessrights.editor.AccessRightsEditor editor = all(d.getContentPane(), ch.dunes.gui.accessrights.editor.AccessRightsEditor.class).get(0);
			assertTrue(editor.actionDeleteAccessRights.isEnabled());
			// Run directly with a null event, after checking the action is enabled for the full
			// selection.
			editor.actionDeleteAccessRights.actionPerformed(null);
			click(d, "Save and close");
		});
		onEdt(() -> popup(controller, "Edit access rights"));
		// The action's own right is gone, while the category keeps its right, so the inherited row
		// was not deleted.
		assertEquals(0, factory.getAccessRights(module.getId()).size());
		assertEquals(1, factory.getAccessRights(category.getId()).size());
	}

	/** An authorization created from the authorization view for an LDAP group, then shown by its controller. */
	@Test
	@org.junit.jupiter.api.Order(3)
	void authorizationCreatedForAnLdapGroup() throws Exception {
		LdapGroup group = (LdapGroup) factory.getLdapElement("cn=vcoadmins,dc=vmo,dc=local");
		ViewerViewTree view = (ViewerViewTree) frame.getViewerPane().getViewNamed("authorization");
		answer(d -> {
			// The cast fails, and the failure is recorded, if any other dialog opens first.
			Action_NewAuthorizationElement.AuthorizationCreationChooser chooser = (Action_NewAuthorizationElement.AuthorizationCreationChooser) d;
			chooser.setAuthorizationName("H5 admins");
			chooser.setLdapElement(group);
			click(d, "OK");
		});
		// The first entry of the root's contextual menu in the authorization view is the one that
		// creates an authorization.
		onEdt(() -> ((JMenuItem) view.getAdapter().getContextualMenu(root).getComponent(0)).doClick());
		AuthorizationElement created = null;
		// Found by name in the root's local list, then read again by id from the server to compare
		// its stored DN with the group's.
		for (Object element : root.getAllAuthorizationElements())
			if ("H5 admins".equals(((AuthorizationElement) element).getName()))
				created = (AuthorizationElement) element;
		assertNotNull(created, "listed in the view");
		created = factory.getAuthorizationElementForId(created.getId());
		assertEquals(group.getDistinguishedName(), created.getLdapDn());

		ViewerController controller = select("authorization", created);
		assertTrue(controller instanceof Controller_AuthorizationElement, String.valueOf(controller));
		assertTrue(texts(controller.getEditorComponent()).contains("H5 admins"), texts(controller.getEditorComponent()));
	}

	/** A name typed in the window's search field lists the matching objects in the finder; navigating selects one. */
	@Test
	@org.junit.jupiter.api.Order(5)
	void finderSearchesByName() throws Exception {
		ScriptModuleCategory category = new ScriptModuleCategory("_none_");
		category.setName("h5.findme");
		ScriptModuleCategory stored = factory.insertScriptModuleCategory(category);
		SearchWidget search = all(frame.getContentPane(), SearchWidget.class).get(0);
		onEdt(() -> {
			// The text is typed and the widget's action fired on the event thread, as pressing
			// Enter would.
			all(search, JTextField.class).get(0).setText("findme");
			search.actionPerformed(new ActionEvent(search, 0, "search"));
		});
		FinderDialog finder = frame.getFinderDialog();
		FinderListPanel list = all(finder.getMainContentPanel(), FinderListPanel.class).get(0);
		// The search fills the list later, so it is polled up to 100 times at 100 ms.
		for (int i = 0; i < 100 && list.getElementSize() == 0; i++)
			Thread.sleep(100);
		// "findme" must match only the category just created.
		assertEquals(1, list.getElementSize(), "found by name: " + list.getElements());
		Object found = list.getElements().iterator().next();
		assertEquals(stored.getId(), ((ScriptModuleCategory) found).getId());
		onEdt(() -> {
			list.setSelectedElement(found);
			finder.navigateSelection();
		});
		// Waits, then runs an empty invokeAndWait, so the view switch that navigateSelection
		// queued is done before the selected view is read.
		Thread.sleep(500);
		onEdt(() -> {
		});
		assertEquals("action", frame.getViewerPane().getSelectedView().getName());
		onEdt(finder::dispose);
	}

	/** The API explorer opened from the Tools menu command browses the scripting API, with the server's plug-ins in it. */
	@Test
	@org.junit.jupiter.api.Order(6)
	void apiExplorerBrowsesTheServersApi() throws Exception {
		onEdt(() -> frame.getActionNamed("cmd.frame.showApiBrowser").actionPerformed(null));
		ApiFrame api = null;
		// Searches every window; if several ApiFrames are showing, the last one found is kept.
		for (Window w : Window.getWindows())
			if (w instanceof ApiFrame && w.isShowing())
				api = (ApiFrame) w;
		assertNotNull(api, "the explorer is open");
		// The same wait-then-flush as in the finder test, so the explorer has filled its tree
		// before it is read.
		Thread.sleep(300);
		onEdt(() -> {
		});
		javax.swing.JTree tree = all(api.getContentPane(), javax.swing.JTree.class).get(0);
		List<String> modules = new ArrayList<String>();
		// Walks every node of the tree model depth first and collects the display name of each
		// SDKModule user object.
		java.util.Enumeration<?> nodes = ((javax.swing.tree.DefaultMutableTreeNode) tree.getModel().getRoot()).depthFirstEnumeration();
		while (nodes.hasMoreElements()) {
			Object o = ((javax.swing.tree.DefaultMutableTreeNode) nodes.nextElement()).getUserObject();
			if (o instanceof SDKModule)
				modules.add(((SDKModule) o).getDisplayName());
		}
		assertTrue(modules.contains("SSH"), modules.toString());
		final ApiFrame shown = api;
		onEdt(shown::dispose);
	}

	/**
	 * The certificates manager lists the server's store, imports certificate files, each selected once imported though another
	 * of its issuer is listed, and removes them again.
	 */
	@Test
	@org.junit.jupiter.api.Order(7)
	void certificatesImportedAndRemoved() throws Exception {
		Path dir = Files.createTempDirectory("cert");
		// Two key stores each create a certificate for the same distinguished name, so the two
		// certificates share an issuer but are different certificates.
		KeyStoreManager partner = new KeyStoreManager(new SimplePasswordSource("partner"), new FileDatasource(dir.resolve("partner.ks").toString()));
		partner.create(new X509Name("CN=h5.example,O=Example"));
		Files.write(dir.resolve("h5.cer"), partner.getSelfCertificate().getEncoded());
		KeyStoreManager other = new KeyStoreManager(new SimplePasswordSource("other"), new FileDatasource(dir.resolve("other.ks").toString()));
		other.create(new X509Name("CN=h5.example,O=Example")); // the same issuer
		Files.write(dir.resolve("other.cer"), other.getSelfCertificate().getEncoded());
		java.security.cert.X509Certificate first = partner.getSelfCertificate(), second = other.getSelfCertificate();

		onEdt(() -> frame.getActionNamed("cmd.frame.showCertificatesManager").actionPerformed(null));
		CertificatesManagementFrame manager = null;
		for (Window w : Window.getWindows())
			if (w instanceof CertificatesManagementFrame && w.isShowing())
				manager = (CertificatesManagementFrame) w;
		assertNotNull(manager);
		CertificatesPanel panel = manager.getCertificatesPanel();
		ch.dunes.vso.list.GenericListPanel list = all(panel, ch.dunes.vso.list.GenericListPanel.class).get(0);
		// The count before any import comes from the server, and after a refresh the list must
		// show the same number.
		int before = factory.getAvailableCertificates().length;
		onEdt(panel::refresh);
		assertEquals(before, list.getElementSize(), "the server's certificates are listed");

		// Each import needs two answers: the file for the chooser, then the confirming button.
		answer(choose(dir.resolve("h5.cer").toFile()));
		answer(d -> click(d, "Import certificate"));
		onEdt(() -> panel.action_importCertificate.actionPerformed(null));
		assertEquals(before + 1, factory.getAvailableCertificates().length, "imported on the server");
		assertEquals(before + 1, list.getElementSize());
		// The new certificate is expected to be selected in the list once imported.
		java.security.cert.X509Certificate imported = (java.security.cert.X509Certificate) list.getSelectedElement();
		assertTrue(imported.getSubjectX500Principal().getName().contains("h5.example"));

		answer(choose(dir.resolve("other.cer").toFile()));
		answer(d -> click(d, "Import certificate"));
		onEdt(() -> panel.action_importCertificate.actionPerformed(null));
		// The second certificate has the same issuer as one already listed, yet the selection must
		// land on it and not on the first.
		assertEquals(second, list.getSelectedElement(), "the certificate imported");
		onEdt(() -> list.setSelectedElement(first));
		assertEquals(first, list.getSelectedElement());

		// Each pass confirms the deletion of the selected certificate and then selects the second
		// one. The first pass removes the first certificate, and the second pass removes the
		// second.
		for (int i = 0; i < 2; i++) {
			answer(d -> click(d, "Delete"));
			onEdt(() -> panel.action_removeCertificate.actionPerformed(null));
			onEdt(() -> list.setSelectedElement(second));
		}
		assertEquals(before, factory.getAvailableCertificates().length, "removed on the server");
		assertEquals(before, list.getElementSize());
		final CertificatesManagementFrame shown = manager;
		onEdt(shown::dispose);
	}

	/** Opens the window's menu with that title as a click does, and runs its entry with that text. */
	static void menu(String title, String entry) {
		javax.swing.JMenuBar bar = frame.getJMenuBar();
		for (int i = 0; i < bar.getMenuCount(); i++) {
			javax.swing.JMenu m = bar.getMenu(i);
			if (m != null && title.equals(m.getText())) {
				// Menu listeners are told the menu was selected, as opening it by a click would,
				// so entries built or enabled on opening exist before the search.
				for (javax.swing.event.MenuListener l : m.getMenuListeners())
					l.menuSelected(new javax.swing.event.MenuEvent(m));
				List<String> texts = new ArrayList<String>();
				for (Component item : m.getMenuComponents())
					if (item instanceof JMenuItem) {
						if (entry.equals(((JMenuItem) item).getText())) {
							((JMenuItem) item).doClick();
							return;
						}
						texts.add(((JMenuItem) item).getText());
					}
				// Fails with the texts of all entries in the menu, to show what it offered.
				throw new AssertionError("no entry " + entry + " in " + texts);
			}
		}
		throw new AssertionError("no menu " + title);
	}

	/** The elements a list panel of the dialog shows. */
	static java.util.Collection<?> listed(JDialog d) {
		// Reads the first list panel in component order.
		return all(d.getContentPane(), ch.dunes.vso.list.GenericListPanel.class).get(0).getElements();
	}

	/** The admin tools menu sends an admin message and lists the active sessions and locks, releasing one. */
	@Test
	@org.junit.jupiter.api.Order(8)
	void adminToolsMessageSessionsLocks() throws Exception {
		answer(d -> {
			all(d.getContentPane(), javax.swing.JTextArea.class).get(0).setText("H5 maintenance at noon");
			click(d, "Send");
		});
		onEdt(() -> menu("Admin tools", "Send message to users"));
		// The message is read back from the application's preferences as a sign that the send
		// finished without error.
		assertEquals("H5 maintenance at noon", frame.getApplication().getPreference("LAST_ADMIN_MESSAGE"), "sent without error");

		List<Object> sessions = new ArrayList<Object>();
		answer(d -> {
			sessions.addAll(listed(d));
			click(d, "OK");
		});
		onEdt(() -> menu("Admin tools", "Show active sessions"));
		assertTrue(sessions.toString().contains("vcoadmin"), sessions.toString());

		// The lock is taken through the factory directly, so the locks dialog has exactly one
		// entry to show.
		ch.dunes.locking.LockingInfo lock = factory.tryLockRemote("h5-resource", "client:h5", "held by the H5 test", null);
		assertNotNull(lock);
		System.setProperty("com.vmware.service.locking-enable", "true");
		List<Object> locks = new ArrayList<Object>();
		// The answer records the listed locks, selects the first, unlocks it and closes the
		// dialog. Afterwards the server must report no locks.
		answer(d -> {
			locks.addAll(listed(d));
			all(d.getContentPane(), ch.dunes.vso.list.GenericListPanel.class).get(0).setSelectedElement(locks.get(0));
			click(d, "Unlock selection");
			click(d, "Close");
		});
		onEdt(() -> menu("Admin tools", "Show active locks"));
		assertEquals(1, locks.size(), "the lock is listed");
		assertEquals("held by the H5 test", ((ch.dunes.locking.LockingInfo) locks.get(0)).getDescription());
		assertEquals(0, factory.getAllLockingInfo().length, "released on the server");
	}

	/** The Tools menu's plug-in information lists the modules the server loaded, with name and version. */
	@Test
	@org.junit.jupiter.api.Order(9)
	void pluginModulesInfo() throws Exception {
		List<String> rows = new ArrayList<String>();
		answer(d -> {
			javax.swing.JTable table = all(d.getContentPane(), javax.swing.JTable.class).get(0);
			// Column 0 holds an Object[] whose second element is the module name, and column 1
			// holds the version.
			for (int r = 0; r < table.getRowCount(); r++)
				rows.add(((Object[]) table.getValueAt(r, 0))[1] + " " + table.getValueAt(r, 1));
			d.dispose();
		});
		onEdt(() -> menu("Tools", "SDK info"));
		// One row for each module the server reports.
		assertEquals(factory.getAllModuleInfo().length, rows.size(), rows.toString());
		assertTrue(rows.stream().anyMatch(r -> r.startsWith("SSH ")), rows.toString());
	}

	/** A web view compared with its copy on another server (a second session of the same one) and synchronized. */
	@Test
	@org.junit.jupiter.api.Order(10)
	void synchronizeWithAnotherServer() throws Exception {
		WebView view = new WebView(factory, null);
		view.setName("H5 synch");
		view.setUrlFolder("h5_synch");
		view = factory.insertWebView(view);
		onEdt(() -> menu("Edit", "Refresh all")); // the user reloads what was stored elsewhere
		ViewerController controller = select("webview", view);
		// The first dialog takes the other server's address, user and password in its first three
		// text fields. Here it points back at the same server.
		answer(d -> {
			List<JTextField> fields = all(d.getContentPane(), JTextField.class);
			fields.get(0).setText("localhost:" + NetworkPort.getJbossServerPort());
			fields.get(1).setText("vcoadmin");
			fields.get(2).setText("vcoadmin");
			click(d, "OK");
		});
		List<String> shown = new ArrayList<String>();
		// The comparison dialog must mention the view before it is synchronized, and the last
		// dialog must report that the synchronization completed.
		answer(d -> {
			shown.add(texts(d.getContentPane()));
			click(d, "Synchronize");
		});
		answer(d -> {
			shown.add(texts(d.getContentPane()));
			click(d, "OK");
		});
		onEdt(() -> perform(controller, "Synchronize"));
		// Exactly the comparison and result dialogs are recorded; the login answer adds nothing to
		// the list.
		assertEquals(2, shown.size(), shown.toString());
		assertTrue(shown.get(0).contains("H5 synch"), shown.get(0));
		assertTrue(shown.get(1).contains("Synchronization completed"), shown.get(1));
	}

	/** The scripting converter lists an old style action call of an action and rewrites it with the action's module. */
	@Test
	@org.junit.jupiter.api.Order(11)
	void scriptingConverterRewritesOldActionCalls() throws Exception {
		ScriptModuleCategory category = new ScriptModuleCategory("_none_");
		category.setName("h5.conv");
		category = factory.insertScriptModuleCategory(category);
		// h5caller calls h5helper in the old Action.name() style, which the converter is expected
		// to list and rewrite.
		for (String[] action : new String[][] { { "h5helper", "return 1;" }, { "h5caller", "return Action.h5helper() + 1;" } }) {
			ScriptModule module = new ScriptModule("_none_");
			module.setName(action[0]);
			module.setScriptModuleCategoryId(category.getId());
			ScriptModuleContent content = new ScriptModuleContent("_none_");
			content.setScript(action[1]);
			factory.insertNewScriptModule(module, content, null);
		}
		ScriptModule caller = factory.getScriptModule("h5.conv", "h5caller");
		List<String> listed = new ArrayList<String>();
		answer(d -> {
			listed.add(texts(d.getContentPane()));
			click(d, "Convert & Save");
		});
		boolean[] save = new boolean[1];
		// Returns whether the user chose to convert and save, which the queued answer does.
		onEdt(() -> save[0] = ScriptingConverterDialog.convertScriptModuleForVMware(frame, caller));
		assertTrue(save[0], "the user chose to convert");
		assertTrue(listed.get(0).contains("h5caller"), listed.get(0));
		// The call now goes through System.getModule with the helper's category name. The check
		// reads the script from the same local object.
		assertEquals("return System.getModule(\"h5.conv\").h5helper() + 1;", caller.getScriptModuleContent().getScript());
	}

	/**
	 * Preferences saved from their dialog, the about box, a view in a new window, the root
	 * refreshed with what another session stored, an action locked and unlocked.
	 */
	@Test
	@org.junit.jupiter.api.Order(12)
	void preferencesAboutNewWindowRefreshLock() throws Exception {
		// This may be null; Boolean.parseBoolean(null) is false, so in that case the expected
		// value after the click is "true".
		String before = frame.getApplication().getPreference("AUTO_EDIT_NEW_CREATED");
		answer(d -> {
			// the first preference of the first group (VSO_app.xml): AUTO_EDIT_NEW_CREATED
			javax.swing.JCheckBox box = all(d.getContentPane(), javax.swing.JCheckBox.class).get(0);
			box.doClick();
			click(d, "Save");
		});
		onEdt(() -> menu("File", "Preferences"));
		assertEquals(String.valueOf(!Boolean.parseBoolean(before)), frame.getApplication().getPreference("AUTO_EDIT_NEW_CREATED"));

		List<String> about = new ArrayList<String>();
		answer(d -> {
			about.add(texts(d.getContentPane()));
			d.dispose();
		});
		onEdt(() -> menu("Help", "About"));
		assertTrue(about.get(0).contains("Version"), about.toString());

		// A second session stores a web view and an action, then disconnects. This window has no
		// notifications, so only a refresh can bring those objects in.
		VSOFactoryClient other = new VSOFactoryClient(true);
		other.setNotificationEnabled(false);
		other.connect("localhost:" + NetworkPort.getJbossServerPort(), new UserToken("vcoadmin", "vcoadmin".toCharArray()));
		WebView view = new WebView(other, null);
		view.setName("H5 refreshed");
		view.setUrlFolder("h5_refreshed");
		other.insertWebView(view);
		ScriptModuleCategory category = new ScriptModuleCategory("_none_");
		category.setName("h5.lock");
		category = other.insertScriptModuleCategory(category);
		ScriptModule module = new ScriptModule("_none_");
		module.setName("h5locked");
		module.setScriptModuleCategoryId(category.getId());
		ScriptModuleContent content = new ScriptModuleContent("_none_");
		content.setScript("return 1;");
		ScriptModule action = other.insertNewScriptModule(module, content, null);
		other.disconnect();
		onEdt(() -> menu("Edit", "Refresh all"));
		// The refreshed root must list the web view stored by the other session.
		assertTrue(root.getAllWebViews().stream().anyMatch(v -> "H5 refreshed".equals(((WebView) v).getName())), "refreshed from the server");

		final ScriptModuleCategory parent = category;
		onEdt(() -> { // the user opens the action's category
			ViewerViewTree tree = (ViewerViewTree) frame.getViewerPane().getViewNamed("action");
			frame.getViewerPane().setSelectedView("action");
			all(tree.getComponent(), javax.swing.JTree.class).get(0).expandPath(new javax.swing.tree.TreePath(tree.getFirstNodeForObject(parent, true).getPath()));
		});
		ViewerController controller = select("action", action);
		// Lock and Unlock are each checked on the server, reading the action back by category and
		// name.
		onEdt(() -> perform(controller, "Lock"));
		assertTrue(factory.getScriptModule("h5.lock", "h5locked").isLocked(), "locked on the server");
		onEdt(() -> perform(controller, "Unlock"));
		assertFalse(factory.getScriptModule("h5.lock", "h5locked").isLocked());

		// The count of windows before is compared with the count after: "New window" must add at
		// least one.
		int windows = Window.getWindows().length;
		onEdt(() -> menu("File", "New window"));
		assertTrue(Window.getWindows().length > windows, "a new window shows the selected action");

	}
}
