/*
 * Reads application descriptions with ApplicationReader and checks the Application it builds:
 * name, title, version, frame properties, menus, toolbar, preference groups and the actions behind
 * commands. Test_app.xml names RecordingApplication as its class; it records what the reader
 * passes to addMenu, setToolBarItems and setFrameProperty and still forwards each call to the base
 * class. Other descriptions are written to a temporary directory and loaded through a
 * URLClassLoader on it, because the reader finds its resource by name through a class loader. Bad
 * descriptions must throw IllegalArgumentException and leave no current application.
 */
package ch.dunes.gui.application.xml;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.dunes.gui.application.AppMenu;
import ch.dunes.gui.application.AppToolBarItem;
import ch.dunes.gui.application.Application;
import ch.dunes.gui.application.PreferenceElement;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.KeyStroke;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ApplicationReaderTest {

	/** The application class named in Test_app.xml: it records what the reader gives it. */
	public static class RecordingApplication extends Application {
		/**
		 * Package-private so the tests read the recorded values directly after parsing.
		 */
		final List<AppMenu> menus = new ArrayList<AppMenu>();
		final List<AppToolBarItem> toolbar = new ArrayList<AppToolBarItem>();
		final Properties frameProperties = new Properties();

		public void addMenu(AppMenu menu) {
			super.addMenu(menu);
			menus.add(menu);
		}

		/**
		 * The recorded list is replaced, not extended, so after a second call it holds only the
		 * latest items.
		 */
		public void setToolBarItems(Vector items) {
			super.setToolBarItems(items);
			toolbar.clear();
			toolbar.addAll(items);
		}

		public void setFrameProperty(String key, String value) {
			super.setFrameProperty(key, value);
			frameProperties.put(key, value);
		}
	}

	/**
	 * Loads the resource through this test's class loader; getCurrentApplication gives the parsed
	 * result afterwards.
	 */
	private static ApplicationReader read(String resource) throws Exception {
		ApplicationReader reader = new ApplicationReader(ApplicationReaderTest.class.getClassLoader(), resource);
		reader.doParsing();
		return reader;
	}

	@Test
	void readsApplicationWithMenusToolbarPreferencesAndActions() throws Exception {
		Application read = read("ch/dunes/gui/application/xml/Test_app.xml").getCurrentApplication();
		// The cast holds only because the description's class attribute names
		// RecordingApplication.
		RecordingApplication app = (RecordingApplication) read;
		app.initialize();

		assertEquals("test-app", app.getApplicationName());
		assertEquals("Test application", app.getApplicationTitle());
		assertEquals("1.2.3", app.getVersionString());
		assertEquals("compact", app.frameProperties.getProperty("layout"));

		assertEquals(2, app.menus.size());
		assertEquals("FILE", app.menus.get(0).getName());
		// The second menu has no name: null rather than empty text.
		assertNull(app.menus.get(1).getName());
		// the menu is built from the actions the application registered for the commands
		JMenu file = (JMenu) app.menus.get(0).createMenu(app, null, app.getLocalizator());
		assertEquals(3, file.getMenuComponentCount());
		JMenuItem exit = (JMenuItem) file.getMenuComponent(2);
		assertEquals("EXIT", exit.getText());
		// The exit item, third in the FILE menu, carries the control-Q accelerator and the same
		// action object registered under cmd.app.exit.
		assertEquals(KeyStroke.getKeyStroke("control Q"), exit.getAccelerator());
		assertEquals(app.getActionNamed("cmd.app.exit"), exit.getAction());

		// Three toolbar entries in description order: the exit command, a separator, and an item
		// whose icon is missing.
		assertEquals(3, app.toolbar.size());
		assertEquals("cmd.app.exit", app.toolbar.get(0).getActionCommand());
		assertTrue(app.toolbar.get(1).isSeparator());
		// a missing icon leaves the item in place, still a button
		assertFalse(app.toolbar.get(2).isSeparator());
		// That item's command still resolves to a registered action.
		assertNotNull(app.getActionNamed(app.toolbar.get(2).getActionCommand()));

		assertEquals(1, app.getPreferenceElements().size());
		assertEquals("GENERAL", ((PreferenceElement) app.getPreferenceElements().get(0)).getTitle());
	}

	@Test
	void applyingPreferencesSkipsASeparatorThatHasAKey(@TempDir Path dir) throws Exception {
		Files.writeString(dir.resolve("keyed-separator.xml"),
				"<application><preferences><group title=\"G\"><preference type=\"SEPARATOR\" key=\"LINE\"/>"
						+ "<preference type=\"STRING\" key=\"NICK\"/></group></preferences></application>");
		// The parent loader is this test's loader, so the application classes still resolve while
		// the temporary directory supplies only the XML.
		ClassLoader loader = new java.net.URLClassLoader(new java.net.URL[] { dir.toUri().toURL() },
				ApplicationReaderTest.class.getClassLoader());
		ApplicationReader reader = new ApplicationReader(loader, "keyed-separator.xml");
		reader.doParsing();
		PreferenceElement group = (PreferenceElement) reader.getCurrentApplication().getPreferenceElements().get(0);
		Map<String, String> applied = new HashMap<String, String>();
		// Records each applied preference in the map instead of storing it.
		Application app = new Application() {
			public void setPreference(String key, String value) {
				applied.put(key, value);
			}
		};
		// The default application is reset to null in finally so it does not leak into other
		// tests.
		Application.setDefaultApplication(app);
		try {
			// the dialog builds the panel, which creates the editors, before Save applies them
			group.getPreferencePanel();
			group.applyPreferences(app);
		} finally {
			Application.setDefaultApplication(null);
		}
		// Map equality allows exactly one entry, so the separator's key LINE must be absent.
		assertEquals(Map.of("NICK", ""), applied);
	}

	@Test
	void refusesMissingOrWrongDescriptions(@TempDir Path dir) throws IOException {
		// A resource the loader cannot find gives FileNotFoundException, not
		// IllegalArgumentException.
		assertThrows(FileNotFoundException.class, () -> read("no/such/App.xml"));

		Files.writeString(dir.resolve("wrong-root.xml"), "<menubar/>");
		Files.writeString(dir.resolve("wrong-class.xml"), "<application class=\"java.lang.String\"/>");
		Files.writeString(dir.resolve("bad-preference.xml"),
				"<application><preferences><group title=\"G\"><preference type=\"NUMBER\" key=\"K\"/></group></preferences></application>");
		ClassLoader loader = new java.net.URLClassLoader(new java.net.URL[] { dir.toUri().toURL() },
				ApplicationReaderTest.class.getClassLoader());
		// Three refusals: a root element other than application, a class that is not an
		// Application, and a preference of type NUMBER. The file name is the failure message, so a
		// failing case is named.
		for (String name : new String[] { "wrong-root.xml", "wrong-class.xml", "bad-preference.xml" }) {
			ApplicationReader reader = new ApplicationReader(loader, name);
			assertThrows(IllegalArgumentException.class, reader::doParsing, name);
			// A failed parse must leave getCurrentApplication null, so nothing half-built is
			// exposed.
			assertNull(reader.getCurrentApplication(), name);
		}
	}
}
