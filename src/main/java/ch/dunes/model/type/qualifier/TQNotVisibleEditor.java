/*
 * Marks a parameter so that its editor is hidden. It is a boolean qualifier whose default is true.
 * It does no validation: validateObject is empty and isValidator returns false. As a
 * TypeQualifierLink it ties the qualifier to the boolean type, which matches its boolean editor
 * type.
 */
package ch.dunes.model.type.qualifier;

import ch.dunes.model.IObjectFactory;
import ch.dunes.model.IParameter;
import ch.dunes.model.type.TypeQualifier;
import ch.dunes.model.type.TypeQualifierLink;
import ch.dunes.model.type.TypeQualifierValidationException;
import ch.dunes.model.type.TypeQualifierValue;
import ch.dunes.util.Localizator;

import java.util.Map;

public class TQNotVisibleEditor implements TypeQualifier, TypeQualifierLink
{
   private static final Localizator _localizator = new Localizator(TQNotVisibleEditor.class.getClassLoader(), "ch.dunes.model.type.qualifier.TypeQualifiers");

   
   /* (non-Javadoc)
    * @see ch.dunes.model.type.TypeQualifier#getDisplayName()
    */
   public String getDisplayName()
   {
      return _localizator.getResourceString("TQNotVisibleEditor.display");
   }

   /* (non-Javadoc)
    * @see ch.dunes.model.type.TypeQualifier#getName()
    */
   public String getName()
   {
      return "notVisible";
   }

   /* (non-Javadoc)
    * @see ch.dunes.model.type.TypeQualifier#getDescription()
    */
   public String getDescription()
   {
      return _localizator.getResourceString("TQNotVisibleEditor.description");
   }

   /* (non-Javadoc)
    * @see ch.dunes.model.type.TypeQualifier#getEditorType(java.lang.String)
    */
   public String getEditorType(String valueType)
   {
      return "boolean";
   }

   public TypeQualifierValue[] getEditorQualifierValues()
   {
      // There are no nested editor qualifiers, and callers get null here rather than an empty
      // array.
      return null;
   }
   
   /* (non-Javadoc)
    * @see ch.dunes.model.type.TypeQualifier#validateObject(ch.dunes.model.type.TypeQualifierValue, ch.dunes.model.IParameter, java.lang.Object, ch.dunes.model.IObjectFactory, java.util.Map)
    */
   public void validateObject(TypeQualifierValue qualifier, IParameter parameter, Object in, IObjectFactory factory, Map<String, ?> environement) throws TypeQualifierValidationException
   {
      //Do nothing, it is a notVisible qualifier
   }

   /* (non-Javadoc)
    * @see ch.dunes.model.type.TypeQualifierLink#getLinkedType()
    */
   public String getLinkedType()
   {
      // This is the same type string that getEditorType returns, so the linked type and the editor
      // agree.
      return "boolean";
   }


   /**
    * This qualifier is valid only on simple types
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
      // Returns mask 2, the same value as the other non-validating qualifiers such as
      // TQSDKExpression, not the 3 used by the range checks.
      return 2;
   }


   public TypeQualifierValue createDefaultValue()
   {
      // A newly added qualifier hides the editor at once, because its default is true.
      return TypeQualifierValue.createStaticTypeQualifierValue(this, new Boolean(true));
   }


   public boolean isValidator()
   {
      return false;
   }
}
