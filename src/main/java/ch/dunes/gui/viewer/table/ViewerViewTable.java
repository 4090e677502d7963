/*
 * Keeps a filtered copy of the adapter's rows and shows it in a single-selection JTable that
 * getTable builds lazily and getComponent wraps. LocalModel reads those rows and asks the adapter
 * for columns and cell values on each call. Rows are found through indexOf and isSame, so updates,
 * deletions and selection match by element, not identity. Reloads ask the adapter again, while
 * updates, deletions and insertions edit rows in place and fire row events. notifySelection, saved
 * and restored around programmatic changes, decides whether listeners hear of them.
 */
package ch.dunes.gui.viewer.table;

import ch.dunes.gui.graphics.VCOFonts;
import ch.dunes.gui.viewer.ViewerComparisonAdaptor;
import ch.dunes.gui.viewer.ViewerView;
import ch.dunes.util.Localizator;

import java.awt.BorderLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableColumn;

/**
 * Viewer view that shows a flat list of objects as table rows. The ViewerViewTableAdapter gives the
 * columns, the rows (getRowValues, asked again on each invalidation), each cell's value, the
 * contextual menu and an optional accessory component shown above the table. Rows the display
 * filters reject are hidden. Two objects are the same row when the comparison adaptor says so (1),
 * or, when it cannot tell (0) or is not set, when they are equal.
 */
public class ViewerViewTable extends ViewerView
{
	private ViewerViewTableAdapter adapter;
	private Object rootObject;
	private ViewerComparisonAdaptor comparisonAdaptor;

	/**
	 * Rows in display order after filtering; LocalModel indexes into this list, so it may change
	 * only together with a matching table event.
	 */
	private List<Object> rows = new ArrayList<Object>();
	private boolean loaded = false;
	private LocalModel model = new LocalModel();
	private JTable table;
	private JPanel component;
	/**
	 * Object selected at the last selection event, passed to listeners as the old value.
	 */
	private Object lastSelected;
	/**
	 * When false, selection changes still update lastSelected and the actions but send no
	 * selection event.
	 */
	private boolean notifySelection = true;

	public ViewerViewTable(String name, Localizator localizator, ViewerViewTableAdapter adapter, Object root)
	{
		super(name, localizator);
		this.adapter = adapter;
		this.rootObject = root;
	}

	public ViewerViewTableAdapter getAdapter()
	{
		return adapter;
	}

	public Object getRootObject()
	{
		return rootObject;
	}

	public void setViewerComparisonAdaptor(ViewerComparisonAdaptor adaptor)
	{
		this.comparisonAdaptor = adaptor;
	}

	public ViewerComparisonAdaptor getViewerComparisonAdaptor()
	{
		return comparisonAdaptor;
	}

	protected boolean isSame(Object a, Object b)
	{
		if (a == b)
			return true;
		if (a == null || b == null)
			return false;
		if (comparisonAdaptor != null)
		{
			int r = comparisonAdaptor.isSameObject(a, b);
			// A definite answer from the adaptor wins over equals; for example -1 makes two equal
			// objects separate rows.
			if (r != 0)
				return r == 1;
		}
		return a.equals(b);
	}

	private int indexOf(Object obj)
	{
		// Linear scan returning the first match; a later duplicate of a matching row is never
		// found.
		for (int i = 0; i < rows.size(); i++)
		{
			if (isSame(rows.get(i), obj))
				return i;
		}
		return -1;
	}

	/** Asks the adapter for the rows again, keeping the selected row when it is still there. */
	private void reload()
	{
		// Captured before clearing, because once rows change getSelectedObject would read the new
		// list at the old row index.
		Object selected = getSelectedObject();
		rows.clear();
		List values = adapter.getRowValues();
		if (values != null)
		{
			for (Object o : values)
			{
				if (shouldDisplayObject(o))
					rows.add(o);
			}
		}
		loaded = true;
		boolean old = notifySelection;
		// The data change clears the table's selection and restoring it selects again; both are
		// kept from listeners, while lastSelected still follows them.
		notifySelection = false;
		try
		{
			model.fireTableDataChanged();
			if (table != null && selected != null)
			{
				int index = indexOf(selected);
				if (index >= 0)
					table.getSelectionModel().setSelectionInterval(index, index);
			}
		}
		finally
		{
			notifySelection = old;
		}
		adapter.validateActions();
	}

