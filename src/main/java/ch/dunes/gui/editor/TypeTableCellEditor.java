/*
 * Puts one TypeEditor into a JTable as both the cell renderer and the cell editor. Both getters
 * load the cell value into that shared editor and style it by selection and table focus. When the
 * editor reports a newly chosen type, editing stops and the table reads the value back through
 * getCellEditorValue. The static borders are built once and shared by every instance.
 */
package ch.dunes.gui.editor;

import ch.dunes.gui.UIUtils;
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

public class TypeTableCellEditor extends AbstractCellEditor implements TableCellEditor, TableCellRenderer, ActionListener {

    public static Border focusSelectionBorder, nonFocusSelectionBorder, noSelectionBorder;
    public static final Color nonFocusSelectionColor = UIUtils.nonFocusSelectionColor;
    public static final Color nonFocusSelectionBorderColor = UIUtils.nonFocusSelectionBorderColor;
    private TypeEditor typeEditor;

    static {
        // Borders for unselected cells and for selected cells with and without table focus; the
        // selected ones put a double line around inner padding.
        noSelectionBorder = new EmptyBorder(1,3,1,3); //default 1,3,1,3

        Border out = new VMATableCell.DoubleLineBorder(UIUtils.dunesBlueSelectionBorder);
        Border in = new EmptyBorder(1,2,1,2);
        focusSelectionBorder = new CompoundBorder(out, in);

        Border out2 = new VMATableCell.DoubleLineBorder(nonFocusSelectionBorderColor);
        Border in2 = new EmptyBorder(1,2,1,2);
        nonFocusSelectionBorder = new CompoundBorder(out2, in2);
    }

    public TypeTableCellEditor(TypeEditor.TypeEditorMode mode) {
        super();
        // A null mode is refused here, before the TypeEditor is built.
        if (mode == null) throw new NullPointerException("delegate is null");
        typeEditor = new TypeEditor(mode);
        // The editor fires only after a type is chosen or unlinked, so each such change ends
        // editing at once.
        typeEditor.addActionListener( new ActionListener() { public void actionPerformed(ActionEvent e) { stopCellEditing(); } } );
    }

    public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
        // A null value stays null (the editor shows it as "any"), so stopping the edit hands the
        // model back null and not a "?" type.
        String type = (value != null) ? value.toString() : null;
        typeEditor.setEditorValue(type);

        // The edit component is always opaque and drawn as selected, in the focused or unfocused
        // selection style depending on whether the table has focus.
        JComponent cmp = typeEditor.getComponent(true, isSelected);
        cmp.setForeground(UIUtils.dunesControlBorder);
        cmp.setBorder(noSelectionBorder);
        cmp.setOpaque(true);
        if(table.hasFocus()) {
            cmp.setBackground(UIUtils.dunesBlueSelection);
            cmp.setBorder(focusSelectionBorder);
        }
        else {
            cmp.setBackground(nonFocusSelectionColor);
            cmp.setBorder(nonFocusSelectionBorder);
        }

        return cmp;
    }


    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
        // Unlike in the editor path, a null value is shown as "?" here.
        String type = "?";

        if(value!=null) type = value.toString();

        typeEditor.setEditorValue(type);

        // The button is enabled only for cells the model marks as editable.
        boolean editionMode = table.getModel().isCellEditable(row, column);
        JComponent cmp = typeEditor.getComponent(editionMode, isSelected);

        cmp.setForeground(UIUtils.dunesControlBorder);
        cmp.setBorder(noSelectionBorder);

        // Selected cells are opaque with the focus-dependent selection colors; other cells are
        // transparent so the table background shows through.
        if(isSelected) {
            cmp.setOpaque(true);
            if(table.hasFocus()) {
                cmp.setBackground(UIUtils.dunesBlueSelection);
                cmp.setBorder(focusSelectionBorder);
            }
            else {
                cmp.setBackground(nonFocusSelectionColor);
                cmp.setBorder(nonFocusSelectionBorder);
            }
        }
        else {
            cmp.setOpaque(false);
        }
        return cmp;
    }

    /**
     * Returns the string the editor stored, or null when its value was null.
     */
    public Object getCellEditorValue() {
        return typeEditor.getEditorValue();
    }

    public boolean isCellEditable(EventObject anEvent) {
        // A mouse event starts editing once its click count reaches the editor's threshold, which
        // is one click for TypeEditor; any other event always starts editing.
        if(anEvent instanceof MouseEvent) {
            Editor  view = typeEditor;
            return ((MouseEvent)anEvent).getClickCount() >= view.clickCount();
        }

        return true;
    }

    // Let the editor end its edition before stopping
    public boolean stopCellEditing() {
        if(typeEditor!=null) {
            typeEditor.endEdition();
        }

         return super.stopCellEditing();
    }

    public void actionPerformed(ActionEvent e) {
        stopCellEditing();
    }

    /**
     * Returns the key unchanged; no lookup is done.
     */
    public String getResourceString(String key) {
        return key;
    }
}
