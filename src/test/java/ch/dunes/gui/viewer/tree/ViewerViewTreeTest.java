/*
 * Tests a tree viewer that loads its nodes lazily from an adapter, one folder at a time, and
 * matches objects by id through a comparison adaptor. The adapter records every folder it is asked
 * for, so the tests can check what was loaded and when. For ids under b the adapter also gives a
 * data path, which lets the view reach objects whose folder is not loaded yet. The tests cover
 * selection with and without notifying listeners, replacing and deleting nodes, display filters,
 * reloading a folder or the whole tree while keeping the selection, and reopening folders nested
 * several levels deep after a reload.
 */
package ch.dunes.gui.viewer.tree;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.dunes.gui.viewer.ViewerComparisonAdaptor;
import ch.dunes.gui.viewer.ViewerView;
import ch.dunes.gui.viewer.ViewerViewDisplayFilter;
import ch.dunes.gui.viewer.ViewerViewSelectionListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JPopupMenu;

import org.junit.jupiter.api.Test;

class ViewerViewTreeTest {

	/** An element known by its id; copies fetched later have other names but the same id. */
	static class Item {
		/**
		 * Identity used by the comparison adaptor; the name is what the tree shows.
		 */
		final String id;
		final String name;

		Item(String id, String name) {
			this.id = id;
			this.name = name;
		}
	}

	/** Folders "a" (children a1, a2) and "b" (child b1); records which children were asked for. */
	static class Adapter implements ViewerViewTreeAdapter {
		/**
		 * Maps a folder id to its children; the key "" holds the root's children, and an id with
		 * an entry counts as a folder.
		 */
		final Map<String, List<Item>> children = new TreeMap<String, List<Item>>();
		/**
		 * One entry per getChildren call, naming the folder that was loaded.
		 */
		final List<String> asked = new ArrayList<String>();

		Adapter() {
			children.put("", new ArrayList<Item>(Arrays.asList(new Item("a", "A"), new Item("b", "B"))));
			children.put("a", new ArrayList<Item>(Arrays.asList(new Item("a1", "A1"), new Item("a2", "A2"))));
			children.put("b", new ArrayList<Item>(Arrays.asList(new Item("b1", "B1"))));
		}

		public List getChildren(Object source) {
			// A null source stands for the root and maps to "".
			String id = source == null ? "" : ((Item) source).id;
			asked.add(id);
			return children.get(id);
		}

		public String getTitle(Object source) {
			return ((Item) source).name;
		}

		public Icon getIcon(Object source) {
			return null;
		}

		public boolean isLeaf(Object source) {
			// Items without a registered child list are leaves.
			return !children.containsKey(((Item) source).id);
		}

		public JPopupMenu getContextualMenu(Object source) {
			return null;
		}

		public ViewerViewTreePath dataPathForObject(Object object) {
			Item item = (Item) object;
			// Only ids that start with "b" and are longer than one character get a path, made of a
			// placeholder b and the item; b1 gives [b, b1], while a2 gives null.
			return item.id.startsWith("b") && item.id.length() > 1
					? new ViewerViewTreePath(new Object[] { new Item("b", "?"), item }) : null;
		}

		public JComponent[] getViewerMenuItems() {
			return null;
		}

		public JComponent getViewerToolBar() {
			return null;
		}
	}

	private static ViewerViewTree tree(Adapter adapter) {
		ViewerViewTree view = new ViewerViewTree("test", adapter);
		view.setViewerComparisonAdaptor(new ViewerComparisonAdaptor() {
			public int isSameObject(Object a, Object b) {
				// Equal ids count as the same element whatever the names, so copies named "copy"
				// or "?" match the shown items.
				return ((Item) a).id.equals(((Item) b).id) ? 1 : -1;
			}
		});
		return view;
	}

