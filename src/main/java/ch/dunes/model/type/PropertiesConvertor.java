/*
 * Converts a Hashtable to and from flat text, handing every entry value to the shared
 * TypeConverter. PropertiesWriter emits #[#, then key#=#type#value entries joined by #+#, then
 * #]#. PropertiesReader checks the outer markers and takes the enclosed body. It splits entries
 * only at separators outside nested #[#...#]# runs, counting marker depth, then rebuilds each
 * value from its type prefix. One ConvertorContext is passed through every conversion, including
 * nested ones.
 */
package ch.dunes.model.type;

import ch.dunes.model.IObjectFactory;
import ch.dunes.util.CallTimer;
import ch.dunes.util.MalformedURIException;
import ch.dunes.util.URI;

import java.util.Enumeration;
import java.util.Hashtable;

public class PropertiesConvertor implements Convertor, Displayable
{

  /**
   * START and END enclose a table, EQUAL follows each key, SEP divides entries, and TYPESEP ends
   * the type name at its first occurrence in a value.
   */
  private static final String START = "#[#";
  private static final String END = "#]#";
  private static final String EQUAL = "#=#";
  private static final String SEP = "#+#";
  private static final String TYPESEP = "#";
  
  
  
  /**
   * Yields null for null, short or unbracketed text. An unknown value type becomes a
   * ConvertorException, while a missing closing marker escapes as an IndexOutOfBoundsException.
   */
  public Object toObject(String value, IObjectFactory factory, ConvertorContext context) throws ConvertorException
  {  
    PropertiesReader reader = new PropertiesReader(factory);    
    
    try 
    {
      return reader.read(value, context);
    } 
    catch (UnsupportedTypeException e) 
    {
      throw new ConvertorException("Unable to convert Array, unknown type : "+e.getType());
    }      

  }



  /**
   * Non-Hashtable values print a message and append the __NULL__ marker instead of throwing.
   */
  public void toString(StringBuffer sb, Object value, ConvertorContext context) throws ConvertorException
  {
    if (value instanceof Hashtable)
    {
      Hashtable map = (Hashtable) value;

      try 
      {
        new PropertiesWriter().write(map,sb, context);
      } 
      catch (UnsupportedTypeException e) 
      {
        throw new ConvertorException("Unable to convert Properties, unknown type : "+e.getType());
      }      
    }
    else
    {
      System.out.println("Convertion error : "+value+" - "+value.getClass()+" Not a properties");
      sb.append("__NULL__");
    }
  }

  
  public String toDisplayValue(String value)
  {
    return "Properties";
  }


  public String toDisplayValue(Object value)
  {
    return "Properties";
  }

  

  /**
   * Each level below maxlevels adds maxperlevel child tables, and each bottom table gets
   * value_<maxlevels>=final. With 5 and 5, one call makes 5^5 = 3125 bottom tables.
   */
  private static void addPerLevel(Hashtable ht, int maxlevels, int currlevel, int maxperlevel)
  {
    // Are we at the bottom ?
    if (currlevel >= maxlevels)
    {
      ht.put("value_"+currlevel,"final");
      return;
    }
    
    // Go down !
    for (int i=0; i<maxperlevel; i++) 
    {
      Hashtable hti = new Hashtable();
      ht.put("level_"+currlevel+"_elm_"+i,hti);
      addPerLevel(hti, maxlevels, currlevel+1, maxperlevel);
    }
  }
  
  
  
  
  /**
   * Times building ten such trees, writing them to text and parsing the text back, printing each
   * duration.
   */
  public static void main(String[] args) 
  {
    CallTimer ct = new CallTimer();
    ct.markStart();
    Hashtable map = new Hashtable();
    int i;
    
    for (i=0; i<10; i++) 
    {
      Hashtable ht = new Hashtable();
      map.put("name_"+i, ht);
      addPerLevel(ht,5, 0, 5);
    }
    
    ct.markEnd();
    System.out.println(ct.getTotalTime()+" ms to create");

    PropertiesConvertor pc = new PropertiesConvertor();
    try 
    {
      ct = new CallTimer();
      ct.markStart();
      StringBuffer sb = new StringBuffer();
      pc.toString(sb, map, new ConvertorContext());
      String strmap = sb.toString();  
      ct.markEnd();
      System.out.println(ct.getTotalTime()+" ms to convert TO string");
      
      ct = new CallTimer();
      ct.markStart();
      // The null factory reaches each value converter.
      Hashtable ht2 = (Hashtable) pc.toObject(strmap, null, new ConvertorContext());
      ct.markEnd();
      System.out.println(ct.getTotalTime()+" ms to convert FROM string");
      System.out.println("");
    } 
    catch (ConvertorException e) 
    {
      e.printStackTrace();
    }
  }
  
 
  /**
   * Prints nested tables recursively and hands Object[] values to ArrayConvertor.dumpArray;
   * non-String keys throw ClassCastException.
   */
  public static void dumpTable(Hashtable map)
  {
    System.out.println("{");
    Enumeration keys = map.keys();
    while (keys.hasMoreElements()) 
    {
      String key = (String) keys.nextElement();
      Object value = map.get(key);
      if (value instanceof Object[]) 
      {
        System.out.print(key+"==");
        ArrayConvertor.dumpArray((Object[]) value);
      }
      else if (value instanceof Hashtable) 
      {
        System.out.print(key+"==");
        dumpTable((Hashtable) value);
      }
      else 
      {
        System.out.print(key+"=="+value);
      }
      System.out.println(";");
    }
    System.out.println("}");
  }
  



