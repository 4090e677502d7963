/*
 * Renders visual-binding table cells by wrapping another column renderer, or a plain JLabel when
 * there is none, then adding a binding icon and selection styling. The table's own model type and
 * the column pick the icon rule. Binding rows show the right arrow when they carry an export name.
 * Attribute and parameter rows show it when any row of the model given at install time exports
 * their name. installInTable swaps each existing column's renderer for a wrapper, so the columns
 * must exist before it runs.
 */
package ch.dunes.gui.visualbinding.editor;

import ch.dunes.gui.UIUtils;
import ch.dunes.gui.visualbinding.attribute.InAttributeTableModel;
import ch.dunes.gui.visualbinding.attribute.OutAttributeTableModel;
import ch.dunes.gui.visualbinding.bindings.InBindingTableModel;
import ch.dunes.gui.visualbinding.bindings.OutBindingTableModel;
import ch.dunes.gui.visualbinding.parameter.InParameterTableModel;
import ch.dunes.gui.visualbinding.parameter.OutParameterTableModel;
import ch.dunes.model.Attribute;
import ch.dunes.model.dunes.ScriptModuleParameter;
import ch.dunes.model.workflow.BindingElement;
import ch.dunes.vso.gui.VMATableCell;

import java.awt.Color;
import java.awt.Component;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

public class TableExportCell implements TableCellRenderer{
	/**
	 * Renderer this one decorates; when null, a fresh JLabel is built for each cell.
	 */
	protected TableCellRenderer targetRenderer;

	private static Icon bindingLeft = UIUtils.getIconImage( TableExportCell.class,
			"/ch/dunes/gui/visualbinding/resources/images/BindingLeft-8x16.png" ); // NOI18N
    private static Icon bindingRight = UIUtils.getIconImage( TableExportCell.class,
			"/ch/dunes/gui/visualbinding/resources/images/BindingRight-8x16.png" ); // NOI18N
    private static Icon bindingNone = UIUtils.getIconImage( TableExportCell.class,
			"/ch/dunes/gui/visualbinding/resources/images/BindingNone-8x16.png" ); // NOI18N
    
    /**
     * Built once in the static block and shared by all instances; these are public and non-final,
     * so reassigning one changes every cell.
     */
    public static Border focusSelectionBorder;
    public static Border nonFocusSelectionBorder;
    public static Border noSelectionBorder; 
    
    /**
     * Model given at install time; its rows are scanned for export names, separately from
     * table.getModel(), which only chooses the branch.
     */
    public VisualTableModel tableModel;
    
    public static final Color nonFocusSelectionColor = UIUtils.nonFocusSelectionColor;
    public static final Color nonFocusSelectionBorderColor = UIUtils.nonFocusSelectionBorderColor;
	static {
		// One pixel of top and bottom padding inside each outer double-line border. The three
		// borders differ only in line colour: white when unselected, the blue selection border
		// colour with focus, and the non-focus colour without.
		Border empty = new EmptyBorder( 1, 0, 1, 0 );

		Border outer = new VMATableCell.DoubleLineBorder( Color.WHITE );
		noSelectionBorder = new CompoundBorder( outer, empty );

		outer = new VMATableCell.DoubleLineBorder( UIUtils.dunesBlueSelectionBorder );
		focusSelectionBorder = new CompoundBorder( outer, empty );

		outer = new VMATableCell.DoubleLineBorder( nonFocusSelectionBorderColor );
		nonFocusSelectionBorder = new CompoundBorder( outer, empty );
	}
	
	public TableExportCell(TableCellRenderer targetRenderer, VisualTableModel model) {
		this.targetRenderer = targetRenderer;
		tableModel = model;
	}
	
