/*
 * Renders one column of a visual binding table for the output side, colouring each row by whether
 * its lowercased type equals outParameterType. The row object comes from the VisualTableModel as a
 * BindingElement, ScriptModuleParameter or Attribute, depending on the model subclass. Without a
 * wrapped renderer, it borrows the table's default renderer for the column class. A matching
 * selected row gets a blue highlight, and mismatched rows are grey whether selected or not.
 */
package ch.dunes.gui.visualbinding.editor;

import ch.dunes.gui.UIUtils;
import ch.dunes.gui.visualbinding.attribute.OutAttributeTableModel;
import ch.dunes.gui.visualbinding.bindings.OutBindingTableModel;
import ch.dunes.gui.visualbinding.parameter.OutParameterTableModel;
import ch.dunes.model.Attribute;
import ch.dunes.model.dunes.ScriptModuleParameter;
import ch.dunes.model.workflow.BindingElement;
import ch.dunes.vso.gui.VMATableCell;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

public class OutDNDTableCell implements TableCellRenderer {

	protected TableCellRenderer targetRenderer;	
	protected String outParameterType;
	
	public static final Color nonFocusSelectionColor = UIUtils.nonFocusSelectionColor;
	public static final Color nonFocusSelectionBorderColor = UIUtils.nonFocusSelectionBorderColor;
	public static Border focusSelectionBorder;
	public static Border nonFocusSelectionBorder;
	/**
	 * White double line, used for unselected rows and for selected rows that don't match.
	 */
	public static Border noSelectionBorder;
	
	static{
	    Border outer3 = new VMATableCell.DoubleLineBorder(Color.WHITE);
	    Border inner3 = new EmptyBorder (1, 0, 1, 0);
	    noSelectionBorder = new CompoundBorder(outer3, inner3);
	    
	    Border outer2 = new VMATableCell.DoubleLineBorder(UIUtils.dunesBlueSelectionBorder);
		Border inner2 = new EmptyBorder(1,0,1,0);
		focusSelectionBorder = new CompoundBorder(outer2,inner2);
		
		Border outer = new VMATableCell.DoubleLineBorder(nonFocusSelectionBorderColor);
		Border inner = new EmptyBorder(1,0,1,0);
		nonFocusSelectionBorder = new CompoundBorder(outer,inner);
	}

	/**
	 * The argument named inParameterType is stored as outParameterType.
	 */
	public OutDNDTableCell(TableCellRenderer targetRenderer, String inParameterType) {
		this.targetRenderer = targetRenderer;
		this.outParameterType = inParameterType;
	}
	
	public Component getTableCellRendererComponent(
			JTable table, 
			Object value, 
			boolean isSelected,
			boolean hasFocus,
			int row,
			int column){

		TableCellRenderer renderer = targetRenderer;
		if (renderer == null) {
			// The default renderer for the column's class is shared across cells, and the cast
			// below needs it to return a JLabel.
			renderer = table.getDefaultRenderer(table.getColumnClass(column));
		}
		JLabel comp = (JLabel)renderer.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
		String typeBindings = null;
		String exportName	= "";
		// The model must be one of the three handled subclasses; otherwise typeBindings stays null
		// and equals throws NullPointerException.
		VisualTableModel model = (VisualTableModel) table.getModel();		
		if ((model instanceof OutBindingTableModel)){
			BindingElement newOne = (BindingElement) model.getVisualValueAt(row, column);
			typeBindings = newOne.getType().toLowerCase();
			if (newOne.getExportName() != null)
				exportName  = newOne.getExportName().toLowerCase();
		}
		if ((model instanceof OutParameterTableModel)){
			ScriptModuleParameter newOne = (ScriptModuleParameter) model.getVisualValueAt(row, column);
			typeBindings = newOne.getType().toLowerCase();
		}
		if ((model instanceof OutAttributeTableModel)){
			Attribute newOne = (Attribute) model.getVisualValueAt(row, column);
			typeBindings = newOne.getType().toLowerCase();
			
		}
		// Unselected match gives table background with the white border; selected match gives the
		// blue selection colour with a blue double line; a mismatch gives grey background, grey
		// text and the white border regardless of selection.
		if(!isSelected){
			comp.setOpaque(true);
			// outParameterType must be lowercase to ever match, since only the row's type is
			// lowercased.
			if (typeBindings.equals(outParameterType)){
				comp.setBackground(table.getBackground());
				// The table's default renderer keeps a foreground once set; a wrapped renderer sets its own.
				if (targetRenderer == null)
					comp.setForeground(table.getForeground());
				comp.setBorder(noSelectionBorder);
			}
			else {
				comp.setBackground(UIUtils.dunesGray);
				comp.setForeground(UIUtils.dunesGrayText);
				comp.setBorder(noSelectionBorder);
			}
		}
		else{
			comp.setOpaque(true);
			if (typeBindings.equals(outParameterType)){
				comp.setBackground(UIUtils.dunesBlueSelection);
				comp.setBorder(focusSelectionBorder);
			}
			else { 
				comp.setBackground(UIUtils.dunesGray);
				comp.setForeground(UIUtils.dunesGrayText);
				comp.setBorder(noSelectionBorder);
			}
				
		}
		return comp;
    }
	
	/**
	 * Wraps the column's own renderer when it has one; otherwise it installs an instance that
	 * falls back to the table's default renderer for each cell.
	 */
	static public void installInTable(JTable table, String inParameterType, int col) {
		OutDNDTableCell sharedInstance = null;
		
		table.getColumnCount();
		TableColumn tc = table.getColumnModel().getColumn(col);
		TableCellRenderer targetRenderer = tc.getCellRenderer();
		if (targetRenderer != null) 
			tc.setCellRenderer(new OutDNDTableCell(targetRenderer, inParameterType));
		else
		{
			if (sharedInstance == null)
			{
				sharedInstance = new OutDNDTableCell(null, inParameterType);
			}
			tc.setCellRenderer(sharedInstance);
		}

		
	}
}