  //---------------------------------------------------------------------------------------------------------------------------------------------------  
  //------------------------------------------ PropertiesReader --------------------------------------------------------------------------------------
  //---------------------------------------------------------------------------------------------------------------------------------------------------  
  //---------------------------------------------------------------------------------------------------------------------------------------------------  
  private static class PropertiesReader
  {
    /**
     * Passed to every value conversion; it is null when called from main.
     */
    private IObjectFactory _factory;
    

    public PropertiesReader(IObjectFactory f)
    {
      _factory = f;
    }

    /**
     * '#[##]#' (length 6) gives an empty table. '#[#]#' passes both marker tests because the
     * markers overlap, but it fails the length test and gives null.
     */
    public Object read(String sobj,ConvertorContext context) throws UnsupportedTypeException, ConvertorException
    {
      
      if (sobj != null && sobj.length() > 5 && sobj.startsWith(START) && sobj.endsWith(END)) 
      {
        Hashtable res = (Hashtable) readString(sobj,context);
        if (res != null) {
          return res;
        }
        
      }
      return null;
    }

    
    /**
     * Returns the index just past the END that takes depth below zero, or -1; each START raises
     * depth and each END lowers it. Example: in 'x#=#p#[#a#]##]#' from 0, the START at 5 gives
     * depth 1, the END at 9 gives 0, and the END at 12 returns 15.
     */
    private int findNextEnd(String s, int cfrom)
    {
      int level=0;
      int i=cfrom;
      while (i<s.length()) 
      {
        if (s.regionMatches(i,START,0,START.length())) 
        {
          level++;
        }
        else if (s.regionMatches(i,END,0,END.length())) 
        {
          level--;
          if (level<0) return i+END.length();
        }
        i++;
      }
      return -1;
    }
    
    
    
    /**
     * Uses the same depth count, but returns the first SEP at depth zero, or -1 when the text ends
     * or an END closes the enclosing level first.
     */
    private int findNextSep(String s, int cfrom)
    {
      int level=0;
      int i=cfrom;
      while (i<s.length()) 
      {
        if (s.regionMatches(i,START,0,START.length())) 
        {
          level++;
        }
        else if (s.regionMatches(i,END,0,END.length())) 
        {
          level--;
          if (level<0) return -1;
        }
        else if (s.regionMatches(i,SEP,0,SEP.length())) 
        {
          if (level<=0) return i;
        }
        i++;
      }
      return -1;
    }
    
    
    
    /**
     * Splits a body into entries and stores each decoded value; a null value removes its key, and
     * a repeated key keeps the last value. Example: 'a#=#t#x#+#b#=#u#y' finds SEP at 7, so 'a'
     * gets 't#x' and parsing resumes at 10; then 'b' gets 'u#y' to the end.
     */
    private void appendTableValue(Hashtable map, String value, ConvertorContext context) throws UnsupportedTypeException, ConvertorException
    {
      String src = value;
      
      int from=0;
      int eql=-1;
      int end=-1;
      String key=null;
      String val=null;
      
      while (from<value.length()) 
      {
        // A plain indexOf is enough for EQUAL because a key comes before any nested value; a chunk
        // without EQUAL throws.
        eql = src.indexOf(EQUAL,from); 
        end = findNextSep(src, from);
        String src2=src;
        
        if (eql>-1) 
        {
          key = src.substring(from,eql);
          if (end>-1) 
          {
            val = src.substring(eql+EQUAL.length(),end);            // ok - MIDDLE OF LINE - eql(+EQUAL) -> end
            from=end+SEP.length();
          }
          else 
          {
            val = src.substring(eql+EQUAL.length());                // ok - END OF LINE - eql(+EQUAL) -> END
            from=value.length();
          }
          Object objval = getObjectFromString(val,context);
          if (objval != null) 
          {
            map.put(key,objval);
          }
          else 
          {
            map.remove(key);
          }
        }
        else 
        {
          throw new ConvertorException("Properties key without value !");        
        }
        
      }
    }
    
    
    
