package ch.dunes.model.type;

import ch.dunes.model.IObjectFactory;

/**
 * Turns the stored string of a value of one type into the value, and the value back into its
 * string. Registered by type name in the TypeConverter.
 */
public interface Convertor {

	public Object toObject(String stringValue, IObjectFactory factory, ConvertorContext context) throws ConvertorException;

	public void toString(StringBuffer buffer, Object value, ConvertorContext context) throws ConvertorException;
}
