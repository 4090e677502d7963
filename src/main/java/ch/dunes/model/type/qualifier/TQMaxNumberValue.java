/*
 * Checks that a parameter's numeric value does not exceed a limit held in a TypeQualifierValue,
 * and reports non-numeric input or a failure to resolve the limit as validation errors. The editor
 * methods (editor type, display name, description, default value) describe how the limit is
 * entered, while validateObject does the check each time the qualifier is applied. Display texts
 * come from the shared TypeQualifiers resource bundle through a static Localizator.
 */
package ch.dunes.model.type.qualifier;

import ch.dunes.model.IObjectFactory;
import ch.dunes.model.IParameter;
import ch.dunes.model.type.TypeConverter;
import ch.dunes.model.type.TypeQualifier;
import ch.dunes.model.type.TypeQualifierValidationException;
import ch.dunes.model.type.TypeQualifierValue;
import ch.dunes.util.Localizator;

import java.util.Map;

import org.jboss.logging.Logger;

/**
 * Define the maximum admited value for a number type
 */
public class TQMaxNumberValue implements TypeQualifier
{
   private static final Localizator _localizator = new Localizator(TQMaxNumberValue.class.getClassLoader(), "ch.dunes.model.type.qualifier.TypeQualifiers");
   
   protected Logger log = Logger.getLogger( TQMaxNumberValue.class );
   /**
    * Empty and shared by all instances, so the editor for the limit gets no nested qualifiers.
    */
   private static TypeQualifierValue[] QUALIFIERS = {  };
   
   /* (non-Javadoc)
    * @see ch.dunes.model.type.TypeQualifier#getEditorType(java.lang.String)
    */
   public String getEditorType(String valueType)
   {
      return "Number";
   }

   public TypeQualifierValue[] getEditorQualifierValues()
   {
      return QUALIFIERS;
   }

   /* (non-Javadoc)
    * @see ch.dunes.model.type.TypeQualifier#getDisplayName()
    */
   public String getDisplayName()
   {
      return _localizator.getResourceString("TQMaxNumberValue.display");
   }

   /* (non-Javadoc)
    * @see ch.dunes.model.type.TypeQualifier#getName()
    */
   public String getName()
   {
      return "maxNumberValue";
   }

   /* (non-Javadoc)
    * @see ch.dunes.model.type.TypeQualifier#getDescription()
    */
   public String getDescription()
   {
      return _localizator.getResourceString("TQMaxNumberValue.description");
   }

   /**
    * The limit is resolved on every call through getDoubleValue, so it can depend on the factory
    * and the environment. A null or NULL_OBJECT input counts as 0: it fails against a limit of -5
    * and passes against 100. Input "150" against a limit of 100 throws the range error, and "abc"
    * makes parseDouble throw NumberFormatException, which is reported as "Not a number".
    */
   public void validateObject(TypeQualifierValue qualifier, IParameter parameter, Object in, IObjectFactory factory, Map<String, ?> environement) throws TypeQualifierValidationException
   {
      double maxNumberValue = 0;
      try
      {
         maxNumberValue = qualifier.getDoubleValue(factory, environement);
         double value = 0;
         if(in != null && !TypeConverter.NULL_OBJECT.equals(in))
            value = Double.parseDouble(in.toString());
         
         if(value > maxNumberValue)
         {
            throw new TypeQualifierValidationException("This field must be equal to or lower than " + maxNumberValue,
                                                       "Value too high, maximum value is " + maxNumberValue,
                                                       parameter.getName());
         }
      }
      catch (NumberFormatException e)
      {
         throw new TypeQualifierValidationException("Not a number", "Not a number", parameter.getName());
      }
      catch (TypeQualifierValidationException e)
      {
         // This handler comes before the generic Exception handler so the range error keeps its
         // own message instead of being wrapped as an OGNL error.
         throw e;
      }
      catch (Exception e)
      {
         // Any other exception, such as one raised while resolving the limit, is reported as an
         // OGNL error that carries the original message.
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
      return 3;
   }

   public TypeQualifierValue createDefaultValue()
   {
      // The default limit is 100, stored as a static Integer value.
      return TypeQualifierValue.createStaticTypeQualifierValue(this, new Integer(100));
   }
   
   public boolean isValidator()
   {
      return true;
   }
}
