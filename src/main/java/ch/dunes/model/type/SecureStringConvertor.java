/*
 * Converts strings to and from a hex text that mixes their character codes with random digits, and
 * displays a fixed mask instead of the value.
 */
package ch.dunes.model.type;

import ch.dunes.model.IObjectFactory;

import java.util.Random;

public class SecureStringConvertor implements Convertor, Displayable
{


  public Object toObject(String str, IObjectFactory factory, ConvertorContext context) throws ConvertorException
  {
    return decodeString(str);
  }




  public void toString(StringBuffer sb, Object value, ConvertorContext context)
  {
    sb.append(encodeString(value.toString()));  
  }
  
  
  
  
  
    
  /**
   * The output is the decimal length, then 'A', then max(length, 32) groups of three hex digits.
   * Each group is one random digit followed by a two-digit character code, and random codes 0-99
   * pad past the real text. Example: 'hi' gives '2A' plus 32 groups, 98 characters in all.
   */
  private static String encodeString(String clear)
  {  
    if (clear==null) return null;
    if (clear.length()==0) return "";      
    StringBuffer sb = new StringBuffer();
    Random r = new Random(System.currentTimeMillis());
    int poz = clear.length();
    int maxstr = poz;
    if (maxstr < 32) maxstr=32;
    
    sb.append(poz);
    sb.append("A");
    
    for (int i=0; i<maxstr; i++)
    {
      int add = 0;
      int ic = 0;
      if (i < clear.length()) 
      {
        ic = clear.charAt(i);
      } 
      else 
      {
        ic = Math.abs(r.nextInt()%100);
      }
      String hax=Integer.toHexString(ic);
      while (hax.length()<2) hax="0"+hax;
      sb.append(Integer.toHexString(Math.abs(r.nextInt()%16)));
      sb.append(hax);
    }
    return sb.toString().toUpperCase();
  }

    
    
  
  /**
   * The decimal prefix cannot contain 'A', so the first 'A' ends the length. Characters 2 and 3 of
   * each group are read until that many characters are collected, skipping the padding; input
   * shorter than 32 characters is rejected.
   */
  private static String decodeString(String encoded)
  {
    if (encoded==null) return null;
    if (encoded.length()==0) return "";
    StringBuffer sb = new StringBuffer();
    int len = encoded.length();
    if (len < 32) throw new IllegalArgumentException("SecureString too short or bad encoding !");
    
    int plen = encoded.indexOf('A');
    
    int reallen = Integer.parseInt(encoded.substring(0,plen));
    
    int i=plen+1;
    int c=0;
    while (c<reallen)
    {
      String hax = encoded.substring(i+1,i+3);
      sb.append((char)Integer.parseInt(hax,16));
      if (i<encoded.length()) i+=3;
      else break;
      c++;
    }
    return sb.toString();
  }

  public String toDisplayValue(String value)
  {
    return "*****************";
  }


  public String toDisplayValue(Object value)
  {
    return "*****************";
  }
  
  
  
  
  public static void main(String[] args) 
  {
    String strenc = encodeString("This is a single string !");
    System.out.println(strenc);
    String strdec = decodeString(strenc);
    System.out.println(strdec);
  }


}
