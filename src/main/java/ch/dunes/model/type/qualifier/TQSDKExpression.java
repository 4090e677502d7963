/*
 * Declares an expression on a parameter without validating anything: validateObject is empty and
 * isValidator returns false. Its default is an expression value of type "string" with empty text,
 * while its editor type is "boolean". The remaining methods supply the qualifier's name, its
 * localized texts and its edition mask.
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
 * Allow to declare an SDK expression
 * Its default value is an OGNL expression
 */
public class TQSDKExpression implements TypeQualifier
{
   private static final Localizator _localizator = new Localizator(TQSDKExpression.class.getClassLoader(), "ch.dunes.model.type.qualifier.TypeQualifiers");

   protected Logger log = Logger.getLogger( TQSDKExpression.class );
   
   /* (non-Javadoc)
    * @see ch.dunes.model.type.TypeQualifier#getEditorType(java.lang.String)
    */
   public String getEditorType(String valueType)
   {
      return "boolean";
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
      return _localizator.getResourceString("TQSDKExpression.display");
   }

   /* (non-Javadoc)
    * @see ch.dunes.model.type.TypeQualifier#getName()
    */
   public String getName()
   {
      return "sdkExpression";
   }

   /* (non-Javadoc)
    * @see ch.dunes.model.type.TypeQualifier#getDescription()
    */
   public String getDescription()
   {
      return _localizator.getResourceString("TQSDKExpression.description");
   }

   public void validateObject(TypeQualifierValue qualifier, IParameter parameter, Object in, IObjectFactory factory, Map<String, ?> environement) throws TypeQualifierValidationException
   {
      //Do nothing, this qualifier is not a validator
   }
   
   public boolean isValidInArray()
   {
      // Returns true, so the qualifier is also accepted on array parameters.
      return true;
   }
   
   /* (non-Javadoc)
    * @see ch.dunes.model.type.TypeQualifier#getEditionModeMask()
    */
   public int getEditionModeMask()
   {
      // Mask 2 is shared with the other non-validating qualifiers TQNotVisibleEditor and
      // TQSDKRootObject.
      return 2;
   }

   public TypeQualifierValue createDefaultValue()
   {
      // Built with createOgnlTypeQualifierValue rather than the static factory, so the default is
      // an expression value, not a fixed one.
      return TypeQualifierValue.createOgnlTypeQualifierValue(this, "string", "");
   }

   
   public boolean isValidator()
   {
      return false;
   }
}
