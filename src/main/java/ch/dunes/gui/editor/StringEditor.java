/*
 * Converts plain strings for the editor: values become text through toString, null stays null, and
 * "__NULL__" in any letter case maps to TypeConverter.NULL_OBJECT.
 */
package ch.dunes.gui.editor;

import ch.dunes.model.type.TypeConverter;

public class StringEditor extends EnumerableEditor {

    public String convertEditorString(Object value) {
        if (value != null) {
            return value.toString();
        }

        return null;
    }

    public Object convertEditorValue(String textField) {
        if (textField != null && textField.equalsIgnoreCase("__NULL__")) {
            return TypeConverter.NULL_OBJECT;
        }

        return textField;
    }
}
