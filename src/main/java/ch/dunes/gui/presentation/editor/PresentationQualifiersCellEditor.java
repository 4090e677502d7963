/*
 * Renders and edits TypeQualifierValue table cells with a single TypeQualifierValueEditor, created
 * on first use. For each call, that editor is reconfigured with the qualifier's editor values, the
 * delegate's OGNL map, the delegate's factory when one is supported, and the edited element's
 * presentation type. The delegate is required and supplies all of this context. getCellEditorValue
 * and stopCellEditing read from the same shared editor, so its state is whatever the last render
 * or edit call left in it.
 */
package ch.dunes.gui.presentation.editor;

import ch.dunes.gui.UIUtils;
import ch.dunes.gui.editor.FactoryEditor;
import ch.dunes.gui.editor.TypeQualifierValueEditor;
import ch.dunes.model.type.TypeQualifierValue;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.util.EventObject;
import java.util.Hashtable;
import java.util.Map;

import javax.swing.AbstractCellEditor;
import javax.swing.JTable;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

public class PresentationQualifiersCellEditor extends AbstractCellEditor
        implements TableCellEditor, TableCellRenderer, ActionListener {
    /**
     * Editor used for presentation element edition.
     */
    private TypeQualifierValueEditor tqvEditor;
    private Hashtable editorMap = new Hashtable();
    /**
     * Border instances created on first use and shared by every editor instance.
     */
    private static Border fieldEditBorder;
    private static Border fieldNonEditBorder;
    private static Border fieldBorderNormal;
    /**
     * Delegate to help obtaining information about the context of the edition.
     */
    private PresentationQualifiersCellDelegate cellDelegate;
    /**
     * The table currently under edition.
     */
    private JTable editingTable;

    /**
     * Ctor that takes the mandatory delegate.
     *
     * @param delegate
     */
    public PresentationQualifiersCellEditor(PresentationQualifiersCellDelegate delegate) {
        super();
        // Every configuration step reads the delegate, so a missing one is rejected up front.
        if (delegate == null) {
            throw new NullPointerException("delegate is null");
        }
        cellDelegate = delegate;
    }

    /**
     * value must be a non-null TypeQualifierValue with a type qualifier. The returned component is
     * always in edit mode, whatever the model says.
     */
    public Component getTableCellEditorComponent(JTable table,
                                                 Object value,
                                                 boolean isSelected,
                                                 int row,
                                                 int column) {
        editingTable = table;
        TypeQualifierValue tqv = (TypeQualifierValue) value;
        String type = getRealTypeForQualifierValue(tqv);

        boolean isArray = type.startsWith("Array/");
        TypeQualifierValueEditor currentEditor = getTypeQualifierValueEditor();

        if (currentEditor instanceof FactoryEditor && cellDelegate.useFactory()) {
            currentEditor.setFactory(cellDelegate.getFactory());
        }
        currentEditor.setupEditor(tqv.getTypeQualifier().getEditorQualifierValues(),
                getOgnlMap());
        try {
            // A value that does not fit the editor is printed and replaced by null, so the cell
            // opens empty instead of failing.
            currentEditor.setEditorValue(tqv, cellDelegate.getEditingPresentationElement().getPresentationType());
        } catch (ClassCastException e) {
            e.printStackTrace();
            currentEditor.setEditorValue(null, cellDelegate.getEditingPresentationElement().getPresentationType());
        }

        return currentEditor.getComponent(true, isSelected);
    }

    /**
     * A null value yields no component. Otherwise the editor is set up exactly as for editing, and
     * edit mode comes from the model.
     */
    public Component getTableCellRendererComponent(JTable table,
                                                   Object value,
                                                   boolean isSelected,
                                                   boolean hasFocus,
                                                   int row,
                                                   int column) {
        TypeQualifierValue tqv = (TypeQualifierValue) value;
        if (tqv == null) {
            return null;
        }
        String type = getRealTypeForQualifierValue(tqv);
        TypeQualifierValueEditor currentEditor = getTypeQualifierValueEditor();

        if (currentEditor instanceof FactoryEditor && cellDelegate.useFactory()) {
            currentEditor.setFactory(cellDelegate.getFactory());
        }
        currentEditor.setupEditor(tqv.getTypeQualifier().getEditorQualifierValues(),
                getOgnlMap());

        boolean isArray = type.startsWith("Array/");

        try {
            currentEditor.setEditorValue(tqv, cellDelegate.getEditingPresentationElement().getPresentationType());
        } catch (ClassCastException e) {
            e.printStackTrace();
            currentEditor.setEditorValue(null, cellDelegate.getEditingPresentationElement().getPresentationType());
        }
        boolean edit = isTableEditable(table, row, column);
        return currentEditor.getComponent(edit, isSelected);
    }

    /**
     * Returns <code>true</code> if the specified cell is editable.
     *
     * @param table  the table
     * @param row    the row
     * @param column the column
     */
    protected boolean isTableEditable(JTable table, int row, int column) {
        return table.getModel().isCellEditable(row, column);
    }

    public Object getCellEditorValue() {
        return getTypeQualifierValueEditor().getEditorValue();
    }

    /**
     * For mouse events, the row under the pointer is looked up and column 1 of the model is read.
     * An empty cell cannot be edited. A value with a qualifier needs at least the editor's
     * clickCount clicks, so with a clickCount of 2 a single click does not start editing. Other
     * events, and values without a qualifier, always start editing.
     */
    public boolean isCellEditable(EventObject anEvent) {
        if (anEvent instanceof MouseEvent) {
            JTable t = (JTable) anEvent.getSource();
            int row = t.rowAtPoint(((MouseEvent) anEvent).getPoint());
            TypeQualifierValue tqv = (TypeQualifierValue) t.getModel().getValueAt(row, 1);
            if (tqv == null) {
                return false;
            }
            if (tqv.getTypeQualifier() != null) {
                return ((MouseEvent) anEvent).getClickCount() >=
                        getTypeQualifierValueEditor().clickCount();
            }
        }
        return true;
    }

    /**
     * Falls back to "void" when there is no qualifier or no type.
     */
    private String getRealTypeForQualifierValue(TypeQualifierValue tqv) {
        String type = null;
        if (tqv.getTypeQualifier() != null) {
            type = tqv.getType();
        }
        if (type == null) {
            type = "void";
        }
        return type;
    }

    public boolean stopCellEditing() {
        // Finishes the editor's pending input before the superclass notifies listeners, because
        // the table then reads getCellEditorValue.
        getTypeQualifierValueEditor().endEdition();
        return super.stopCellEditing();
    }

    protected TypeQualifierValueEditor getTypeQualifierValueEditor() {
        if (tqvEditor == null) {
            tqvEditor = new TypeQualifierValueEditor();
        }
        return tqvEditor;
    }

    /**
     * Any action event from the editor ends the edit.
     */
    public void actionPerformed(ActionEvent e) {
        stopCellEditing();
    }

    /**
     * Returns the key unchanged, with no lookup.
     */
    public String getResourceString(String key) {
        return key;
    }


    /**
     * Returns the appropriate border accoding to the edition flag.
     *
     * @param edit set to <code>true</code> to get a border for editing
     */
    public static Border getFieldBorder(boolean edit) {
        if (edit) {
            if (fieldEditBorder == null) {
                Border in = new EmptyBorder(0, 3, 0, 3);
                Border out = new LineBorder(UIUtils.dunesGrayBorder);
                fieldEditBorder = new CompoundBorder(out, in);
            }
            return fieldEditBorder;
        } else {
            if (fieldNonEditBorder == null) {
                Border in = new EmptyBorder(0, 3, 0, 3);
                Border out = new LineBorder(UIUtils.dunesGray50);
                fieldNonEditBorder = new CompoundBorder(out, in);
            }
            return fieldNonEditBorder;
        }
    }

    /**
     * The 4-pixel side padding equals the 1 + 3 pixels of the field borders, so text lines up
     * whether or not a field shows a line.
     */
    public static Border getNormalFieldBorder() {
        if (fieldBorderNormal == null) {
            fieldBorderNormal = new EmptyBorder(0, 4, 0, 4);
        }
        return fieldBorderNormal;
    }

    private Map<String, ?> getOgnlMap() {
        if (cellDelegate == null)
            return null;
        return cellDelegate.getOgnlMap();
    }
}
