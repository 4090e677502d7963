/*
 * Converts between dates and their stored text by handing both directions to TimeHelper, and
 * formats dates for display with the default locale's date-time format.
 */
package ch.dunes.model.type;

import ch.dunes.model.IObjectFactory;
import ch.dunes.util.TimeHelper;

import java.text.DateFormat;
import java.util.Date;

public class DateConvertor implements Convertor, Displayable
{
    public Object toObject(String str, IObjectFactory holder, ConvertorContext context) throws ConvertorException
    {
        return TimeHelper.dateFromString(str);
    }

    public void toString(StringBuffer buf, Object date, ConvertorContext context)
    {
        buf.append(TimeHelper.stringFromDate(date));
    }

    /**
     * Null text, a parse failure (logged to standard error) or a null parse result all give an
     * empty string, so display never fails on bad stored text.
     */
    public String toDisplayValue(String stringObject)
    {
        Date date = null;
        if (stringObject == null)
        {
            return "";
        }
        try
        {
            date = (Date) toObject(stringObject, null, null);
        }
        catch (ConvertorException e)
        {
            System.err.println("Date convertion error : " + e);
        }
        if (date == null)
        {
            return "";
        }
        return toDisplayValue(date);
    }

    public String toDisplayValue(Object obj)
    {
        if (obj instanceof Date)
        {
            return DateFormat.getDateTimeInstance().format(obj);
        }
        else
        {
            return "";
        }
    }
}
