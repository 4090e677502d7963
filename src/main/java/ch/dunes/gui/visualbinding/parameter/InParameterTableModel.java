/*
 * Holds an ordered list of script-module parameters as rows of a three-column table: name, type
 * and an empty third column. setParameter replaces the whole list and notifies table listeners,
 * while getParameter hands out a copy. The inherited listenerList stores both Swing
 * TableModelListeners and VisualTableModelListeners, told apart by their registered class. As a
 * result, fireTableChanged and fireParameterAdded each reach only their own kind.
 */
package ch.dunes.gui.visualbinding.parameter;

import ch.dunes.gui.visualbinding.editor.InVisualTable;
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
 * TableModell für alle EingangParamater
 * 
 */
public class InParameterTableModel extends AbstractTableModel implements VisualTableModel {
	
	/**
	 * Elements are cast to ScriptModuleParameter in most accessors and to IParameter in
	 * getToolTipValue, so each must be both.
	 */
	private Vector parameters 					= new Vector();
    /**
     * Resource keys, not display text; getColumnName looks them up through the localizator.
     */
    private String[] columns 					= { "NAME", "TYPE", "ADD" };
    private static Localizator _localizator 	= new Localizator( InParameterTableModel.class.getClassLoader(),
			"ch/dunes/gui/visualbinding/editor/VisualBinding" );
	private boolean m_isInputBinding 			= true;
	private boolean typeEditable				= true;
    private InVisualTable table;
    
	
    
    public InParameterTableModel(){}

    public Vector getParameter() {
        // A copy, so callers can change the returned Vector without altering the rows.
        return new Vector(parameters);
    }

    public void setParameter(Collection value) {
        // A null argument clears the table to zero rows; listeners are notified in both cases.
        parameters.clear();
        if(value!=null){
            this.parameters.addAll(value);
        }
        fireTableDataChanged();
    }
        
    public void addVisualTableModelListener(VisualTableModelListener l) {
		listenerList.add(VisualTableModelListener.class, l);
	}
    public void removeVisualTableModelListener(VisualTableModelListener l) {
		listenerList.remove(VisualTableModelListener.class, l);
	}
    
    public void fireParameterAdded(ScriptModuleParameter parameter) {
		Object[] listeners = listenerList.getListenerList();
		// Listener entries come in class/listener pairs; walking from the end notifies the most
		// recently added listener first.
		for (int i = listeners.length - 2; i >= 0; i -= 2) {
			if (listeners[i] == VisualTableModelListener.class) {
				((VisualTableModelListener) listeners[i + 1]).addInParameter(this,
						parameter);
			}
		}
	}
    
    public void fireTableDataChanged() {
	    fireTableChanged( new TableModelEvent( this ) );
    }

	public void fireTableChanged( TableModelEvent e ) {
		Object[] listeners = listenerList.getListenerList();
		for ( int i = listeners.length - 2; i >= 0; i -= 2 ) {
			if ( listeners[i] == TableModelListener.class ) {
				((TableModelListener)listeners[ i + 1 ]).tableChanged( e );
			}
		}
	}
	
	public int getRowCount() {
        if (parameters == null) {
            return 0;
        }
        return parameters.size();
    }

    public String[] getColumns() {
        return columns;
    }

    public String getColumnName(int columnIndex) {
		// A resource string equal to "&" is shown as a single space.
		if ( _localizator.getResourceString( getColumns()[ columnIndex ] ).compareTo( "&" ) == 0 ) {
			return " ";
		} else {
			return _localizator.getResourceString( getColumns()[ columnIndex ] );
		}
    }
    
    public int getColumnCount() {
        return getColumns().length;
    }

    public Object getValueAt(int rowIndex, int columnIndex) {
        if(parameters == null){
            return null;
        }
        ScriptModuleParameter param = (ScriptModuleParameter) parameters.get(rowIndex);
        // Column 0 is the name and column 1 the type; the third column and any higher index read
        // as an empty string. An out-of-range row makes Vector.get throw.
        if (columnIndex == 0) {
        	return param.getName();
        } else if (columnIndex == 1) {
        	return param.getType();
        }
        return "";
    }

    public Class getColumnClass(int columnIndex) {
        return String.class;
    }
    
    public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
		ScriptModuleParameter param = (ScriptModuleParameter) parameters.get(rowIndex);
		boolean edited = false;
		// The cell value is written as the parameter's name whatever the column, so it must be a
		// String.
		param.setName((String)aValue);
    }

	public String getToolTipValue( int rowIndex, int columnIndex ) {
		IParameter param = null;
		// The Vector's own monitor is held for the read.
		synchronized ( parameters ) {
			param = (IParameter) parameters.get( rowIndex );
		}
		return param.getDescription();
	}

	public boolean isTypeEditable() {
		return typeEditable;
	}
	
	public void setTypeEditable(boolean editable) {
		typeEditable = editable;
	}
	/**
	 * Returns the whole parameter for the row, ignoring the column; TableExportCell reads it for
	 * column 2 to get the name it looks up.
	 */
	public Object getVisualValueAt(int rowIndex, int columnIndex) {
		if(parameters == null){
            return null;
        }
        return (ScriptModuleParameter) parameters.get(rowIndex);
	}

    public InVisualTable getTable() {
        return table;
    }

    public void setTable(InVisualTable table) {
        this.table = table;
    }
    
}
