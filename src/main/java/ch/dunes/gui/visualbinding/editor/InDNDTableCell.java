/*
 * Renders one column of a visual binding table, colouring each row by whether its type matches a
 * given input parameter type. The row object comes from VisualTableModel.getVisualValueAt, read as
 * a BindingElement, ScriptModuleParameter or Attribute depending on the model subclass; its type
 * is lowercased and compared exactly with inParameterType. installInTable wraps the column's
 * existing renderer, or installs one that builds plain labels.
 */
package ch.dunes.gui.visualbinding.editor;

import ch.dunes.gui.UIUtils;
import ch.dunes.gui.visualbinding.attribute.InAttributeTableModel;
import ch.dunes.gui.visualbinding.bindings.InBindingTableModel;
import ch.dunes.gui.visualbinding.parameter.InParameterTableModel;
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
import javax.swing.border.LineBorder;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

public class InDNDTableCell implements TableCellRenderer {

	/**
	 * May be null; when set, its component must be a JLabel, because the result is cast.
	 */
	protected TableCellRenderer targetRenderer;	
	protected String inParameterType;
	
	public static final Color nonFocusSelectionColor = UIUtils.nonFocusSelectionColor;
	public static final Color nonFocusSelectionBorderColor = UIUtils.nonFocusSelectionBorderColor;
	/**
	 * These borders are built once in the static block and shared by every instance and table.
	 */
	public static Border focusSelectionBorder;
	public static Border nonFocusSelectionBorder;
	public static Border noSelectionBorderMatch;
	public static Border noSelectionBorderNoMatch;
	public static Border noExportNameBorder;
	
	static{
		Border outer1 = new LineBorder(UIUtils.dunesBlueSelectionBorder);
	    Border inner1 = new  EmptyBorder (0, 0, 0, 0);
	    noSelectionBorderMatch = new CompoundBorder(outer1, inner1);
	    
	    Border outer4 = new LineBorder(UIUtils.dunesGrayBorder);
	    Border inner4 = new EmptyBorder (0, 0, 0, 0);
	    noSelectionBorderNoMatch = new CompoundBorder(outer4, inner4);
	    
	    Border outer2 = new VMATableCell.DoubleLineBorder(UIUtils.dunesBlueSelectionBorder);
		Border inner2 = new EmptyBorder(1,0,1,0);
		focusSelectionBorder = new CompoundBorder(outer2,inner2);
		
		Border outer3 = new VMATableCell.DoubleLineBorder(nonFocusSelectionBorderColor);
		Border inner3 = new EmptyBorder(1,0,1,0);
		nonFocusSelectionBorder = new CompoundBorder(outer3,inner3);
		
		Border outer5 = new VMATableCell.DoubleLineBorder(UIUtils.dunesGray);
		Border inner5 = new EmptyBorder(1,0,1,0);
		noExportNameBorder = new CompoundBorder(outer5,inner5);
	}
	
	public InDNDTableCell(TableCellRenderer targetRenderer, String inParameterType) {
		this.targetRenderer = targetRenderer;
		this.inParameterType = inParameterType;
	}
	
	/**
	 * Styles the wrapped renderer's label, or a new one, from the row's type match and the
	 * selection state.
	 */
	public Component getTableCellRendererComponent(
			JTable table, 
			Object value, 
			boolean isSelected,
			boolean hasFocus,
			int row,
			int column){
		TableCellRenderer renderer = targetRenderer;
		JLabel comp = null;
		// Without a wrapped renderer, a new JLabel is created on each call and shows value as
		// text.
		if (renderer == null) {
			comp = new JLabel(); 
			comp.setText(value == null ? "" : value.toString());

		}
		else
			comp = (JLabel)renderer.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
		String typeBindings = null;
		String exportName	= "";
		// The model must be one of the three handled subclasses; otherwise typeBindings stays null
		// and the comparisons below throw NullPointerException.
		VisualTableModel model = (VisualTableModel) table.getModel();		
		if ((model instanceof InBindingTableModel)){
			BindingElement newOne = (BindingElement) model.getVisualValueAt(row, column);
			// The element's type must be non-null, since it is lowercased directly.
			typeBindings = newOne.getType().toLowerCase();
			if (newOne.getExportName() != null)
				exportName  = newOne.getExportName().toLowerCase();
		}
		if ((model instanceof InParameterTableModel)){
			ScriptModuleParameter newOne = (ScriptModuleParameter) model.getVisualValueAt(row, column);
			typeBindings = newOne.getType().toLowerCase();
		}
		if ((model instanceof InAttributeTableModel)){
			Attribute newOne = (Attribute) model.getVisualValueAt(row, column);
			typeBindings = newOne.getType().toLowerCase();
			
		}
		// Four cases: unselected match gives table background and a single blue line; unselected
		// mismatch gives grey with grey text; selected match gives light green with a blue double
		// line; selected mismatch gives light red with a grey line.
		if(!isSelected){
			comp.setOpaque(true);
			// The lowercased type is compared case-sensitively, so "String" becomes "string" and
			// matches only a lowercase inParameterType.
			if (typeBindings.equals(inParameterType)){
				comp.setBackground(table.getBackground());
				comp.setBorder(noSelectionBorderMatch);
			}
			else {
				comp.setBackground(UIUtils.dunesGray);
				comp.setForeground(UIUtils.dunesGrayText);
				comp.setBorder(noSelectionBorderNoMatch);
			}
		}
		else{
			comp.setOpaque(true);
			if (typeBindings.equals(inParameterType)){
				comp.setBackground(new Color(200, 255, 200));
				comp.setBorder(focusSelectionBorder);
			}
			else{
				comp.setBackground(new Color(255, 200, 200));
				comp.setForeground(UIUtils.dunesGrayText);
				comp.setBorder(noSelectionBorderNoMatch);
			}
		}
		return comp;
    }
	
	/**
	 * A column with its own renderer gets it wrapped; TableColumn returns null when the column
	 * uses the table default, and then a renderer with no target is installed that makes a fresh
	 * JLabel for each cell.
	 */
	static public void installInTable(JTable table, String inParameterType, int col) {
		InDNDTableCell sharedInstance = null;
		
		table.getColumnCount();
		// col is an index into the column model, meaning view order rather than model order.
		TableColumn tc = table.getColumnModel().getColumn(col);
		TableCellRenderer targetRenderer = tc.getCellRenderer();
		if (targetRenderer != null) 
			tc.setCellRenderer(new InDNDTableCell(targetRenderer, inParameterType));
		else
		{
			if (sharedInstance == null)
			{
				sharedInstance = new InDNDTableCell(null, inParameterType);
			}
			tc.setCellRenderer(sharedInstance);
		}

		
	}
}