	private JTable getTable()
	{
		if (table == null)
		{
			// Rows are loaded before the JTable exists, so its first layout already has them.
			if (!loaded)
				reload();
			table = new JTable(model);
			table.setFont(VCOFonts.LEFTTABLECELL);
			table.setShowGrid(false);
			table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
			table.setDefaultRenderer(Object.class, new ViewerViewTabelCell());
			ViewerViewTableColumnInfo[] infos = adapter.getColumnInfo();
			for (int i = 0; infos != null && i < infos.length; i++)
			{
				TableColumn column = table.getColumnModel().getColumn(i);
				if (infos[i].getPreferredWidth() != null)
					column.setPreferredWidth(infos[i].getPreferredWidth().intValue());
				if (infos[i].getMaxWidth() != null)
				{
					column.setMaxWidth(infos[i].getMaxWidth().intValue());
					// Lowers the minimum when the maximum is below it, so the two never conflict:
					// a default minimum of 15 with a maximum of 10 gives 10.
					column.setMinWidth(Math.min(column.getMinWidth(), infos[i].getMaxWidth().intValue()));
				}
			}
			table.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
				public void valueChanged(ListSelectionEvent e)
				{
					// Skips intermediate events while the user is still dragging a selection.
					if (e.getValueIsAdjusting())
						return;
					Object newOne = getSelectedObject();
					Object oldOne = lastSelected;
					lastSelected = newOne;
					adapter.validateActions();
					if (notifySelection)
						fireSelectionChanged(oldOne, newOne);
				}
			});
			MouseAdapter mouse = new MouseAdapter() {
				public void mousePressed(MouseEvent e)
				{
					popup(e);
				}

				public void mouseReleased(MouseEvent e)
				{
					popup(e);
				}

				public void mouseClicked(MouseEvent e)
				{
					if (e.getClickCount() == 2 && !e.isPopupTrigger() && getSelectedObject() != null)
						fireDoubleClick(getSelectedObject());
				}

				private void popup(MouseEvent e)
				{
					if (!e.isPopupTrigger())
						return;
					// The row under the pointer is selected before the menu is built; a click
					// outside any row clears the selection and the adapter gets null.
					int row = table.rowAtPoint(e.getPoint());
					if (row >= 0)
						table.getSelectionModel().setSelectionInterval(row, row);
					else
						table.clearSelection();
					JPopupMenu menu = adapter.getContextualMenu(row >= 0 ? rows.get(row) : null);
					if (menu != null)
						menu.show(e.getComponent(), e.getX(), e.getY());
				}
			};
			table.addMouseListener(mouse);
			// Builds the surrounding panel too; when this runs from getComponent, that call
			// returns at once because component is already assigned.
			getComponent();
		}
		return table;
	}

	public JComponent getComponent()
	{
		if (component == null)
		{
			component = new JPanel(new BorderLayout());
			component.setOpaque(false);
			// getTable must run before table is read on the next line.
			JScrollPane scroll = new JScrollPane(getTable());
			scroll.setBorder(null);
			scroll.getViewport().setBackground(table.getBackground());
			component.add(scroll, BorderLayout.CENTER);
			JComponent accessory = adapter.getAccessroyComponent();
			if (accessory != null)
				component.add(accessory, BorderLayout.NORTH);
		}
		return component;
	}

	public Object getSelectedObject()
	{
		if (table == null)
			return null;
		int row = table.getSelectedRow();
		// Guards against a selection index left from before rows shrank.
		return row >= 0 && row < rows.size() ? rows.get(row) : null;
	}

	public boolean setSelectedObject(Object obj, boolean notify)
	{
		getTable();
		// Builds the table first so the selection model exists; an object not among the rows
		// clears the selection and returns false.
		int index = indexOf(obj);
		boolean old = notifySelection;
		notifySelection = notify;
		try
		{
			if (index < 0)
			{
				table.clearSelection();
				return false;
			}
			table.getSelectionModel().setSelectionInterval(index, index);
			table.scrollRectToVisible(table.getCellRect(index, 0, true));
			return true;
		}
		finally
		{
			notifySelection = old;
		}
	}

	public void activated()
	{
		getTable();
		adapter.validateActions();
	}

	public Collection<Action> getActions()
	{
		return new ArrayList<Action>();
	}

	public void didModifyObject(Object obj)
	{
		reload();
	}

	public void didUpdateObject(Object obj)
	{
		int index = indexOf(obj);
		if (index >= 0)
		{
			// The row keeps the new object, so later cells show the fresh copy that isSame
			// matched.
			if (obj != null)
				rows.set(index, obj);
			model.fireTableRowsUpdated(index, index);
		}
	}

	public void didDeleteObject(Object obj)
	{
		int index = indexOf(obj);
		if (index >= 0)
		{
			rows.remove(index);
			model.fireTableRowsDeleted(index, index);
		}
	}

	public void insertObjectInSelection(Object obj, boolean selectIt)
	{
		if (obj == null || !shouldDisplayObject(obj))
			return;
		// New rows are appended at the end and keep that place until the next reload; an object
		// already shown is only selected.
		if (indexOf(obj) < 0)
		{
			rows.add(obj);
			model.fireTableRowsInserted(rows.size() - 1, rows.size() - 1);
		}
		if (selectIt)
			setSelectedObject(obj, true);
	}

	public void refreshSelection()
	{
		Object selected = getSelectedObject();
		if (selected != null)
			didUpdateObject(selected);
	}

	public void deleteSelection()
	{
		Object selected = getSelectedObject();
		if (selected != null)
			didDeleteObject(selected);
	}

	public void invalidateAll()
	{
		reload();
	}

	public void invalidateSelection()
	{
		refreshSelection();
	}

	public JComponent[] getViewMenuItems()
	{
		return adapter.getViewerMenuItems();
	}

	public JComponent getViewToolBar()
	{
		return adapter.getViewerToolBar();
	}

	private class LocalModel extends AbstractTableModel
	{
		private static final long serialVersionUID = 1L;

		public int getRowCount()
		{
			return rows.size();
		}

		public int getColumnCount()
		{
			ViewerViewTableColumnInfo[] infos = adapter.getColumnInfo();
			return infos == null ? 0 : infos.length;
		}

		public String getColumnName(int column)
		{
			return adapter.getColumnInfo()[column].getTitle();
		}

		public Object getValueAt(int row, int column)
		{
			// Cell values are asked of the adapter on each call, not cached.
			return adapter.getColumnValue(rows.get(row), column);
		}
	}
}
