/*
 * Checks that a parameter's numeric value is at least a minimum held in a TypeQualifierValue, and
 * reports non-numeric input or a failure to resolve the minimum as validation errors. The editor
 * methods supply the number editor, the localized texts and a default of 0, while validateObject
 * does the comparison each time the qualifier is applied. Texts come from the shared
 * TypeQualifiers bundle through a static Localizator.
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

/**
 * Define the minimum admited value for a number type
 */
public class TQMinNumberValue implements TypeQualifier
{
   private static final Localizator _localizator = new Localizator(TQMinNumberValue.class.getClassLoader(), "ch.dunes.model.type.qualifier.TypeQualifiers");
   
   /**
    * Empty and shared by all instances, so the minimum's editor gets no nested qualifiers.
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
      return _localizator.getResourceString("TQMinNumberValue.display");
   }

   /* (non-Javadoc)
    * @see ch.dunes.model.type.TypeQualifier#getName()
    */
   public String getName()
   {
      return "minNumberValue";
   }

   /* (non-Javadoc)
    * @see ch.dunes.model.type.TypeQualifier#getDescription()
    */
   public String getDescription()
   {
      return _localizator.getResourceString("TQMinNumberValue.description");
   }

   /**
    * The minimum is resolved on every call through getDoubleValue. A null or NULL_OBJECT input is
    * read as 0, so it fails against a minimum of 5 but passes against 0. Input "-3" against 0
    * throws the range error, and "abc" makes parseDouble throw NumberFormatException, which is
    * reported as "Not a number".
    */
   public void validateObject(TypeQualifierValue qualifier, IParameter parameter, Object in, IObjectFactory factory, Map<String, ?> environement) throws TypeQualifierValidationException
   {
      double minNumberValue = 0;
      try
      {
         minNumberValue = qualifier.getDoubleValue(factory, environement);
         double value = 0;
         if(in != null && !TypeConverter.NULL_OBJECT.equals(in))
            value = Double.parseDouble(in.toString());
         
         if(value < minNumberValue)
         {
            throw new TypeQualifierValidationException("This field must be equal to or greater than " + minNumberValue,
                                                       "Value too low, minimum value is " + minNumberValue,
                                                       parameter.getName());
         }
      }
      catch (NumberFormatException e)
      {
         throw new TypeQualifierValidationException("Not a number", "Not a number", parameter.getName());
      }
      catch (TypeQualifierValidationException e)
      {
         // This handler comes before the generic Exception handler so the range error is not
         // wrapped as an OGNL error.
         throw e;
      }
      catch (Exception e)
      {
         // Any other exception, such as one raised while resolving the minimum, becomes an OGNL
         // error that carries the original message.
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
      // The default minimum is 0, so with the default a null input (read as 0) passes and any
      // negative number fails.
      return TypeQualifierValue.createStaticTypeQualifierValue(this, new Integer(0));
   }
   
   public boolean isValidator()
   {
      return true;
   }
}
