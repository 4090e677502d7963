/*
 * Tests a table viewer that takes its rows from an adapter, drops those a display filter rejects
 * and shows the rest in a JTable. A comparison adaptor treats "x#2" as the same element as "x",
 * which lets the selection be matched against shown rows and follow them through reloads and
 * updates. The single test walks through filtering, selecting, reloading, updating, deleting and
 * inserting, and checks that the adapter was asked to validate its actions.
 */
package ch.dunes.gui.viewer.table;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.dunes.gui.viewer.ViewerComparisonAdaptor;
import ch.dunes.gui.viewer.ViewerView;
import ch.dunes.gui.viewer.ViewerViewDisplayFilter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;

import org.junit.jupiter.api.Test;

class ViewerViewTableTest {

	/** Rows are names; a row "x#2" is a newer copy of the row "x". */
	static class Adapter implements ViewerViewTableAdapter {
		/**
		 * Kept mutable so the test can add a row before asking the view to reload.
		 */
		final List<String> rows = new ArrayList<String>(Arrays.asList("alpha", "beta", "hidden", "gamma"));
		/**
		 * Counts calls to validateActions, checked at the end.
		 */
		int validations = 0;

		public ViewerViewTableColumnInfo[] getColumnInfo() {
			// The first column is fixed at 24 pixels, which the test reads back as the maximum
			// width; the second holds the name.
			return new ViewerViewTableColumnInfo[] { new ViewerViewTableColumnInfo("", 24, 24),
					new ViewerViewTableColumnInfo("Name") };
		}

		public List getRowValues() {
			// Hands out a copy, so later edits to rows reach the view only through a reload.
			return new ArrayList<String>(rows);
		}

		public Object getColumnValue(Object value, int columnIndex) {
			// Column 0 shows nothing and column 1 shows the row itself.
			return columnIndex == 1 ? value : null;
		}

		public JPopupMenu getContextualMenu(Object value) {
			return null;
		}

		public JComponent getAccessroyComponent() {
			return null;
		}

		public JComponent[] getViewerMenuItems() {
			return null;
		}

		public JComponent getViewerToolBar() {
			return null;
		}

		public void validateActions() {
			validations++;
		}
	}

	/**
	 * The view's component holds a scroll pane as its first child, whose viewport shows the table.
	 */
	private static JTable table(ViewerViewTable view) {
		JComponent panel = view.getComponent();
		return (JTable) ((JScrollPane) panel.getComponent(0)).getViewport().getView();
	}

	@Test
	void rowsComeFromTheAdapterAndKeepTheSelectedElement() {
		Adapter adapter = new Adapter();
		ViewerViewTable view = new ViewerViewTable("test", null, adapter, null);
		view.setViewerComparisonAdaptor(new ViewerComparisonAdaptor() {
			public int isSameObject(Object a, Object b) {
				// Compares the text before the first '#': "beta#2" and "beta" both give "beta", so
				// 1 is returned; any other pair gives -1.
				return ((String) a).split("#")[0].equals(((String) b).split("#")[0]) ? 1 : -1;
			}
		});
		view.addDisplayFilter(new ViewerViewDisplayFilter() {
			public boolean shouldDisplayObject(ViewerView v, Object object) {
				// Rejects only the row "hidden", so the four adapter rows show as 3.
				return !"hidden".equals(object);
			}
		});
		// Activation loads the rows into the table.
		view.activated();
		JTable table = table(view);
		assertEquals(3, table.getRowCount());
		assertEquals(24, table.getColumnModel().getColumn(0).getMaxWidth());
		assertEquals("gamma", table.getValueAt(2, 1));

		// "beta#2" matches the shown row "beta", so the call succeeds and the selection holds the
		// shown object, not the argument.
		assertTrue(view.setSelectedObject("beta#2", false));
		assertEquals("beta", view.getSelectedObject());
		// "hidden" is not shown, so it cannot be selected.
		assertFalse(view.setSelectedObject("hidden", false));

		view.setSelectedObject("gamma", false);
		adapter.rows.add(0, "new");
		// The reload finds five rows, one hidden, so 4 show, and the selection is matched again to
		// gamma.
		view.invalidateAll();
		assertEquals(4, table.getRowCount());
		assertEquals("gamma", view.getSelectedObject());

		// The update replaces the matching shown row, and the selection moves to the new copy.
		view.didUpdateObject("gamma#2");
		assertEquals("gamma#2", view.getSelectedObject());
		view.deleteSelection();
		assertEquals(3, table.getRowCount());
		view.insertObjectInSelection("delta", true);
		assertEquals("delta", view.getSelectedObject());
		assertTrue(adapter.validations > 0);
	}
}
