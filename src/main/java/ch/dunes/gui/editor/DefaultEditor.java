/*
 * Displays a fixed red "Unknown !!" text for values whose type has no dedicated editor. It ignores
 * the value it is given, always returns null from getEditorValue, and its setup and validation
 * hooks do nothing.
 */
package ch.dunes.gui.editor;

import ch.dunes.gui.UIUtils;
import ch.dunes.model.type.TypeQualifierValue;

import java.awt.Color;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;

/** Default editor is a simple textfield.
 * It is used to display a unknown type. */
public class DefaultEditor extends JTextField implements Editor {

    public DefaultEditor() {
        setBorder(null);
        setFont(UIUtils.getNormalTextFont());
        setForeground(Color.red);
        setBorder(new EmptyBorder(0, 4, 0, 4));
    }

    public void endEdition() {
    }

    /**
     * The field is opaque only in editable mode and is returned in both modes.
     */
    public JComponent getComponent(boolean editableMode, boolean isSelected) {
        if (editableMode == false) {
            setOpaque(false);
        } else {
            setOpaque(true);
        }
        return this;
    }

    public void setEditorValue(Object val) {
        setText("Unknown !!");
    }

    public Object getEditorValue() {
        return null;
    }

    public int clickCount() {
        return 1;
    }

    public void setupEditor(TypeQualifierValue[] tqv, Map<String, ?> ognlMap) {
    }

    public void revalidateEditor() {
    }
}
