/*
 * Drives a finder dialog that holds only the API search context, running its calls on the Swing
 * event thread and polling from the test thread until the search ends. The first test finds the
 * result list by walking the dialog's components and checks every result. It then selects the
 * first result and checks that the delegate received that same object. The second test closes the
 * dialog during a search, waits for the context's private searching flag to drop, and reads the
 * private start action by reflection.
 */
package ch.dunes.vso.app.finder;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.dunes.model.client.IVSOFactoryClient;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.lang.reflect.Field;

import javax.swing.Action;
import javax.swing.SwingUtilities;

import java.awt.GraphicsEnvironment;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;

/**
 * Finder in its API search, the one the API explorer embeds: a search lists the
 * matching API entries with their type, and navigating hands the chosen entry to the finder's
 * owner. Needs a display (Xvfb in CI).
 */
class FinderDialogTest {

	/**
	 * Depth-first search that returns the first FinderListPanel in child order, descending into
	 * nested containers, or null when the tree holds none.
	 */
	private static FinderListPanel listOf(Container c) {
		for (Component child : c.getComponents()) {
			if (child instanceof FinderListPanel)
				return (FinderListPanel) child;
			if (child instanceof Container) {
				FinderListPanel found = listOf((Container) child);
				if (found != null)
					return found;
			}
		}
		return null;
	}

	@Test
	void apiSearchListsMatchesAndNavigatesToTheChosenOne() throws Exception {
		Assumptions.assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display (Xvfb)");
		// A one-slot array, because the anonymous delegate can capture only effectively final
		// locals but must record the element it is handed.
		Object[] navigated = new Object[1];
		FinderDialog dialog = new FinderDialog((Frame) null, new FinderDelegate() {
			public void navigateSelection(FinderDialog finder, Object element) {
				navigated[0] = element;
			}

			public IVSOFactoryClient getFinderFactory(FinderDialog finder) {
				return null;
			}
		}, new String[] { FCApiSearch.class.getName() });
		FinderListPanel list = listOf(dialog.getMainContentPanel());

		// Setup and start run in one event-thread task, so the search begins with the query
		// already in place.
		SwingUtilities.invokeAndWait(() -> {
			dialog.getSelectedFinderContext().setup("getModule");
			dialog.startSearch();
		});
		// Polls up to 100 times at 100 ms, about ten seconds, until the dialog clears its current
		// context; if it never does, the loop just ends and the assertions see whatever the list
		// holds.
		for (int i = 0; i < 100 && dialog.currentContext != null; i++)
			Thread.sleep(100);
		// An empty task queued behind whatever the search posted to the event thread; once it has
		// run, those earlier list updates have run too.
		SwingUtilities.invokeAndWait(() -> {
		});

		assertTrue(list.getElementSize() > 0, "the API has getModule");
		for (Object found : list.getElements()) {
			assertTrue(found instanceof ApiFound);
			assertTrue(((ApiFound) found).getName().contains("getModule"), ((ApiFound) found).getName());
			assertFalse(FinderListPanel.getObjectType(found).isEmpty());
		}

		Object first = list.getElements().iterator().next();
		SwingUtilities.invokeAndWait(() -> {
			list.setSelectedElement(first);
			dialog.navigateSelection();
		});
		// assertSame checks identity, so this passes only if navigateSelection hands the delegate
		// the very object that was selected.
		assertSame(first, navigated[0]);
		dialog.dispose();
	}

	@Test
	void closedDuringASearchTheFinderCanSearchAgain() throws Exception {
		Assumptions.assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display (Xvfb)");
		FinderDialog dialog = new FinderDialog((Frame) null, null, new String[] { FCApiSearch.class.getName() });
		FinderContext context = dialog.getSelectedFinderContext();
		SwingUtilities.invokeAndWait(() -> {
			context.setup("getModule");
			dialog.startSearch();
			// closeWindow runs in the same task right after startSearch, so the window closes
			// while the search is still going.
			dialog.closeWindow();
		});
		Field searching = FinderContext.class.getDeclaredField("searching");
		searching.setAccessible(true);
		// The private flag is read by reflection; polling stops when it turns false or after about
		// ten seconds.
		for (int i = 0; i < 100 && searching.getBoolean(context); i++)
			Thread.sleep(100);
		SwingUtilities.invokeAndWait(() -> {
		});

		Field start = FinderDialog.class.getDeclaredField("actionStartSearch");
		start.setAccessible(true);
		// The private start action is read by reflection, because its enabled state is what the
		// search button shows.
		assertTrue(((Action) start.get(dialog)).isEnabled(), "the search button is enabled again");
		dialog.dispose();
	}
}
