/*
 * Converts a RecurrencePattern to and from text of the form cycle@pattern.
 */
package ch.dunes.model.type;

import ch.dunes.model.IObjectFactory;
import ch.dunes.util.RecurrencePattern;

import java.text.ParseException;

public class RecurrencePatternConvertor implements Convertor 
{

  /**
   * Null input gives null. The text is split at the first '@', so 'X@Y@Z' gives cycle 'X' and
   * pattern 'Y@Z'. Text without '@' throws, and a ParseException from the constructor becomes a
   * ConvertorException.
   */
  public Object toObject(String str, IObjectFactory factory, ConvertorContext context) throws ConvertorException 
  {
    if (str == null) return null;
    
    int st1_position = str.indexOf("@");
    String cycle = null;
    String pattern = null;
    try
    {
      if (st1_position != -1)
      {
        cycle = str.substring(0,st1_position);
        pattern = str.substring(st1_position+1);
        
        return new RecurrencePattern(pattern,cycle);
      } 
      else
      {
        throw new ConvertorException("Wrong pattern, no cycle found");
      }
    }
    catch (ParseException e) 
    {
      throw new ConvertorException("Wrong pattern : "+e.getMessage());
    }
  }

  /**
   * Any other value type appends nothing.
   */
  public void toString(StringBuffer sb, Object value, ConvertorContext context) 
  {
    if (value instanceof RecurrencePattern) 
    {
      String pattern = ((RecurrencePattern) value).getPattern();
      String cycle = ((RecurrencePattern) value).getCycle();
      sb.append(cycle+"@"+pattern);
    }
  }

}
