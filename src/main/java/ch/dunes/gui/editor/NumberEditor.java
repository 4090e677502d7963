package ch.dunes.gui.editor;

import ch.dunes.model.presentation.ValueConvertionException;
import ch.dunes.model.type.ConvertorContext;
import ch.dunes.model.type.TypeConverter;
import ch.dunes.model.type.TypeQualifierValue;
import ch.dunes.model.type.qualifier.TQNumberFormat;

import java.text.DecimalFormat;
import java.text.NumberFormat;

/**
 * An editor for entering and displaying numbers.
 */
public class NumberEditor extends EnumerableEditor {

    /**
     * Set from a TQNumberFormat qualifier and reset to null each time the editor is set up again.
     */
    private NumberFormat format = null;

    @Override
    public String convertEditorString(Object value) {
        String txt = null;
        if (value != null) {
            txt = value.toString();
        }
        return txt;
    }

    /**
     * Given a string as returned from the editor text field, return an object
     * that can be stored directly into the model.
     */
    @Override
    public Object convertEditorValue(String textField) {
        // The text is stored as typed, with no parsing into a number.
        return textField;
    }

    @Override
    protected void validateEditorFormat() {

    }

    @Override
    public void setEditorValue(Object newValue) {
        // NULL_OBJECT is turned into null before it reaches the superclass, so an unset number is
        // always passed on as null.
        if (newValue == null || newValue.equals(TypeConverter.NULL_OBJECT)) {
            newValue = null;
        }
        super.setEditorValue(newValue);
    }

    /**
     * Reads the number format from a TQNumberFormat qualifier value.
     *
     * @param value The qualifier value to be used with this editor.
     */
    @Override
    protected void setupQualifierValue(TypeQualifierValue value) {
        if (value.getTypeQualifier() instanceof TQNumberFormat) {
            try {
                // The qualifier value's string is used as a DecimalFormat pattern. An invalid
                // pattern throws a RuntimeException, and format then stays null.
                format = new DecimalFormat(value.getValue(factory, ognlMap,false,new ConvertorContext(ConvertorContext.Mode.Remote)).toString());
            } catch (ValueConvertionException e) {
                e.printStackTrace();
            }catch(RuntimeException e){
                System.out.println("Bad number format");
            }
        }
    }

    @Override
    protected void setupEditor() {
        // Cleared first so that removing the format qualifier does not leave the previous pattern
        // in place.
        format = null;
        super.setupEditor();
    }
}
