/*
 * Checks that a parameter's text reads as a number under a DecimalFormat pattern taken from the
 * qualifier, and that it uses only digits, signs, separators and exponent letters. On each call
 * the pattern is resolved in Remote converter mode, compiled into a new DecimalFormat and applied
 * to the input's string form. Each kind of failure maps to its own
 * TypeQualifierValidationException message. The pattern's editor is a string that carries a nested
 * regexp qualifier from QUALIFIERS.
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

import java.text.DecimalFormat;
import java.text.ParseException;
import java.util.Map;

import org.jboss.logging.Logger;

/**
 * Checks that a value can be parsed with the DecimalFormat pattern given by the qualifier
 */
public class TQNumberFormat implements TypeQualifier
{
   private static final Localizator _localizator = new Localizator(TQNumberFormat.class.getClassLoader(), "ch.dunes.model.type.qualifier.TypeQualifiers");
   
   protected Logger log = Logger.getLogger( TQMaxNumberValue.class );
   /**
    * The pattern editor carries one nested qualifier, named "regexp" and of type "string", that
    * holds the expression a format pattern is entered against.
    */
   private static TypeQualifierValue[] QUALIFIERS = { TypeQualifierValue.createStaticTypeQualifierValue("regexp", "string", "[#]*+[0]*?[.]?[#]*([E]?[0]?)?") };
   
   /* (non-Javadoc)
    * @see ch.dunes.model.type.TypeQualifier#getEditorType(java.lang.String)
    */
   public String getEditorType(String valueType)
   {
      return "String";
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
      return _localizator.getResourceString("TQNumberFormat.display");
   }

   /* (non-Javadoc)
    * @see ch.dunes.model.type.TypeQualifier#getName()
    */
   public String getName()
   {
      return "numberFormat";
   }

   /* (non-Javadoc)
    * @see ch.dunes.model.type.TypeQualifier#getDescription()
    */
   public String getDescription()
   {
      return _localizator.getResourceString("TQNumberFormat.description");
   }

   public void validateObject(TypeQualifierValue qualifier, IParameter parameter, Object in, IObjectFactory factory, Map<String, ?> environement) throws TypeQualifierValidationException
   {
      // Null and NULL_OBJECT inputs skip every check and pass.
      if(in != null && !TypeConverter.NULL_OBJECT.equals(in))
      {
         Object value;
         try
         {
            value = qualifier.getValue(factory, environement, false, new ConvertorContext(ConvertorContext.Mode.Remote));
            // An invalid pattern makes the DecimalFormat constructor throw
            // IllegalArgumentException, which is reported as "Bad qualifier format".
            DecimalFormat df = new DecimalFormat(value.toString());
            // parse only needs a number at the start of the text, so "12a" parses as 12. A text
            // with no leading number, such as "a12", throws ParseException.
            df.parse(in.toString());
            // This character check catches what parse lets through: "12a" fails here, while
            // "-123,4e4" passes because it uses only allowed characters.
            if(in != null && !in.toString().matches("[Ee0-9.,\\-]*"))
            {
               throw new TypeQualifierValidationException("Bad number format", "Bad number format", parameter.getName());
            }
         }
         catch (ParseException e)
         {
            throw new TypeQualifierValidationException("Bad input format", "Number Pattern bad format", parameter.getName());
         }
         catch (IllegalArgumentException e)
         {
            throw new TypeQualifierValidationException("Bad qualifier format", "Check presentation qualifier to correct this error", parameter.getName());
         }
         catch (ValueConvertionException e)
         {
            throw new TypeQualifierValidationException("Bad input format", "Bad OGNL value", parameter.getName());
         }
      }
   }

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
      // The default pattern is "##", a plain integer format with no fraction digits.
      return TypeQualifierValue.createStaticTypeQualifierValue(this, "##");
   }
   
   public boolean isValidator()
   {
      return true;
   }
   
   /**
    * Prints the result of the input character check for sample strings. The five under "-----True"
    * print true, and "123.4a" prints false because of the letter a.
    */
   public static void main(String[] args)
   {
      System.out.println("-----True");
      System.out.println("123.4".matches("[Ee0-9.,\\-]*"));
      System.out.println("12E14".matches("[Ee0-9.,\\-]*"));
      System.out.println("123.4E4".matches("[Ee0-9.,\\-]*"));
      System.out.println("-123.4E4".matches("[Ee0-9.,\\-]*"));
      System.out.println("-123,4e4".matches("[Ee0-9.,\\-]*"));
      System.out.println("-----False");
      System.out.println("123.4a".matches("[Ee0-9.,\\-]*"));

   }
}
