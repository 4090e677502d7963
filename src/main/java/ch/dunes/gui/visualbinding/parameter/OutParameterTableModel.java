/*
 * Swing table model listing output ScriptModuleParameter rows in three columns: an add marker, the
 * name and the type. Callers read the rows through getParameter, which returns a copy, change that
 * copy, and hand it back to setParameter, which replaces the list and repaints the table. The
 * inherited listener list holds two kinds of listener side by side: table listeners reached
 * through fireTableChanged, and VisualTableModelListener entries reached through
 * fireParameterAdded.
 */
package ch.dunes.gui.visualbinding.parameter;

import ch.dunes.gui.visualbinding.editor.OutVisualTable;
import ch.dunes.gui.visualbinding.editor.VisualTableModel;
import ch.dunes.gui.visualbinding.editor.VisualTableModelListener;
import ch.dunes.model.IParameter;
import ch.dunes.model.dunes.ScriptModuleParameter;
import ch.dunes.util.Localizator;

import java.util.Collection;
import java.util.Vector;

import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.AbstractTableModel;

/** 
 * Table view of Parameters
 * 
 */
public class OutParameterTableModel extends AbstractTableModel implements VisualTableModel {
	/**
	 * Holds ScriptModuleParameter elements, as the casts below assume; it starts non-null and
	 * setParameter only clears and refills it.
	 */
	private Vector parameters = new Vector();
	private String[] columns = 
		new String[]{"ADD", "NAME", "TYPE"};
	private static Localizator _localizator = 
		new Localizator(InParameterTableModel.class.getClassLoader(), 
			"ch/dunes/gui/visualbinding/editor/VisualBinding");
	private boolean m_isInputBinding = false;
	private boolean typeEditable = true;
	private OutVisualTable table;
	
	public OutParameterTableModel() {
		super();
	}
	
	/**
	 * Returns a shallow copy, so adding or removing rows in it changes nothing until it is passed
	 * back to setParameter.
	 */
	public Vector getParameter(){
		return new Vector(parameters);
	}
	
	/**
	 * A null collection leaves the table empty; it still fires a full data change.
	 */
	public void setParameter(Collection value) {
		parameters.clear();
		if (value != null) parameters.addAll(value);
		fireTableDataChanged();
	}
	
	public void addVisualTableModelListener(VisualTableModelListener l) {
		listenerList.add(VisualTableModelListener.class, l);
	}
	
	public void removeVisualTableModelListener(VisualTableModelListener l) {
		listenerList .remove(VisualTableModelListener.class, l);
	}
	
	/**
	 * The listener list stores class and listener in alternating slots, so it is walked from the
	 * end in steps of two and the most recently added listener is told first.
	 */
	public void fireParameterAdded(ScriptModuleParameter a) {
		Object[] listeners = listenerList.getListenerList();

		for (int i = listeners.length - 2; i >= 0; i -= 2) {
			if (listeners[i] == VisualTableModelListener.class) {
				((VisualTableModelListener) listeners[i + 1]).addOutParameter(this, a);
			}
		}       
	}
	
	public void fireTableDataChanged()
	{
		fireTableChanged(new TableModelEvent(this));
	}
	
	/**
	 * Overridden so that only TableModelListener pairs receive the event, skipping the
	 * VisualTableModelListener pairs kept in the same list.
	 */
	public void fireTableChanged(TableModelEvent e)
	{
		Object[] listeners = listenerList.getListenerList();

		for (int i = listeners.length - 2; i >= 0; i -= 2) {
			if (listeners[i] == TableModelListener.class) {
				((TableModelListener) listeners[i + 1]).tableChanged(e);
			}
		}       
	}
	
	public int getRowCount() {
		if (parameters == null) return 0;
		return parameters.size();
	}

	public String[] getColumns()
	{
		return columns;
	}

	public String getColumnName(int columnIndex) 
	{
		// A header whose resource text is exactly "&" is shown as a single space.
		if (_localizator.getResourceString(getColumns()[columnIndex]).compareTo("&") == 0)
			return " "; 
		return _localizator.getResourceString(getColumns()[columnIndex]);
	}

	public int getColumnCount() 
	{
		return getColumns().length;
	}
	
	/**
	 * Column 0 always yields an empty string; a row index outside the list makes Vector.get throw.
	 */
	public Object getValueAt(int rowIndex, int columnIndex) 
	{
		if (parameters == null) return null;
		ScriptModuleParameter param = (ScriptModuleParameter)parameters.get(rowIndex);
		if (columnIndex == 1)
			return param.getName();
		if (columnIndex == 2)
			return param.getType();
		return "";
	}
	
	public Class getColumnClass(int columnIndex)
	{
		return String.class;
	}
	
	/**
	 * Whatever the column, the value is stored as the parameter name, so aValue must be a String
	 * or the cast fails.
	 */
	public void setValueAt(Object aValue, int rowIndex, int columnIndex)
	{
		ScriptModuleParameter param = (ScriptModuleParameter)parameters.get(rowIndex);
		boolean edited = false;
		param.setName((String)aValue);
	}
	public String getToolTipValue(int rowIndex, int columnIndex) 
	{
		IParameter param = null;
		synchronized(parameters){
			param = (IParameter)parameters.get(rowIndex);
		}
		return (param.getDescription());
	}

	public boolean isTypeEditable() {
		return typeEditable;
	}

	public void setTypeEditable(boolean b) {
		typeEditable = b;
	}
	
	/**
	 * Returns the whole parameter object for the row, not a single column value.
	 */
	public Object getVisualValueAt(int rowIndex,int columnIndex){
			if (parameters == null) return null;
			return (ScriptModuleParameter)parameters.get(rowIndex);
	}

	public OutVisualTable getTable() {
		return table;
	}

	public void setTable(OutVisualTable table) {
		this.table = table;
	}


}
