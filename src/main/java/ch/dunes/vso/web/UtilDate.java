/*
 * Static helpers that move between Date and Calendar, pad numbers to two digits, and check whether
 * text fits a time or day field. convert turns a request string into a typed value. "Date" is read
 * as epoch milliseconds, and every other type goes through StringRepresentation in remote
 * convertor mode.
 */
package ch.dunes.vso.web;

import ch.dunes.model.StringRepresentation;
import ch.dunes.model.client.VSOFactoryClient;
import ch.dunes.model.type.ConvertorContext;
import ch.dunes.model.type.ConvertorException;
import ch.dunes.model.type.SecureStringConvertor;
import ch.dunes.model.type.UnsupportedTypeException;

import java.util.Calendar;
import java.util.Date;

import org.jboss.logging.Logger;

public class UtilDate
{
	private static final Logger log = Logger.getLogger(UtilDate.class);
	
	/**
	 * One week in seconds: 604800.
	 */
	public static final int ONE_WEEK = 7 * 24 * 3600;
	
    public static Calendar Convert(Date d)
    {
        Calendar c = Calendar.getInstance();
        c.setTime(d);
        return c;
    }
    
    public static Date Convert(Calendar c)
    {
        return c.getTime();
    }

    public static String to2digits(int number)
    {
        String n = Integer.toString(number);
        // Only single-character results are padded: 5 gives "05", while 12 and -5 are returned as
        // they are.
        if (n.length() == 1) return "0" + n;
        return n;
    }

    public static boolean isHour(String value)
    {
        try
        {
            int s = Integer.parseInt(value);
            // Both ends are inclusive, so 24 passes. Null or non-integer text fails parsing and
            // returns false.
            if (s < 0 || s >  24) return false;
            return true;
        }
        catch(Exception e)
        {
            return false;
        }
    }

    public static boolean isSecondOrMinute(String value)
    {
        try
        {
            int s = Integer.parseInt(value);
            // Both ends are inclusive, so 60 is accepted.
            if (s < 0 || s >  60) return false;
            return true;
        }
        catch(Exception e)
        {
            return false;
        }
    }
    
    public static boolean isNumber(String value)
    {
        try
        {
        	// Float parsing also accepts forms such as "1.5" and "1e3".
        	Float.parseFloat(value);
            return true;
        }
        catch(Exception e)
        {
            return false;
        }
    }    

    public static boolean isDay(String value)
    {
        try
        {
            int s = Integer.parseInt(value);
            // Only the range 1 to 31 is checked; the day is not compared against any month.
            if (s < 1 || s > 31) return false;
            return true;
        }
        catch(Exception e)
        {
            return false;
        }
    }
    
    public static Object convert(String value, boolean isArray, String type, VSOFactoryClient factory)
    {
    	Object o = null;
    	// A SecureString value is replaced by the text that SecureStringConvertor writes for it
    	// before any other conversion.
    	if (type.equalsIgnoreCase("SecureString") && value != null)
        	{
    			StringBuffer buffer = new StringBuffer();
        		new SecureStringConvertor().toString(buffer, value, null);
        		value = buffer.toString();
    		}
        if (type.equalsIgnoreCase("Date"))
            o = new Date(Long.parseLong(value));
        else
        {
        	final StringRepresentation sr = StringRepresentation.getFromUrlParameterOrStringValue(type, value, factory);        		
			try
			{
				// Conversion failures are logged, and null is returned instead of an exception.
				o = sr.fetchObjectValue(factory, new ConvertorContext(ConvertorContext.Mode.Remote));
			}
			catch (UnsupportedTypeException e)
			{
				log.error("Unsupported error when trying to convert string to '" + type + "' value. (value=" + value + ")", e);
			}
			catch (ConvertorException e)
			{
				log.error("Error when trying to convert string to '" + type + "' value (value=" + value + ")", e);
			}
        }
    	return o;
    }
}
