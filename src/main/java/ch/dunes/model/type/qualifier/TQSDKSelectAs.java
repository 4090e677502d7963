/*
 * Chooses how a selection input is presented: "tree", "list" or "drop-down", with "list" as the
 * default. The editor for this choice is a string restricted by a nested TQGenericEnumeration
 * qualifier that lists the three options. The qualifier only guides presentation, so
 * validateObject is empty and isValidator returns false. As a TypeQualifierLink it reports
 * "string" as its linked type.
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

/**
 * The value type choice is to be use in the GUI to select what kind of select input must be show.
 * There are 3 types: tree, list or drop-down, the default is 'list'
 */
public class TQSDKSelectAs implements TypeQualifier, TypeQualifierLink
{
   private static final Localizator _localizator = new Localizator(TQGenericEnumeration.class.getClassLoader(), "ch.dunes.model.type.qualifier.TypeQualifiers");
   
   /**
    * Shared by every instance and returned as-is by getEditorQualifierValues, so a caller that
    * changes the array changes it for all instances.
    */
   private static TypeQualifierValue[] QUALIFIERS = { TypeQualifierValue.createStaticTypeQualifierValue(new TQGenericEnumeration(), new String[] {"tree", "list", "drop-down"}) };
   
   /* (non-Javadoc)
    * @see ch.dunes.model.type.TypeQualifier#getDisplayName()
    */
   public String getDisplayName()
   {
      return _localizator.getResourceString("TQSDKSelectAs.display");
   }

   /* (non-Javadoc)
    * @see ch.dunes.model.type.TypeQualifier#getName()
    */
   public String getName()
   {
      // The name uses hyphens, unlike the camel-case names of the other qualifiers in this
      // package.
      return "show-select-as";
   }

   /* (non-Javadoc)
    * @see ch.dunes.model.type.TypeQualifier#getDescription()
    */
   public String getDescription()
   {
      return _localizator.getResourceString("TQSDKSelectAs.description");
   }

   /* (non-Javadoc)
    * @see ch.dunes.model.type.TypeQualifier#getEditorType(java.lang.String)
    */
   public String getEditorType(String valueType)
   {
      return "string";
   }

   public TypeQualifierValue[] getEditorQualifierValues()
   {
      return QUALIFIERS;
   }
   
   /* (non-Javadoc)
    * @see ch.dunes.model.type.TypeQualifier#validateObject(ch.dunes.model.type.TypeQualifierValue, ch.dunes.model.IParameter, java.lang.Object, ch.dunes.model.IObjectFactory, java.util.Map)
    */
   public void validateObject(TypeQualifierValue qualifier, IParameter parameter, Object in, IObjectFactory factory, Map<String, ?> environement) throws TypeQualifierValidationException
   {
      //Do nothing, this qualifier is use to determine presentation type, not for validation
   }

   /* (non-Javadoc)
    * @see ch.dunes.model.type.TypeQualifierLink#getLinkedType()
    */
   public String getLinkedType()
   {
      // This is the same type string that getEditorType returns, so the linked value and its
      // editor agree.
      return "string";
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
      // The default "list" is one of the three options listed in QUALIFIERS.
      return TypeQualifierValue.createStaticTypeQualifierValue(this, "list");
   }


   public boolean isValidator()
   {
      return false;
   }
}
