/*
 * Attaches a query text to a parameter under the qualifier name "query". It does no validation:
 * validateObject is empty and isValidator returns false. Its default is a static empty string,
 * edited with the "string" editor type, and its texts come from the shared TypeQualifiers bundle.
 */
package ch.dunes.model.type.qualifier;

import ch.dunes.model.IObjectFactory;
import ch.dunes.model.IParameter;
import ch.dunes.model.type.TypeQualifier;
import ch.dunes.model.type.TypeQualifierValidationException;
import ch.dunes.model.type.TypeQualifierValue;
import ch.dunes.util.Localizator;

import java.util.Map;

import org.jboss.logging.Logger;

/**
 * Allow to declare a query
 */
public class TQSDKQuery implements TypeQualifier
{
   /**
    * The texts come from the same TypeQualifiers resource bundle that the other qualifiers in this
    * package use.
    */
   private static final Localizator _localizator = new Localizator(TQRegexp.class.getClassLoader(), "ch.dunes.model.type.qualifier.TypeQualifiers");

   protected Logger log = Logger.getLogger( TQMaxNumberValue.class );
   
   /* (non-Javadoc)
    * @see ch.dunes.model.type.TypeQualifier#getEditorType(java.lang.String)
    */
   public String getEditorType(String valueType)
   {
      return "string";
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
      return _localizator.getResourceString("TQSDKQuery.display");
   }

   /* (non-Javadoc)
    * @see ch.dunes.model.type.TypeQualifier#getName()
    */
   public String getName()
   {
      return "query";
   }

   /* (non-Javadoc)
    * @see ch.dunes.model.type.TypeQualifier#getDescription()
    */
   public String getDescription()
   {
      return _localizator.getResourceString("TQSDKQuery.description");
   }

   /**
    * Every input is accepted, since the query text is never evaluated here.
    */
   public void validateObject(TypeQualifierValue qualifier, IParameter parameter, Object in, IObjectFactory factory, Map<String, ?> environement) throws TypeQualifierValidationException
   {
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
      // Mask 3 is the value the validating qualifiers use, not the 2 of TQSDKExpression.
      return 3;
   }

   public TypeQualifierValue createDefaultValue()
   {
      // The default is a static value, unlike TQSDKExpression, whose default is an expression
      // value.
      return TypeQualifierValue.createStaticTypeQualifierValue(this, "");
   }

   
   public boolean isValidator()
   {
      return false;
   }
}
