/*
 * Parses numeric text into a Double and writes numbers back with their toString. Any parse
 * failure, including null text, yields null instead of an exception; "42" becomes 42.0 and is
 * written back as "42.0".
 */
package ch.dunes.model.type;

import ch.dunes.model.IObjectFactory;

public class NumberConvertor implements Convertor
{
    public Object toObject(String str, IObjectFactory holder, ConvertorContext context) throws ConvertorException
    {
        return bestMatchingNumberObject(str);
    }

    /**
     * The value must not be null.
     */
    public void toString(StringBuffer buf, Object object, ConvertorContext context)
    {
        buf.append(object.toString());
    }

    public static Object bestMatchingNumberObject(String stringRepr)
    {
        Object dest = null;
        try
        {
            Double doubleValue = Double.valueOf(stringRepr);
            dest = bestMatchingNumber(doubleValue);
        }
        catch (Exception e)
        {
            dest = null;
        }
        return dest;
    }

    public static Object bestMatchingNumber(double doubleValue)
    {
        return Double.valueOf(doubleValue);

    }

}
