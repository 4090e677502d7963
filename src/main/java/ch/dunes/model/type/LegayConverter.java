/*
 * Forwards every conversion to a parent TypeConverter under the fixed type name newType, so
 * another type name can reuse the convertor registered for newType. An unknown newType surfaces as
 * a ConvertorException that names it.
 */
package ch.dunes.model.type;

import ch.dunes.model.IObjectFactory;
import ch.dunes.model.sdk.FinderResult;

public class LegayConverter implements Convertor, Displayable
{
    private TypeConverter parentConvertor;
    private String newType;

    public LegayConverter(TypeConverter parentConvertor, String newType)
    {
        this.parentConvertor = parentConvertor;
        this.newType = newType;
    }

    public Object toObject(String str, IObjectFactory holder, ConvertorContext context) throws ConvertorException
    {
        try
        {
            return parentConvertor.toObject(newType, str, holder, context);
        }
        catch (UnsupportedTypeException e)
        {
            throw new ConvertorException("Legacy convertion mapping error, unknown new type : " + newType);
        }
    }

    public void toString(StringBuffer buf, Object v, ConvertorContext context) throws ConvertorException
    {
        try
        {
            parentConvertor.toString(buf, newType, v, context);
        }
        catch (UnsupportedTypeException e)
        {
            throw new ConvertorException("Legacy convertion mapping error, unknown new type : " + newType);
        }
    }

    public String toDisplayValue(String stringObject)
    {
        return parentConvertor.toDisplayValue(newType, stringObject);
    }

    /**
     * FinderResult values show their own display name; all other values go through the parent's
     * display lookup, which takes no type name.
     */
    public String toDisplayValue(Object obj)
    {
        if (obj instanceof FinderResult)
        {
            return ((FinderResult) obj).getDisplayName();
        }
        else
        {
            return parentConvertor.toDisplayValue(obj);
        }
    }

}
