/*
 * Converts workflow attribute values between their string form and Java objects, and unwraps Rhino
 * scripting values into plain Java values. The static initializer loads the shared mappers before
 * any conversion runs. convertObjectToAttributeValue first flattens scripting values through the
 * recursive internalConvertFromScripting, then serializes the result with the shared
 * TypeConverter; convertAttributeValueToObject parses in the other direction. An unsupported type
 * is logged and yields null, while a ConvertorException propagates to the caller.
 */
package ch.dunes.workflow.engine.mbean;

import ch.dunes.model.IVSOFactory;
import ch.dunes.model.type.ConvertorContext;
import ch.dunes.model.type.ConvertorException;
import ch.dunes.model.type.TypeConverter;
import ch.dunes.model.type.UnsupportedTypeException;
import ch.dunes.scripting.jsmodel.Definitions;
import ch.dunes.scripting.jsmodel.JSObject;

import java.util.Enumeration;
import java.util.Hashtable;

import org.jboss.logging.Logger;
import org.mozilla.javascript.IdScriptableObject;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.Undefined;
import org.mozilla.javascript.Wrapper;

public class AttributesConverterHelper
{

   protected static Logger log = Logger.getLogger(AttributesConverterHelper.class);

   /**
    * Runs once at class load, so the mappers are in place before the first static conversion call.
    */
   static
   {
      // Force loading mappers
      Definitions.getSharedDefinition().loadMappers();
   }

   public static Object convertAttributeValueToObject(String val, String type, IVSOFactory factory)
         throws ConvertorException
   {
      Object result = null;
      // A null string gives null without consulting the converter.
      if (val == null)
         result = null;
      else
      {
         try
         {
            result = TypeConverter.getSharedConverter().toObject(type, val, factory);
         }
         catch (UnsupportedTypeException e)
         {
            // The error is swallowed and result stays null.
            log.error("Unable to convert attribute to object, type unsupported : " + type, e);
         }
      }
      return result;
   }

   public static Object convertFromScripting(Object o, ConvertorContext context) throws ConvertorException
   {
      // The top-level value has no containing object, so no reference is recorded for it.
      return internalConvertFromScripting(o, context, null);
   }

   /**
    * source represents the scripting object containing the value 'o'
    */
   private static Object internalConvertFromScripting(Object o, ConvertorContext context, Object source)
         throws ConvertorException
   {
      // Each nested value is registered in the context against the Hashtable or array it came
      // from.
      if (source != null)
         context.addReference(o, source);
      
      // Undefined becomes null, so none of the branches below apply to it.
      if (o instanceof Undefined)
         o = null;

      // Scriptable objects are converted first and Wrappers unwrapped next, so a wrapped
      // collection still reaches the Hashtable or array branches below.
      if (o instanceof IdScriptableObject)
      {
         o = Definitions.toJavaObject(o);
      }
      if (o instanceof Wrapper)
      {
         Wrapper wraper = (Wrapper) o;
         o = wraper.unwrap();
      }
      if (o instanceof Hashtable)
      {
         Hashtable oldOne = (Hashtable) o;
         // The copy keeps the original keys and converts only the values; the original table is
         // left unchanged.
         Hashtable newOne = new Hashtable();
         Enumeration keys = oldOne.keys();
         while (keys.hasMoreElements())
         {
            Object key = keys.nextElement();
            newOne.put(key, internalConvertFromScripting(oldOne.get(key), context, o));
         }
         o = newOne;
      }
      else if (o instanceof NativeArray)
      {
         NativeArray na = (NativeArray) o;
         // For example, a JavaScript array [1, undefined] becomes an Object[] of length 2 holding
         // 1 and null.
         o = new Object[(int) na.getLength()];
         for (int i = 0; i < (int) na.getLength(); i++)
         {
            ((Object[]) o)[i] = internalConvertFromScripting(na.get(i, null), context, o);
         }
      }
      else if (o instanceof Object[])
      {
         Object[] array = (Object[]) o;
         Object[] newOne = new Object[array.length];
         for (int i = 0; i < array.length; i++)
         {
            // Null elements are copied as null without recursing.
            if (array[i] != null)
               newOne[i] = internalConvertFromScripting(array[i], context, o);
            else
               newOne[i] = null;
         }
         o = newOne;
      }

      return o;
   }

   public static String convertObjectToAttributeValue(Object o, String type, ConvertorContext context)
         throws ConvertorException
   {
      o = convertFromScripting(o, context);

      String result = null;
      // A null value with no type gives null; a null value with an explicit type still goes to the
      // converter.
      if (o instanceof Undefined || (o == null && type == null))
         result = null;
      
      else
      {
         // A JSObject is replaced by its database object before serialization.
         if (o instanceof JSObject)
            o = ((JSObject) o).getDatabaseObject();
         else if (o instanceof Wrapper)
            o = ((Wrapper) o).unwrap();

         try
         {
            // Here o is non-null, because a null value with a null type took the earlier branch,
            // so getClass is reached only for real objects.
            if (type == null)
               type = TypeConverter.getSharedConverter().getBestMatchingTypeForClass(o.getClass());
            StringBuffer buff = new StringBuffer();
            TypeConverter.getSharedConverter().toString(buff, type, o, context);
            result = buff.toString();
         }
         catch (UnsupportedTypeException e)
         {
            // As in the parsing direction, an unsupported type is logged and the result stays
            // null.
            log.error("Unable to convert attribute to string, type unsupported : " + type, e);
         }
      }
      return result;
   }
   
   // For test
   public static void main(String[] args)
   {
      try
      {
         // Two tables that reference each other are encoded with type "any".
         Hashtable h1 = new Hashtable();
         Hashtable h2 = new Hashtable();
         h1.put("h2", h2);
         h2.put("h1", h1);
         
         String encoded = convertObjectToAttributeValue(h1, "any", new ConvertorContext());
         System.out.println("processing..");
         System.out.println("RET : " + h1);
         System.out.println("ENCODED : " + encoded);
      }
      catch (ConvertorException e)
      {
         e.printStackTrace();
      }
   }
}
