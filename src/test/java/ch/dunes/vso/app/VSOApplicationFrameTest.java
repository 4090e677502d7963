package ch.dunes.vso.app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.dunes.gui.application.Application;
import ch.dunes.gui.application.xml.ApplicationReader;
import ch.dunes.model.ServerDunesObject;
import ch.dunes.model.client.test.TestVSOFactoryClient;
import ch.dunes.util.UserToken;

import java.awt.Window;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import java.awt.GraphicsEnvironment;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;

/**
 * The main window: the client description VSO_app.xml builds the application and, on a
 * server's root, the frame VSOApplicationFrame with its views and every menu command resolved to a
 * registered action. The server here is the client's own in-process standalone proxy
 * (TestVSOFactoryClient). Needs a display (Xvfb in CI).
 */
class VSOApplicationFrameTest {

	@BeforeAll
	static void privateHome() throws Exception {
		System.setProperty("user.home", Files.createTempDirectory("vso-home").toString());
	}

	private static List<String> texts(JMenu menu) {
		List<String> l = new ArrayList<String>();
		for (int i = 0; i < menu.getItemCount(); i++) {
			JMenuItem item = menu.getItem(i);
			if (item != null)
				l.add(item.getText());
		}
		return l;
	}

	@Test
	void mainWindowOpensOnTheServerRootWithItsViewsAndMenus() throws Exception {
		Assumptions.assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display (Xvfb)");
		ApplicationReader reader = new ApplicationReader(VSOApplication.class.getClassLoader(), "ch/dunes/vso/app/resources/VSO_app.xml");
		reader.doParsing();
		Application app = reader.getCurrentApplication();
		assertTrue(app instanceof VSOApplication);
		assertEquals("File", app.getResourceString("FILE_MENU"));

		TestVSOFactoryClient factory = new TestVSOFactoryClient();
		factory.connect("localhost:1", new UserToken("admin", "admin"));
		ServerDunesObject root = factory.getServerObject();
		// started as AppLoader starts it; the -c server is not there, the in-process one is opened
		Application.setDefaultApplication(app);
		app.initialize();
		app.applicationStarted(new String[] { "-c", "admin:admin@localhost:1" });
		((VSOApplication) app).openServer(factory);
		for (int i = 0; i < 100 && app.getFrameForObject(root) == null; i++)
			Thread.sleep(100);

		VSOApplicationFrame frame = (VSOApplicationFrame) app.getFrameForObject(root);
		assertNotNull(frame, "the main window opens on the server's root");
		SwingUtilities.invokeAndWait(() -> {
		});
		assertSame(root, frame.getServerDunesObject());
		JMenuBar bar = frame.getJMenuBar();
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < bar.getMenuCount(); i++)
			titles.add(bar.getMenu(i).getText());
		assertTrue(titles.contains("File") && titles.contains("Edit") && titles.contains("Tools") && titles.contains("Help"), titles.toString());
		// every command of the description resolves to an action of the application or the frame
		assertEquals(List.of("New window", "Close window", "Preferences", "Exit"), texts(bar.getMenu(titles.indexOf("File"))));
		assertEquals(4, texts(bar.getMenu(titles.indexOf("Tools"))).size());
		// the twelve views are registered
		int views = 0;
		for (java.util.Iterator<String> it = frame.getViewerPane().views(); it.hasNext(); it.next())
			views++;
		assertEquals(12, views);
		for (Window w : Window.getWindows())
			w.dispose();
	}
}