    /**
     * Buffers characters until they end in a marker. On START, the body up to the matching END is
     * parsed as one table and scanning resumes after that END. An END seen first parses the chunk
     * and stops, and a SEP flushes chunks longer than one character. Leftover buffer text is
     * parsed last.
     */
    public Object readString(String s,ConvertorContext context) throws UnsupportedTypeException, ConvertorException
    {
      int i=0;
      StringBuffer sb=new StringBuffer();
      Hashtable ht = new Hashtable();

      boolean go=false;
      while (i<s.length() && !go) 
      {
        sb.append(s.charAt(i));
        i++;

        if (sb.toString().endsWith(START)) 
        {
          int endat = findNextEnd(s,i);
          if (endat != -1) 
          {
            String newval = s.substring(i,endat-END.length());
            appendTableValue(ht,newval, context);            
            i=endat;
            sb = new StringBuffer();
          }
          else 
          {
            // This is not a ConvertorException, so toObject lets it pass unwrapped.
            throw new IndexOutOfBoundsException("-1");
          }
        }
        else if (sb.toString().endsWith(END))  
        {
          String sv = sb.toString().substring(0,sb.length()-END.length()); 
          appendTableValue(ht,sv, context);
          go=true;
        }
        else if (sb.toString().endsWith(SEP))  
        {
          String sv = sb.toString().substring(0,sb.length()-SEP.length());
          if (sv.length()>1) 
          {
            appendTableValue(ht,sv, context);
          }
          sb = new StringBuffer();
        }
      }
      
      if (sb != null && sb.length()>0) 
      {
        appendTableValue(ht,sb.toString(), context);
        sb = new StringBuffer();
      }
      return ht;
    }
    


    private Object getObjectFromString(String val, ConvertorContext context) throws UnsupportedTypeException, ConvertorException
    {
      // Splits at the first '#': 't#x#y' gives type 't' and value 'x#y'. Without any '#',
      // substring throws StringIndexOutOfBoundsException.
      int idx = val.indexOf(TYPESEP,0);
      String typ = val.substring(0,idx);
      String rst = val.substring(idx+1);
      // For FinderResult, the type becomes the object name from the value parsed as a URI; a
      // malformed URI prints a stack trace and keeps FinderResult.
      if (typ.equalsIgnoreCase("FinderResult")) 
      {
        try 
        {
          URI uri = new URI(rst);
          // Get the class !
          typ = uri.getDunesObjectName();
        }
        catch (MalformedURIException e)
        {
          e.printStackTrace();
        }
      }
      return TypeConverter.getSharedConverter().toObject(typ,rst,_factory, context);
    }



  }

  

  //---------------------------------------------------------------------------------------------------------------------------------------------------  
  //------------------------------------------ PropertiesWriter --------------------------------------------------------------------------------------
  //---------------------------------------------------------------------------------------------------------------------------------------------------  
  //---------------------------------------------------------------------------------------------------------------------------------------------------  
  private static class PropertiesWriter
  {
    public PropertiesWriter()
    {
    }

    
    /**
     * Entries follow Hashtable enumeration order with SEP only between them, so an empty table
     * writes '#[##]#'. Each value is registered in the context against this table and typed by the
     * shared converter's best match, or 'any'. Values are appended without escaping, leaving
     * nested markers for the reader's depth count.
     */
    public void write(Hashtable value, StringBuffer sb, ConvertorContext context) throws UnsupportedTypeException, ConvertorException
    {
      String strtype = null;
      sb.append(START);              
      
      Enumeration k =value.keys();
      
      
      while (k.hasMoreElements()) 
      {
        String key = (String) k.nextElement();
        Object el = value.get(key);
        context.addReference(el, value);
        strtype = TypeConverter.getSharedConverter().getBestMatchingTypeForObject(el);
        if (strtype == null) strtype = "any";
        if (strtype == null) throw new UnsupportedTypeException("Map is unable to convert object value of class : "+el.getClass());
        sb.append(key);
        sb.append(EQUAL);
        sb.append(strtype+TYPESEP);
        TypeConverter.getSharedConverter().toString(sb,strtype,el,context);
        if (k.hasMoreElements()) sb.append(SEP);
      }
      sb.append(END);
    }




  }
  

  //---------------------------------------------------------------------------------------------------------------------------------------------------  
  //------------------------------------------ PropertiesToken ---------------------------------------------------------------------------------------
  //---------------------------------------------------------------------------------------------------------------------------------------------------  
  //---------------------------------------------------------------------------------------------------------------------------------------------------  
  public static class PropertiesToken 
  {
    public String key;
    public String type;
    public String value;
    
    /**
     * Leaves value null.
     */
    public PropertiesToken(String key, String type)
    {
      this(key,type,null);
    }
    
    public PropertiesToken(String key, String type, String value)
    {
      this.key = key;
      this.type = type;
      this.value = value;
    }
  }

  
  
}
