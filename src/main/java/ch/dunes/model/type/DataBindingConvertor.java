/*
 * Convertor adapter that parses text into a DataBinding, writes a DataBinding back in its
 * name|query form, and gives short display text for either form.
 */
package ch.dunes.model.type;

import ch.dunes.model.IObjectFactory;

/**
 * String form : sourceParameterName|OGNL-query
 */
public class DataBindingConvertor implements Convertor, Displayable
{
    public static final String TYPE_VALUE = "__DefaultValue";

    /**
     * Null text yields null rather than an exception; runtime failures from parsing are rethrown
     * as ConvertorException carrying only the message.
     */
    public Object toObject(String stringValue, IObjectFactory holder, ConvertorContext context) throws ConvertorException
    {
        Object dest = null;
        if (stringValue != null)
        {
            try
            {
                dest = new DataBinding(stringValue);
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
        if (value instanceof DataBinding)
        {
            buf.append(((DataBinding) value).toStringValue());
        }
        else
        {
            throw new ConvertorException("Not a DataBinding");
        }
    }

    public String toDisplayValue(String stringValue)
    {
        String dest = stringValue;
        // Shows only what follows the last '|': "src|a.b" displays as "a.b", and text without a
        // delimiter is returned as is. The argument must not be null.
        int index = stringValue.lastIndexOf(DataBinding.DELIMITER);
        if (index != -1 && index < stringValue.length())
        {
            dest = stringValue.substring(index + 1);
        }
        return dest;
    }

    public String toDisplayValue(Object value)
    {
        String ret = "";
        if (value instanceof DataBinding)
        {
            ret = ((DataBinding) value).toDisplayValue();
        }
        return ret;

    }
}
