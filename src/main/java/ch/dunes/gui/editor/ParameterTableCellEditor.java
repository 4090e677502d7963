package ch.dunes.gui.editor;

import ch.dunes.gui.UIUtils;
import ch.dunes.model.IParameter;
import ch.dunes.vso.gui.VMATableCell;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.util.EventObject;

import javax.swing.AbstractCellEditor;
import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

/**
 * The ParameterTableCellEditor class allows editing and rendering of a IParameter or its
 * value, with a specific border for the focused cell.
 */

public class ParameterTableCellEditor extends AbstractCellEditor implements TableCellEditor, TableCellRenderer, ActionListener {

	public static final Color nonFocusSelectionColor = UIUtils.nonFocusSelectionColor, nonFocusSelectionBorderColor = UIUtils.nonFocusSelectionBorderColor;

	public static Border focusSelectionBorder, nonFocusSelectionBorder, noSelectionBorder = new EmptyBorder(1, 3, 1, 3);

	/**
	 * Both selection borders pair a double-line outline with the same 1/2/1/2 padding and differ
	 * only in colour, so focused and unfocused selected cells keep the same layout.
	 */
	static
	{
		Border out=new VMATableCell.DoubleLineBorder(UIUtils.dunesBlueSelectionBorder);
		Border in=new EmptyBorder(1,2,1,2);
		focusSelectionBorder=new CompoundBorder(out,in);

		out=new VMATableCell.DoubleLineBorder(nonFocusSelectionBorderColor);
		in=new EmptyBorder(1,2,1,2);
		nonFocusSelectionBorder=new CompoundBorder(out,in);
	}


	/**
	 * Creates a new ParameterTableCellEditor object.
	 * 
	 * @param mode parameter editor mode
	 * @param delegate parameter editor delegate
	 */
	public ParameterTableCellEditor(ParameterEditor.EditorMode mode, ParameterEditorDelegate delegate) {
		super();

		if (mode == null) {
			throw new NullPointerException("mode is null");
		}

		if (delegate == null) {
			throw new NullPointerException("delegate is null");
		}

		this.parameterEditor = new ParameterEditor(mode, delegate);
		// The wrapped editor fires an action to signal that input is complete. Here that action
		// commits the edit by stopping cell editing.
		this.parameterEditor.addActionListener(new ActionListener(){
			@Override
			public void actionPerformed(ActionEvent e) {
				ParameterTableCellEditor.this.stopCellEditing();
			}
		});
	}

	/**
	 * Returns the editor component used to interact with the parameter value.
	 * 
	 * @param table table
	 * @param value value
	 * @param row row
	 * @param column column
	 * 
	 * @return the editor component
	 */
	@Override
	public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
		// The editor works on a clone, so the table's IParameter is unchanged until
		// stopCellEditing hands back getCellEditorValue. Any non-null value that is not an
		// IParameter throws ClassCastException here.
		if (value!=null) value=((IParameter)value).clone();
		
		this.parameterEditor.setEditorValue(value);
		JComponent cmp=parameterEditor.getComponent(true, isSelected);
		cmp.setForeground(UIUtils.dunesControlBorder);
		cmp.setBorder(this.noSelectionBorder);

		cmp.setOpaque(true);
        // The component being edited is always painted as selected. Table focus alone decides
        // between the blue focused look and the non-focus look.
        if (table.hasFocus()) {
		  cmp.setBackground(UIUtils.dunesBlueSelection);
		  cmp.setBorder(this.focusSelectionBorder);
		} else {
			  cmp.setBackground(nonFocusSelectionColor);
			  cmp.setBorder(this.nonFocusSelectionBorder);
		}

		return cmp;
	}

	/**
	 * Returns the visualization component used to display the parameter value.
	 * 
	 * @param table table
	 * @param value value
	 * @param row row
	 * @param column column
	 * 
	 * @return the rendering component
	 */
	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
		// The renderer and the editor share one ParameterEditor, so every render replaces its
		// value. This is why getTableCellEditorComponent sets the value again before editing
		// starts.
		this.parameterEditor.setEditorValue(value);

		// The editable look appears only where the model allows editing the cell.
		boolean editionMode=table.getModel().isCellEditable(row, column);
		JComponent cmp=this.parameterEditor.getComponent(editionMode, isSelected);
		cmp.setForeground(UIUtils.dunesControlBorder);
		cmp.setBorder(this.noSelectionBorder);

		if (isSelected) {
			cmp.setOpaque(true);
            if (table.hasFocus()) {
				  cmp.setBackground(UIUtils.dunesBlueSelection);
				  cmp.setBorder(this.focusSelectionBorder);
			} else {
					  cmp.setBackground(nonFocusSelectionColor);
					  cmp.setBorder(this.nonFocusSelectionBorder);
			}
			} else {
			// Unselected cells are transparent, so the table's own background shows through.
			cmp.setOpaque(false);
		}

		return cmp;
	}

	/**
	 * Returns the parameter value if it was modified by editor.
	 * 
	 * @return the parameter value
	 */
	@Override
	public Object getCellEditorValue() {
		return this.parameterEditor.getEditorValue();
	}

	/**
	 * Returns true if event(click nb) defines cell editable, false otherwise.
	 * 
	 * @param anEvent event
	 * @return true if is editable, false otherwise
	 */
	@Override
	public boolean isCellEditable(EventObject anEvent) {
		if (anEvent instanceof MouseEvent){
			Editor view = parameterEditor;
			// A mouse event starts editing only once the click count reaches the editor's
			// threshold. For example, 2 means a double click, and 0 means any click. Keyboard and
			// other events always start editing.
			return (((MouseEvent)anEvent).getClickCount() >= view.clickCount());
		}else{
			return true;
		}
	}

	/**
	 * Signal the editor to stop editing.
	 * 
	 * @return true if can stop editing
	 */
	@Override
	public boolean stopCellEditing() {

		if (this.parameterEditor != null) {
			// The editor stores its pending input before the superclass notifies listeners, which
			// then read getCellEditorValue.
			this.parameterEditor.endEdition();
		}
		return super.stopCellEditing();
	}

	/**
	 * Stops editing when an action is performed.
	 * 
	 * @param e action event
	 */
	@Override
	public void actionPerformed(ActionEvent e) {
		this.stopCellEditing();
	}

	private ParameterEditor parameterEditor;
	
	public String getResourceString(String key) {
		return key;
	}

}
