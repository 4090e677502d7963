/*
 * Stores paths as plain text: reading returns the string itself, with null becoming the text
 * "null", and writing emits the value's toString, or "__NULL__" for null.
 */
package ch.dunes.model.type;

import ch.dunes.model.IObjectFactory;

public class PathConvertor implements Convertor
{
    public Object toObject(String str, IObjectFactory holder, ConvertorContext context) throws ConvertorException
    {
        return "" + str;
    }

    public void toString(StringBuffer buf, Object v, ConvertorContext context)
    {
        if (v != null)
        {
            buf.append(v.toString());
        }
        else
        {
            buf.append("__NULL__");
        }
    }

}