	public Component getTableCellRendererComponent(JTable table, Object value,
			boolean isSelected, boolean hasFocus, int row, int column) {
		
		JLabel comp = null;
		if ( targetRenderer == null ) {
			comp = new JLabel( value == null ? "" : value.toString() );
		} else {
			// The wrapped renderer must return a JLabel, because icon and alignment are set on it;
			// any other component makes this cast throw.
			comp = (JLabel) targetRenderer.getTableCellRendererComponent( table, value, isSelected, hasFocus, row, column );			
		}
		
		String typeBindings = null;
		// Each branch below tests a model class and a column; cells matched by none get no icon
		// from this method.
		VisualTableModel model = (VisualTableModel) table.getModel();
	
		if (model instanceof InBindingTableModel && column == 0){
        	BindingElement el = (BindingElement) model.getVisualValueAt(row, column);
        	// A binding with an export name gets the right arrow, otherwise the empty marker.
        	if (el.getExportName() != null){
        		comp.setIcon(bindingRight);
        	}else {
        		comp.setIcon(bindingNone);
        	}
        }
        
        if (model instanceof OutBindingTableModel && column == 2){
        	BindingElement el = (BindingElement) model.getVisualValueAt(row, column);
        	if (el.getExportName() != null){
        		comp.setIcon(bindingRight);
        		// Text goes left of the icon and the content is right aligned, so the marker sits
        		// at the cell's right edge.
        		comp.setHorizontalTextPosition(SwingConstants.LEFT);
        		comp.setHorizontalAlignment(SwingConstants.RIGHT);
        	}else {
        		comp.setIcon(bindingNone);
        		comp.setHorizontalTextPosition(SwingConstants.LEFT);
        		comp.setHorizontalAlignment(SwingConstants.RIGHT);
        	}
        }
        
        if (model instanceof InAttributeTableModel && column == 2){
        	Attribute attr = (Attribute)model.getVisualValueAt(row, column);
        	int index = 0;
        	String name = attr.getName();
			// Counts rows of the install-time model whose column-0 value, cast to BindingElement,
			// exports this attribute's name. For example, export names "vm", null and "host"
			// against attribute "vm" give index 1 and the right arrow.
			for (int i = 0; i < tableModel.getRowCount(); i++) {
				BindingElement el = (BindingElement)tableModel.getVisualValueAt(i, 0);
				if (el.getExportName() != null && el.getExportName().equals(name)){
					index++;
				}
			}
			if (index > 0) {
				comp.setIcon(bindingRight);
				comp.setHorizontalTextPosition(SwingConstants.LEFT);
        		comp.setHorizontalAlignment(SwingConstants.RIGHT);
			} else {
				comp.setIcon(bindingNone);
				comp.setHorizontalTextPosition(SwingConstants.LEFT);
        		comp.setHorizontalAlignment(SwingConstants.RIGHT);
			} 
        }        
        // Same count as the in-attribute case, but only the icon changes; the label keeps its
        // alignment.
        if (model instanceof OutAttributeTableModel && column == 0){
        	Attribute attr = (Attribute)model.getVisualValueAt(row, column);
        	int index = 0;
        	String name = attr.getName();
			for (int i = 0; i < tableModel.getRowCount(); i++) {
				BindingElement el = (BindingElement)tableModel.getVisualValueAt(i, 0);
				if (el.getExportName() != null && el.getExportName().equals(name)){
					index++;
				}
			}
			if (index > 0) {
				comp.setIcon(bindingRight);
			} else {
				comp.setIcon(bindingNone);
			} 
        }
        // Parameters use the same export-name count, with the whole parameter object fetched
        // through getVisualValueAt.
        if (model instanceof InParameterTableModel && column == 2){
        	ScriptModuleParameter param = (ScriptModuleParameter)model.getVisualValueAt(row, column);
        	int index = 0;
        	String name = param.getName();
			for (int i = 0; i < tableModel.getRowCount(); i++) {
				BindingElement el = (BindingElement)tableModel.getVisualValueAt(i, 0);
				if (el.getExportName() != null && el.getExportName().equals(name)){
					index++;
				}
			}
			if (index > 0) {
				comp.setIcon(bindingRight);
				comp.setHorizontalTextPosition(SwingConstants.LEFT);
        		comp.setHorizontalAlignment(SwingConstants.RIGHT);
			} else {
				comp.setIcon(bindingNone);
				comp.setHorizontalTextPosition(SwingConstants.LEFT);
        		comp.setHorizontalAlignment(SwingConstants.RIGHT);
			} 
        }
        if (model instanceof OutParameterTableModel && column == 0){
        	ScriptModuleParameter param = (ScriptModuleParameter)model.getVisualValueAt(row, column);
        	int index = 0;
        	String name = param.getName();
			for (int i = 0; i < tableModel.getRowCount(); i++) {
				BindingElement el = (BindingElement)tableModel.getVisualValueAt(i, 0);
				if (el.getExportName() != null && el.getExportName().equals(name)){
					index++;
				}
			}
			if (index > 0) {
				comp.setIcon(bindingRight);
			} else {
				comp.setIcon(bindingNone);
			} 
        }
        
        
        // Styling is applied last, so it overrides whatever the wrapped renderer set. The table's
        // focus, not the cell's hasFocus flag, chooses between the two selected styles.
        comp.setForeground( UIUtils.dunesControlBorder );
		comp.setBorder( noSelectionBorder );
		if ( isSelected ) {
			comp.setOpaque( true );
			if ( table.hasFocus() ) {
				comp.setBackground( UIUtils.dunesBlueSelection );
				comp.setBorder( focusSelectionBorder );
			} else {
				comp.setBackground( nonFocusSelectionColor );
				comp.setBorder( nonFocusSelectionBorder );
			}
		} else {
			comp.setBorder( noSelectionBorder );
			// Unselected cells are non-opaque, so the table background shows through.
			comp.setOpaque( false );
		}
		
		return comp;
	}

	public static void installInTable(JTable table, VisualTableModel model) {
		TableExportCell sharedInstance = null; // cached rendering for those
												// columns that do not have
												// custom renderer

		int columns = table.getColumnCount();
		for (int i = 0; i < columns; i++) {
			TableColumn tc = table.getColumnModel().getColumn(i);
			TableCellRenderer targetRenderer = tc.getCellRenderer();
			// Each column with its own renderer gets a separate wrapper. All columns without one
			// share a single instance with no target, created on the first such column.
			if (targetRenderer != null) {
				tc.setCellRenderer(new TableExportCell(targetRenderer, model));
			} else {
				if (sharedInstance == null) {
					sharedInstance = new TableExportCell(null, model);
				}
				tc.setCellRenderer(sharedInstance);
			}
		}
	}
}
