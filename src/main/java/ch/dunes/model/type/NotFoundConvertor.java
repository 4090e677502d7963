/*
 * Handles NotFoundObject placeholders. Writing emits the original text, so an unresolved reference
 * survives a save. Display always shows "NOT FOUND", and reading always throws.
 */
package ch.dunes.model.type;

import ch.dunes.model.IObjectFactory;

public class NotFoundConvertor implements Convertor, Displayable
{
    public Object toObject(String str, IObjectFactory holder, ConvertorContext context) throws ConvertorException
    {
        throw new ConvertorException("Should never be called");
    }

    public void toString(StringBuffer buf, Object v, ConvertorContext context) throws ConvertorException
    {
        // The value must be a NotFoundObject; anything else fails with ClassCastException.
        buf.append(((NotFoundObject) v).getOriginalStringRepresentation());
    }

    public String toDisplayValue(String stringObject)
    {
        return NotFoundObject.NOT_FOUND_TITLE;
    }

    public String toDisplayValue(Object obj)
    {
        return NotFoundObject.NOT_FOUND_TITLE;
    }

}
