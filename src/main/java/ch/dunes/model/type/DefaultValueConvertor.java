/*
 * Convertor adapter between DefaultValue objects and their prefixed text form, with display text
 * that shows only the content part.
 */
package ch.dunes.model.type;

import ch.dunes.model.IObjectFactory;

/**
 * Short case : type|String|String : DeriveType | value
 * More complex : type|String|String|... : DeriveType | value
 */
public class DefaultValueConvertor implements Convertor, Displayable
{
    public static final String TYPE_VALUE = "__DefaultValue";

    /**
     * Null text gives null; IllegalArgumentException and other runtime failures from parsing are
     * rethrown as ConvertorException with the same message.
     */
    public Object toObject(String stringValue, IObjectFactory holder, ConvertorContext context) throws ConvertorException
    {
        Object dest = null;
        if (stringValue != null)
        {
            try
            {
                dest = new DefaultValue(stringValue);
            }
            catch (RuntimeException e)
            {
                throw new ConvertorException(e.getMessage());
            }
        }
        return dest;
    }

    public void toString(StringBuffer buf, Object value, ConvertorContext context) throws ConvertorException
    {
        if (value instanceof DefaultValue)
        {
            buf.append(((DefaultValue) value).toStringValue());
        }
        else
        {
            throw new ConvertorException("Not a DefaultValue");
        }
    }

    public String toDisplayValue(String stringValue)
    {
        String dest = stringValue;
        // Takes the text after the last '|', so "D|string|foo" displays "foo"; plain text without
        // a delimiter is shown unchanged. The argument must not be null.
        int index = stringValue.lastIndexOf(DefaultValue.DELIMITER);
        if (index != -1 && index < stringValue.length())
        {
            dest = stringValue.substring(index + 1);
        }
        return dest;
    }

    /**
     * Returns the content value, which can itself be null, or an empty string for anything that is
     * not a DefaultValue.
     */
    public String toDisplayValue(Object value)
    {
        String ret = "";
        if (value instanceof DefaultValue)
        {
            ret = ((DefaultValue) value).getContentValue();
        }
        return ret;

    }
}
