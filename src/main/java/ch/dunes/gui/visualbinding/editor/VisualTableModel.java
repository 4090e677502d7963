/*
 * Table model contract for visual-binding tables: row tooltips, a raw per-cell object for
 * renderers, and bulk get and set of the row collection.
 */
package ch.dunes.gui.visualbinding.editor;

import java.util.Collection;
import java.util.Vector;

import javax.swing.table.TableModel;

public interface VisualTableModel extends TableModel {
	public String getToolTipValue( int rowIndex, int columnIndex );
	public Object getVisualValueAt(int rowIndex, int columnIndex);
	public void fireTableDataChanged();
	public Vector getParameter();
	public void setParameter(Collection binding);
}
