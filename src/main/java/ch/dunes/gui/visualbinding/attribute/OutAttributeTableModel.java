/*
 * A Swing table model that shows a list of Attribute objects in three columns: an empty action
 * column, the name and the type. Callers usually read the list with getParameter, change that
 * copy, and pass it back through setParameter, which replaces the rows and fires a full data
 * change. The inherited listenerList holds both ordinary TableModelListeners and
 * VisualTableModelListeners, keyed by class. The two fire methods walk this one list and notify
 * only the listeners of their kind. fireAttributeAdded reports a new attribute to the visual
 * listeners through addOutAttribute.
 */
package ch.dunes.gui.visualbinding.attribute;

import ch.dunes.gui.visualbinding.editor.OutVisualTable;
import ch.dunes.gui.visualbinding.editor.VisualTableModel;
import ch.dunes.gui.visualbinding.editor.VisualTableModelListener;
import ch.dunes.model.Attribute;
import ch.dunes.model.IParameter;
import ch.dunes.util.Localizator;

import java.util.Collection;
import java.util.Vector;

import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.AbstractTableModel;

public class OutAttributeTableModel extends AbstractTableModel implements
        VisualTableModel {

    /**
     * Row i of the table is element i of this vector; it starts empty and is only cleared and
     * refilled, so it is not null in the shown code.
     */
    private Vector /* Attribute */ parameters = new Vector();

    /**
     * These are resource keys, not header text; their positions fix the column indices used by
     * getValueAt (0 ADD, 1 NAME, 2 TYPE).
     */
    private String[] columns = { "ADD", "NAME", "TYPE" };

    private static Localizator _localizator = new Localizator(
            OutAttributeTableModel.class.getClassLoader(),
            "ch/dunes/gui/visualbinding/editor/VisualBinding");

    private boolean m_isInputBinding = false;

    private boolean typeEditable = true;

    private OutVisualTable inTable;

    /**
     * Returns a copy, so adding to the result changes nothing shown until it is passed back to
     * setParameter.
     */
    public Vector getParameter() {
        return new Vector(this.parameters);
    }

    /**
     * A null collection leaves the table empty; either way every row may have changed, so a full
     * data change is fired.
     */
    public void setParameter(java.util.Collection value) {
        this.parameters.clear();
        if (value != null)
            this.parameters.addAll(value);
        this.fireTableDataChanged();

    }

    /**
     * Both listener kinds share the inherited listenerList, so the fire methods must filter by
     * class to reach the right ones.
     */
    public void addVisualTableModelListener(VisualTableModelListener l) {
        listenerList.add(VisualTableModelListener.class, l);
    }

    /**
     * Remove listener.
     *
     * @param l
     *            Listener to remove.
     */
    public void removeVisualTableModelListener(VisualTableModelListener l) {
        listenerList.remove(VisualTableModelListener.class, l);
    }

    /**
     * Notify the visual table model listeners that an attribute was added.
     *
     * @param a
     *            The added attribute.
     */
    public void fireAttributeAdded(Attribute a) {
        // The array holds (class, listener) pairs, so the loop steps by 2 and starts at length -
        // 2, the class slot of the last pair.
        Object[] listeners = listenerList.getListenerList();
        // Process the listeners last to first, notifying
        // those that are interested in this event
        for (int i = listeners.length - 2; i >= 0; i -= 2) {
            if (listeners[i] == VisualTableModelListener.class) {
                ((VisualTableModelListener) listeners[i + 1]).addOutAttribute(
                        this, a);
            }
        }
    }

    public void fireTableDataChanged() {
        // An event built from the source alone, with no row range, tells views that all rows may
        // have changed, so they rebuild.
        this.fireTableChanged(new TableModelEvent(this));
    }

    public void fireTableChanged(TableModelEvent e) {
        // Guaranteed to return a non-null array
        Object[] listeners = listenerList.getListenerList();
        // Process the listeners last to first, notifying
        // those that are interested in this event
        for (int i = listeners.length - 2; i >= 0; i -= 2) {
            if (listeners[i] == TableModelListener.class) {
                ((TableModelListener) listeners[i + 1]).tableChanged(e);
            }
        }
    }

    public int getRowCount() {
        if (this.parameters == null)
            return 0;
        else

            return this.parameters.size();
    }

    public String[] getColumns() {
        return columns;
    }

    /**
     * A resource value of "&" is shown as a single space. For example, if ADD resolves to "&", the
     * first header reads " ".
     */
    public String getColumnName(int columnIndex) {
        if (_localizator.getResourceString(getColumns()[columnIndex])
                .compareTo("&") == 0)
            return " ";
        else
            return _localizator.getResourceString(getColumns()[columnIndex]);
    }

    public int getColumnCount() {
        return getColumns().length;

    }

    public Object getValueAt(int rowIndex, int columnIndex) {
        if (this.parameters == null)
            return null;

        Attribute param = (Attribute) this.parameters.get(rowIndex);
        // Column 0 and any index other than 1 or 2 show an empty string; only NAME and TYPE come
        // from the attribute.
        if (columnIndex == 1)
            return param.getName();
        else if (columnIndex == 2)
            return param.getType();
        else
            return "";
    }

    @Override
    public Class getColumnClass(int columnIndex) {
        return String.class;
    }

    @Override
    public void setValueAt(Object aValue, int rowIndex, int columnIndex) {

        // Every edit renames the attribute, whatever the column, and the value is cast to String.
        Attribute param = (Attribute) this.parameters.get(rowIndex);
        boolean edited = false;
        param.setName((String) aValue);

    }

    /**
     * The tooltip is the row element's description, read through IParameter, and is the same for
     * every column of the row.
     */
    public String getToolTipValue(int rowIndex, int columnIndex) {

        IParameter param = null;
        synchronized (this.parameters) {
            param = (IParameter) this.parameters.get(rowIndex);
        }
        return param.getDescription();
    }

    public boolean isTypeEditable() {
        return typeEditable;
    }

    public void setTypeEditable(boolean b) {
        typeEditable = b;
    }

    /**
     * Returns the Attribute object itself rather than a column value, so callers get the whole
     * element for a row.
     */
    public Object getVisualValueAt(int rowIndex, int columnIndex) {
        if (this.parameters == null)
            return null;

        return (Attribute) this.parameters.get(rowIndex);
    }

    public OutVisualTable getInTable() {
        return inTable;
    }

    /**
     * The drop button blinks this table when a name is rejected as a duplicate.
     */
    public void setInTable(OutVisualTable table) {
        inTable = table;
    }
}
