/*
 * Passes strings through unchanged in both directions. When writing, only String and Character
 * values produce text, and any other value appends nothing.
 */
package ch.dunes.model.type;

import ch.dunes.model.IObjectFactory;

public class StringConvertor implements Convertor
{

 


  public Object toObject(String str, IObjectFactory factory, ConvertorContext context) throws ConvertorException
  {
    return str == null ? null : str+"";
  }




  public void toString(StringBuffer sb, Object value, ConvertorContext context)
  {
    if (value instanceof String) 
    {
      sb.append((String) value);
    }
    else if (value instanceof Character)
    {
      sb.append(((Character) value).toString());
    }
  }
}
