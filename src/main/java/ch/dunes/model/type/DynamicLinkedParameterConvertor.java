/*
 * Parses name/attribute text into a DynamicLinkedParameter and writes it back in the same form.
 */
package ch.dunes.model.type;

import ch.dunes.model.IObjectFactory;

/**
 * String form : parameterName/derivedAttributeName
 */
public class DynamicLinkedParameterConvertor implements Convertor
{
    public static final String TYPE_VALUE = "__LinkedParameter";

    private static final char DELIMITER = '/';

    public Object toObject(String stringValue, IObjectFactory holder, ConvertorContext context) throws ConvertorException
    {

        Object dest = null;
        if (stringValue != null)
        {
            // Splits at the first '/', so "vm/config/name" gives attribute "config/name" and "vm/"
            // gives an empty attribute. Text without '/' and null text both return null instead of
            // failing.
            int index = stringValue.indexOf(DELIMITER);
            if (index != -1)
            {
                String extractedName = stringValue.substring(0, index);
                String derivedAttributeName = stringValue.substring(index + 1);

                dest = new DynamicLinkedParameter(extractedName, derivedAttributeName);
            }
        }
        return dest;
    }

    public void toString(StringBuffer buf, Object value, ConvertorContext context) throws ConvertorException
    {
        if (value instanceof DynamicLinkedParameter)
        {
            // A null attribute name is written as the text "null", which parses back as the
            // attribute "null".
            buf.append(((DynamicLinkedParameter) value).getParameterName() + DELIMITER
                            + ((DynamicLinkedParameter) value).getDerivedAttributeName());
        }
        else
        {
            throw new ConvertorException("Not a DynamicLinkedParameter");
        }
    }
}
