package ch.dunes.gui.visualbinding.attribute;

import ch.dunes.gui.visualbinding.editor.InVisualTable;
import ch.dunes.gui.visualbinding.editor.VisualTableModel;
import ch.dunes.gui.visualbinding.editor.VisualTableModelListener;
import ch.dunes.model.Attribute;
import ch.dunes.util.Localizator;

import java.util.Collection;
import java.util.Vector;

import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.AbstractTableModel;

/**
 * Table model listing input attributes under name, type and add columns. It also notifies
 * VisualTableModel listeners through the same listener list.
 */
public class InAttributeTableModel extends AbstractTableModel implements VisualTableModel {

    private Vector attributes = new Vector();

    /**
     * Returns a copy, so changes to the returned vector do not alter the rows.
     */
    public Vector getParameter() {
        return new Vector(this.attributes);
    }
    /**
     * Replaces all rows, and null leaves the table empty. Table listeners are notified either way.
     */
    public void setParameter(Collection value) {
        this.attributes.clear();
        if (value != null) {
            this.attributes.addAll(value);
        }
        fireTableDataChanged();
    }
    /**
     * Registers a VisualTableModel listener.
     * @param l the listener to add
     */
    public void addVisualTableModelListener(VisualTableModelListener l) {
        listenerList.add(VisualTableModelListener.class, l);
    }
    /**
     * Unregisters a VisualTableModel listener.
     * @param l the listener to remove
     */
    public void removeVisualTableModelListener(VisualTableModelListener l) {
        listenerList.remove(VisualTableModelListener.class, l);
    }
    /**
     * Notifies the VisualTableModel listeners that an attribute was added.
     * @param a the new attribute
     */
    public void fireAttributeAdded(Attribute a) {
        Object[] listeners = listenerList.getListenerList();
        // Process the listeners last to first, notifying
        // those that are interested in this event
        for(int i = listeners.length - 2; i>=0; i-=2) {
            // The listener list stores class and listener in pairs, hence the step of 2 from the
            // last pair. Only entries registered under VisualTableModelListener are told about the
            // new attribute.
            if (listeners[i] == VisualTableModelListener.class) {
                ((VisualTableModelListener)listeners[i+1]).addInAttribute(this,a);
            }
        }
    }
    /**
     * The method is invoked inorder to notify the end of the update.
     */
    public void fireTableDataChanged() {
        // An event without a row range tells listeners that all row data has changed.
        fireTableChanged(new TableModelEvent(this));
    }
    /**
     * Forwards the event to the registered TableModelListeners
     * @param e the TableModelEvent
     */
    public void fireTableChanged(TableModelEvent e) {
        // Guaranteed to return a non-null array
        Object[] listeners = listenerList.getListenerList();
        // Process the listeners last to first, notifying
        // those that are interested in this event
        for(int i = listeners.length-2; i>=0; i-=2) {
            // Same pair walk as above, restricted to TableModelListener entries.
            if (listeners[i] == TableModelListener.class) {
                ((TableModelListener)listeners[i+1]).tableChanged(e);
            }
        }
    }
    // REQUESTS
    /**
     * To return the number of rows
     * @return int
     */
    public int getRowCount() {
        if (this.attributes == null) {
            return 0;
        }
        return this.attributes.size();
    }
    /**
     * Resolves the column keys below into localized titles.
     */
    private        static Localizator _localizator = new Localizator(InAttributeTableModel.class.getClassLoader(),"ch/dunes/gui/visualbinding/editor/VisualBinding");

    // Locale Keys
    private        String[] columnsIn = new String[] {
        "NAME",
        "TYPE",
        "ADD"
    };
    public String[] getColumns() {
        return columnsIn;
    }
    /**
     * The method is overload the get collums value on every name description
     * @param columnIndex
     * @return value
     */
    public String getColumnName(int columnIndex) {
        // A column whose localized title is exactly "&" gets a blank header.
        if(_localizator.getResourceString(this.getColumns()[columnIndex]).compareTo("&")== 0)
            return " ";
        return _localizator.getResourceString(this.getColumns()[columnIndex]);
    }
    /**
     * The method is over loaded the get number of collums in the list
     * @return the number of column
     */
    public int getColumnCount() {
        return this.getColumns().length;
    }
    /**
     * To return the attribute name or type by rowIndex, columnIndex
     * @return Object
     */
    public Object getValueAt(int rowIndex, int columnIndex) {
        if (this.attributes == null)
            return null;
        // A row index outside the vector throws from Vector.get.
        Attribute param = (Attribute)this.attributes.get(rowIndex);
        if  (columnIndex == 0) {
            return param.getName();
        } else if  (columnIndex == 1) {
            return param.getType();
        } else {
            // The add column, and any higher index, shows an empty string.
            return "";
        }
    }
    /**
     * the method is used to return the class of the column
     * @param columnIndex the column index
     * @return the class of the column
     */
    public Class getColumnClass(int columnIndex) {
        // Every column reports String, the add column included.
        return String.class;
    }
    /**
     * To set the att value at rowIndex
     * @param aValue
     * @param rowIndex
     * @param columnIndex
     */
    public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
        // Edits in any column rename the attribute. Rows past the end are ignored, and a value
        // that is not a String fails the cast.
        if (this.attributes != null && rowIndex < this.attributes.size()) {
            Attribute att = (Attribute)this.attributes.get(rowIndex);
            att.setName((String) aValue);
            return;
        }
    }
    /**
     * To return the description value at rowIndex, columnInex
     * @param columnIndex
     * @param rowIndex
     * @return String
     */
    public String getToolTipValue(int rowIndex, int columnIndex) {
        Attribute att = null;
        // Holds the vector's own lock only for the read.
        synchronized (this.attributes) {
            att =  (Attribute) this.attributes.get(rowIndex);
        }
        // The column index is ignored, so every cell in a row shows the same description.
        return  att.getDescription();
    }
    /**
     * To return the object att
     * @param columnIndex
     * @param rowIndex
     * @return Object
     */
    public Object getVisualValueAt(int rowIndex, int columnIndex) {
        if (this.attributes == null)
            return null;
        // Returns the Attribute itself whatever the column.
        return (Attribute)this.attributes.get(rowIndex);
    }
    private InVisualTable inTable;

    public InVisualTable getInTable() {
        return inTable;
    }
    public void setInTable(InVisualTable inTable) {
        this.inTable = inTable;
    }
}
