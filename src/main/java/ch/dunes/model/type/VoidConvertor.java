/*
 * Maps the void type: any text reads as null, and any value, even a non-null one, is written as
 * the __NULL__ marker.
 */
package ch.dunes.model.type;

import ch.dunes.model.IObjectFactory;

public class VoidConvertor implements Convertor {

    @Override
    public Object toObject(String stringValue, IObjectFactory factory, ConvertorContext convertorContext) throws ConvertorException {
        return null;
    }

    public void toString(StringBuffer buffer, Object value, ConvertorContext convertorContext) throws ConvertorException {
        buffer.append("__NULL__");
    }

}
