/*
 * A qualifier named "sdkRootObject" that takes a value of any type and never validates:
 * validateObject is empty and isValidator returns false. Its default is an expression value of
 * type "string" with empty text. Its localized display name and description come from the shared
 * TypeQualifiers bundle.
 */
package ch.dunes.model.type.qualifier;

import ch.dunes.model.IObjectFactory;
import ch.dunes.model.IParameter;
import ch.dunes.model.type.TypeQualifier;
import ch.dunes.model.type.TypeQualifierValidationException;
import ch.dunes.model.type.TypeQualifierValue;
import ch.dunes.util.Localizator;

import java.util.Map;

public class TQSDKRootObject implements TypeQualifier
{
   private static final Localizator _localizator = new Localizator(TQDefaultValue.class.getClassLoader(), "ch.dunes.model.type.qualifier.TypeQualifiers");
   
   /* (non-Javadoc)
    * @see ch.dunes.model.type.TypeQualifier#getDisplayName()
    */
   public String getDisplayName()
   {
      return _localizator.getResourceString("TQSDKRootObject.display");
   }

   /* (non-Javadoc)
    * @see ch.dunes.model.type.TypeQualifier#getName()
    */
   public String getName()
   {
      return "sdkRootObject";
   }

   /* (non-Javadoc)
    * @see ch.dunes.model.type.TypeQualifier#getDescription()
    */
   public String getDescription()
   {
      return _localizator.getResourceString("TQSDKRootObject.description");
   }

   /* (non-Javadoc)
    * @see ch.dunes.model.type.TypeQualifier#getEditorType(java.lang.String)
    */
   public String getEditorType(String valueType)
   {
      // Returns "any" whatever valueType is passed in, so the editor does not depend on the
      // parameter's own type.
      return "any";
   }

   public TypeQualifierValue[] getEditorQualifierValues()
   {
      // There are no nested editor qualifiers, and callers get null rather than an empty array.
      return null;
   }
   
   /* (non-Javadoc)
    * @see ch.dunes.model.type.TypeQualifier#validateObject(ch.dunes.model.type.TypeQualifierValue, ch.dunes.model.IParameter, java.lang.Object, ch.dunes.model.IObjectFactory, java.util.Map)
    */
   public void validateObject(TypeQualifierValue qualifier, IParameter parameter, Object in, IObjectFactory factory, Map<String, ?> environement) throws TypeQualifierValidationException
   {
      //Do nothing, this qualifier is not a validator
   }

   public boolean isValidInArray()
   {
      // Returns true, so the qualifier is accepted on array parameters as well.
      return true;
   }
   
   /* (non-Javadoc)
    * @see ch.dunes.model.type.TypeQualifier#getEditionModeMask()
    */
   public int getEditionModeMask()
   {
      // Mask 2, the same as the other expression-based qualifier TQSDKExpression.
      return 2;
   }


   public TypeQualifierValue createDefaultValue()
   {
      // The same default as TQSDKExpression: an empty expression of type "string", to be filled in
      // when the qualifier is configured.
      return TypeQualifierValue.createOgnlTypeQualifierValue(this, "string", "");
   }


   public boolean isValidator()
   {
      return false;
   }
}
