package ch.dunes.gui.visualbinding.bindings;

import ch.dunes.gui.visualbinding.editor.InVisualTable;
import ch.dunes.gui.visualbinding.editor.VisualTableModel;
import ch.dunes.gui.visualbinding.editor.VisualTableModelListener;
import ch.dunes.model.workflow.Bindable;
import ch.dunes.model.workflow.BindingElement;
import ch.dunes.util.Localizator;

import java.util.Collection;
import java.util.Vector;

import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.AbstractTableModel;

/**
 * <pre>
 * Table Model, Daten des Paramtereditors
 * </pre>
 */
public class InBindingTableModel extends AbstractTableModel implements
		VisualTableModel {
	/**
	 * Rows in display order, each a Bindable. The accessors lock on this vector's own monitor.
	 */
	private Vector m_bindings = new Vector();

	private static Localizator _localizator = new Localizator(
			InBindingTableModel.class.getClassLoader(),
			"ch/dunes/gui/visualbinding/editor/VisualBinding");

	/**
	 * Keys are localized through _localizator. Index 0 is the add-button column, so the name is at
	 * 1 and the type at 2.
	 */
	private String[] columns = { "ADD", "NAME", "TYPE" };

	private boolean m_isInputBinding = true;

	private int rowBE;

	private boolean tableType = false;

	private InVisualTable table;

	/**
	 * @return the rowBE
	 */
	public int getRowBE() {
		return rowBE;
	}

	/**
	 * @param rowBE
	 *            the rowBE to set
	 */
	public void setRowBE(int rowBE) {
		this.rowBE = rowBE;
	}

	/**
	 * Returns a copy of the vector of bindings. The vector may be used for
	 * reordering ot the parameters. note that this vector should be used in
	 * order to do any reordering. After any change to the vector, set the
	 * vector again, using the <code>setParameter</code> method.
	 * 
	 * @return the vevtor of bindings.
	 */
	public Vector getParameter() {
		// Returns a snapshot. Changes to it have no effect until it is passed back through
		// setParameter.
		synchronized (m_bindings) {
			return new Vector(m_bindings);
		}

	}

	/**
	 * Set the bindings of the task
	 * 
	 * @param prop
	 *            the vector to ne set. a clone of the vector will be copied.
	 */
	public void setParameter(Collection prop) {
		synchronized (m_bindings) {
			// Replaces the whole content. A null collection leaves the table empty.
			m_bindings.clear();
			if (prop != null)
				m_bindings.addAll(prop);
		}
		// Listeners are notified after the lock is released.
		fireTableDataChanged();
	}

	/**
	 * Adds a visual model listener to the list of listeners.
	 * 
	 * @param listener
	 *            the visual table model listener
	 */
	public void addVisualTableModelListener(VisualTableModelListener listener) {
		listenerList.add(VisualTableModelListener.class, listener);

	}

	/**
	 * Removes a visual model listener from the list of listeners.
	 * 
	 * @param listener
	 *            the visual table model listener
	 */
	public void removeVisualTableModelListener(
			VisualTableModelListener listener) {
		listenerList.remove(VisualTableModelListener.class, listener);

	}

	/**
	 * Fires a binding added event.
	 * 
	 * @param binding
	 *            the added binding.
	 */
	public void fireBindingAdded(BindingElement binding) {
		Object[] listeners = listenerList.getListenerList();

		// Process the listeners last to first, notifying
		// those that are interested in this event
		for (int i = listeners.length - 2; i >= 0; i -= 2) {
			// listenerList stores class/listener pairs. The even index holds the class, and the
			// next index holds the listener.
			if (listeners[i] == VisualTableModelListener.class) {
				((VisualTableModelListener) listeners[i + 1]).addInBinding(
						this, binding);
			}
		}
	}

	/**
	 * @see javax.swing.table.AbstractTableModel#fireTableDataChanged()
	 */
	public void fireTableDataChanged() {
		fireTableChanged(new TableModelEvent(this));

	}

	/**
	 * @see javax.swing.table.AbstractTableModel#fireTableChanged(TableModelEvent)
	 */
	public void fireTableChanged(TableModelEvent e) {
		Object[] listeners = listenerList.getListenerList();

		// Process the listeners last to first, notifying
		// those that are interested in this event
		for (int i = listeners.length - 2; i >= 0; i -= 2) {
			// Only TableModelListeners receive table events. VisualTableModelListeners in the same
			// list are skipped.
			if (listeners[i] == TableModelListener.class) {
				((TableModelListener) listeners[i + 1]).tableChanged(e);
			}
		}
	}

	/**
	 * @see javax.swing.table.TableModel#getRowCount()
	 */
	public int getRowCount() {
		synchronized (m_bindings) {
			return m_bindings.size();
		}
	}

	/**
	 * Method getColumns.
	 * 
	 * @return String[]
	 */
	public String[] getColumns() {
		return columns;
	}

	/**
	 * @see javax.swing.table.AbstractTableModel#getColumnName(int)
	 */
	public String getColumnName(int columnIndex) {
		// Header bei in addParameter Button, kein Header
		if (_localizator.getResourceString(getColumns()[columnIndex])
				.compareTo("&") == 0) {
			// A resource string of exactly "&" marks a column whose header is shown blank.
			return " ";
		}
		return _localizator.getResourceString(getColumns()[columnIndex]);
	}

	/**
	 * @see javax.swing.table.TableModel#getColumnCount()
	 */
	public int getColumnCount() {
		return getColumns().length;
	}

	public Object getValueAt(int rowIndex, int columnIndex) {
		Bindable be = null;
		synchronized (m_bindings) {
			// An index past the end throws ArrayIndexOutOfBoundsException from Vector.get.
			be = (Bindable) m_bindings.get(rowIndex);
		}

		if (columnIndex == 1) {
			return be.getBindName();
		} else if (columnIndex == 2) {
			return be.getType();
		}

		// Column 0, the add column, and any other index show an empty string.
		return "";
	}

	public Class getColumnClass(int columnIndex) {
		return String.class;
	}

	public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
		Bindable be = null;
		synchronized (m_bindings) {
			// Out-of-range rows return quietly instead of throwing.
			if (rowIndex >= m_bindings.size()) {
				return;
			}
			be = (Bindable) m_bindings.get(rowIndex);
		}
	}

	/**
	 * @see ch.dunes.gui.visualbinding.editor.VisualTableModel#getToolTipValue(int,
	 *      int)
	 */
	public String getToolTipValue(int rowIndex, int columnIndex) {
		Bindable be = null;
		synchronized (m_bindings) {
			be = (Bindable) m_bindings.get(rowIndex);
		}
		// An out-of-range index throws, as in getValueAt.
		return be.getDescription();
	}

	/**
	 * Method getVisualValueAt.
	 * 
	 * @param rowIndex
	 * @param columnIndex
	 */
	public Object getVisualValueAt(int rowIndex, int columnIndex) {
		if (m_bindings == null)
			return null;
		// Every row must be a BindingElement here. Any other Bindable fails the cast.
		return (BindingElement) m_bindings.get(rowIndex);
	}

	/**
	 * @return the tableType
	 */
	public boolean isTableType() {
		return tableType;
	}

	/**
	 * @param tableType
	 *            the tableType to set
	 */
	public void setTableType(boolean tableType) {
		this.tableType = tableType;
	}

	/**
	 * @return the table
	 */
	public InVisualTable getTable() {
		return table;
	}

	/**
	 * @param table
	 *            the table to set
	 */
	public void setTable(InVisualTable table) {
		this.table = table;
	}
}
