/*
 * Validates a parameter by evaluating an expression held in the qualifier, with the value under
 * test exposed to it as "__current". The result decides the outcome. Boolean true passes and
 * Boolean false fails with a generic message. Any other non-empty result becomes the error
 * message, and null or an empty string passes. Any exception raised during evaluation is reported
 * as an OGNL error for the parameter.
 */
package ch.dunes.model.type.qualifier;

import ch.dunes.model.IObjectFactory;
import ch.dunes.model.IParameter;
import ch.dunes.model.type.ConvertorContext;
import ch.dunes.model.type.TypeQualifier;
import ch.dunes.model.type.TypeQualifierValidationException;
import ch.dunes.model.type.TypeQualifierValue;
import ch.dunes.util.Localizator;

import java.util.HashMap;
import java.util.Map;

/**
 * Validation done by OGNL expression
 * Return value is 'true' for a valid object 
 * or a String defining the message error
 */
public class TQOgnlValidator implements TypeQualifier
{
   private static final Localizator _localizator = new Localizator(TQOgnlValidator.class.getClassLoader(), "ch.dunes.model.type.qualifier.TypeQualifiers");
   
   /* (non-Javadoc)
    * @see ch.dunes.model.type.TypeQualifier#getEditorType(java.lang.String)
    */
   public String getEditorType(String valueType)
   {
      return "String";
   }

   public TypeQualifierValue[] getEditorQualifierValues()
   {
      return null;
   }

   /* (non-Javadoc)
    * @see ch.dunes.model.type.TypeQualifier#getDisplayName()
    */
   public String getDisplayName()
   {
      return _localizator.getResourceString("TQOgnlValidator.display");
   }

   /* (non-Javadoc)
    * @see ch.dunes.model.type.TypeQualifier#getName()
    */
   public String getName()
   {
      return "ognlValidator";
   }

   /* (non-Javadoc)
    * @see ch.dunes.model.type.TypeQualifier#getDescription()
    */
   public String getDescription()
   {
      return _localizator.getResourceString("TQOgnlValidator.description");
   }

   public void validateObject(TypeQualifierValue qualifier, IParameter parameter, Object in, IObjectFactory factory, Map<String, ?> environement) throws TypeQualifierValidationException
   {
      try
      {
         Object value = null;
         Map<String, Object> ht;
         if(environement != null)
         {
            // The environment is copied so that adding "__current" never changes the caller's map.
            ht = new HashMap<String, Object>(environement);
         }
         else
         {
            ht = new HashMap<String, Object>();
         }
         ht.put("__current", in);
         

         // Evaluated in Remote converter mode against the copied map, so the expression sees the
         // input under "__current" along with every environment entry.
         value = qualifier.getValue(factory, ht, false, new ConvertorContext(ConvertorContext.Mode.Remote));
         if(value != null && value instanceof Boolean)
         {
            if((Boolean)value)
            {
               return;
            }
            else
            {
               throw new TypeQualifierValidationException("Not valid", "Parameter is not valid", parameter.getName());
            }
         }
         else if(value != null && value.toString().length() > 0)
         {
            throw new TypeQualifierValidationException(value.toString(), value.toString(), parameter.getName());
         }
      }
      catch (TypeQualifierValidationException e)
      {
         // This handler comes before the generic one so the exceptions built above keep their
         // messages instead of being wrapped as OGNL errors.
         throw e;
      }
      catch (Exception e)
      {
         throw new TypeQualifierValidationException("OGNL invocation error : " + e.getMessage(), "OGNL error : " + e.getMessage(), parameter.getName());
      }
   }

   /**
    * Only simple types are valid
    */
   public boolean isValidInArray()
   {
      return false;
   }
   
   /* (non-Javadoc)
    * @see ch.dunes.model.type.TypeQualifier#getEditionModeMask()
    */
   public int getEditionModeMask()
   {
      return 2;
   }

   public TypeQualifierValue createDefaultValue()
   {
      // The default is an expression value of type "String" whose expression text is empty.
      return TypeQualifierValue.createOgnlTypeQualifierValue(this, "String", "");
   }
   
   public boolean isValidator()
   {
      // Returns true, unlike the presentation qualifiers in this package whose validateObject does
      // nothing.
      return true;
   }
}
