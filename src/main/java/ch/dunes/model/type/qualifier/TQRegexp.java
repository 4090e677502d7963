/*
 * Checks that a parameter's text fully matches a regular expression held in the qualifier, with an
 * optional custom error message. The qualifier value is resolved in Remote converter mode, split
 * on "##ERR##" into pattern and message, and compiled on every call before the input is tested.
 * Bad pattern syntax and resolution failures are reported as pattern errors before the input is
 * looked at.
 */
package ch.dunes.model.type.qualifier;

import ch.dunes.model.IObjectFactory;
import ch.dunes.model.IParameter;
import ch.dunes.model.presentation.ValueConvertionException;
import ch.dunes.model.type.ConvertorContext;
import ch.dunes.model.type.TypeConverter;
import ch.dunes.model.type.TypeQualifier;
import ch.dunes.model.type.TypeQualifierValidationException;
import ch.dunes.model.type.TypeQualifierValue;
import ch.dunes.util.Localizator;

import java.util.Map;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.jboss.logging.Logger;

/**
 * Validation done according to if it match a given regular expression
 */
public class TQRegexp implements TypeQualifier
{
   private static final Localizator _localizator = new Localizator(TQRegexp.class.getClassLoader(), "ch.dunes.model.type.qualifier.TypeQualifiers");

   protected Logger log = Logger.getLogger( TQMaxNumberValue.class );
   
   /* (non-Javadoc)
    * @see ch.dunes.model.type.TypeQualifier#getEditorType(java.lang.String)
    */
   public String getEditorType(String valueType)
   {
      return "Regexp";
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
      return _localizator.getResourceString("TQRegexp.display");
   }

   /* (non-Javadoc)
    * @see ch.dunes.model.type.TypeQualifier#getName()
    */
   public String getName()
   {
      return "regexp";
   }

   /* (non-Javadoc)
    * @see ch.dunes.model.type.TypeQualifier#getDescription()
    */
   public String getDescription()
   {
      return _localizator.getResourceString("TQRegexp.description");
   }

   public void validateObject(TypeQualifierValue qualifier, IParameter parameter, Object in, IObjectFactory factory, Map<String, ?> environement) throws TypeQualifierValidationException
   {
      Pattern pattern = null;
      // Used as the error message unless the qualifier value supplies its own after "##ERR##".
      String error = "Non matching regexp";
      try
      {
         Object value = qualifier.getValue(factory, environement, false, new ConvertorContext(ConvertorContext.Mode.Remote));
         if(value != null)
         {
            // An optional custom error message may follow the pattern after "##ERR##"
            String[] parts = value.toString().split("##ERR##");
            // For example, "[0-9]+##ERR##Digits only" gives the pattern "[0-9]+" and the message
            // "Digits only". Parts after a second marker are ignored. Because split drops trailing
            // empty strings, "abc##ERR##" yields one part and is compiled whole, marker included.
            if(parts.length > 1)
            {
               value = parts[0];
               error = parts[1];
            }
            pattern = Pattern.compile(value.toString());
         }
      }
      catch (PatternSyntaxException e)
      {
         throw new TypeQualifierValidationException("regexp pattern syntax error", "regexp pattern syntax error", parameter.getName());
      }
      catch (ValueConvertionException e)
      {
         throw new TypeQualifierValidationException("regexp pattern syntax error", "regexp pattern OGNL error", parameter.getName());
      }
      // Null, NULL_OBJECT and empty-string inputs are not matched and always pass.
      if(in != null && !TypeConverter.NULL_OBJECT.equals(in) && !in.equals(""))
      {
         try
         {
            // matches() requires the whole text to match, so "[0-9]+" rejects "12a" even though
            // the text starts with digits.
            if(pattern == null)
               throw new TypeQualifierValidationException("regexp pattern syntax error", "regexp pattern OGNL error", parameter.getName());
            if(!pattern.matcher(in.toString()).matches())
               throw new TypeQualifierValidationException(error, error, parameter.getName());
         }
         catch(PatternSyntaxException e)
         {
         }
      }
   }

   /**
    * Returns true, so unlike the range qualifiers this one may also be applied to arrays.
    */
   public boolean isValidInArray()
   {
      return true;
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
      // The default is an empty pattern, which only an empty text would match. Empty inputs are
      // skipped before matching anyway.
      return TypeQualifierValue.createStaticTypeQualifierValue(this, "");
   }
   
   public boolean isValidator()
   {
      return true;
   }
}