	@Test
	void treeLoadsChildrenWhenNeededAndFindsObjectsByTheirPath() {
		Adapter adapter = new Adapter();
		ViewerViewTree view = tree(adapter);
		final List<Object> selected = new ArrayList<Object>();
		view.addViewerViewSelectionListener(new ViewerViewSelectionListener() {
			public void viewerViewDidSelectObject(ViewerView v, Object oldElement, Object newElement) {
				selected.add(newElement);
			}

			public void viewerViewDidDoubleClickObject(ViewerView v, Object element) {
			}
		});
		view.activated();
		// Activation loads only the root's children.
		assertEquals(List.of(""), adapter.asked);

		// not loaded yet and no data path: not found, nothing loaded
		assertFalse(view.setSelectedObject(new Item("a2", "copy"), true));
		assertEquals(List.of(""), adapter.asked);

		// the data path leads through b, which is loaded on the way
		assertTrue(view.setSelectedObject(new Item("b1", "copy"), true));
		// The selection holds the node that is shown, named B1, not the copy that was passed in.
		assertEquals("B1", ((Item) view.getSelectedObject()).name);
		assertEquals(List.of("", "b"), adapter.asked);
		// Selecting with notification true reached the listener once.
		assertEquals(1, selected.size());

		// without notification the listeners are not told
		assertTrue(view.setSelectedObject(new Item("b", "copy"), false));
		assertEquals(1, selected.size());

		// a newer copy of an element replaces the shown one
		Item renamed = new Item("b1", "B1 renamed");
		view.replaceDataObject(renamed);
		// The node found for b1 now carries the replacing object.
		assertSame(renamed, view.getFirstNodeForObject(new Item("b1", "?"), false).getUserObject());

		view.didDeleteObject(new Item("b1", "?"));
		// Deletion is matched by id, so a copy removes the shown b1.
		assertNull(view.getFirstNodeForObject(new Item("b1", "?"), false));
	}

	@Test
	void filtersHideObjectsAndReloadsKeepTheSelection() {
		Adapter adapter = new Adapter();
		ViewerViewTree view = tree(adapter);
		view.addDisplayFilter(new ViewerViewDisplayFilter() {
			public boolean shouldDisplayObject(ViewerView v, Object object) {
				// Hides a2 wherever it appears.
				return !((Item) object).id.equals("a2");
			}
		});
		view.activated();
		// a1 is found even though activation loaded only the root's children, while a2 stays out
		// of the tree because of the filter.
		assertTrue(view.getFirstNodeForObject(new Item("a1", "?"), true) != null);
		assertNull(view.getFirstNodeForObject(new Item("a2", "?"), true));

		assertTrue(view.setSelectedObject(new Item("a1", "?"), false));
		// a0 goes first in a's list, and telling the view that a changed makes it load a's
		// children again.
		adapter.children.get("a").add(0, new Item("a0", "A0"));
		view.didModifyObject(new Item("a", "?"));
		assertTrue(view.getFirstNodeForObject(new Item("a0", "?"), false) != null);
		// The reload of a keeps a1 selected although its position changed.
		assertEquals("a1", ((Item) view.getSelectedObject()).id);

		view.invalidateAll();
		// A full reload also finds a1 again and keeps it selected.
		assertEquals("a1", ((Item) view.getSelectedObject()).id);
	}

	@Test
	void reloadReopensFoldersExpandedSeveralLevelsDeep() {
		Adapter adapter = new Adapter();
		// Adds a1 to a11 to a111 and b1 to b11 to b111, making two chains three levels below the
		// root folders a and b.
		for (String id : new String[] { "a1", "a11", "b1", "b11" })
			adapter.children.put(id, new ArrayList<Item>(List.of(new Item(id + "1", id.toUpperCase() + "1"))));
		ViewerViewTree view = tree(adapter);
		view.activated();
		for (String id : new String[] { "b111", "a111" }) {
			// Finding the deepest item with true opens the folders along its chain, so it can then
			// be selected; the last one selected is a111.
			view.getFirstNodeForObject(new Item(id, "?"), true);
			assertTrue(view.setSelectedObject(new Item(id, "?"), false));
		}

		// folders are reopened parents first, so the deepest ones are found and opened again
		view.invalidateAll();
		assertEquals("a111", ((Item) view.getSelectedObject()).id);
		assertTrue(view.getFirstNodeForObject(new Item("b111", "?"), false) != null);
	}
}
