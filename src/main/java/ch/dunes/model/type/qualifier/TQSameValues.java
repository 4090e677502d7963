/*
 * A qualifier named by the public constant tqName, with a boolean editor and a default of true. It
 * does not validate: validateObject is empty and isValidator returns false. Its localized display
 * name and description come from the shared TypeQualifiers bundle.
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

public class TQSameValues implements TypeQualifier
{
    
    private static final Localizator _localizator = new Localizator(TQSDKExpression.class.getClassLoader(), "ch.dunes.model.type.qualifier.TypeQualifiers");

    /**
     * Public so other code can refer to this qualifier by name. getName returns this same
     * constant, so the two always agree.
     */
    public final static String tqName = "sameValues";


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
       return _localizator.getResourceString("TQSameValues.display");
    }

    /* (non-Javadoc)
     * @see ch.dunes.model.type.TypeQualifier#getName()
     */
    public String getName()
    {
       return tqName;
    }

    /* (non-Javadoc)
     * @see ch.dunes.model.type.TypeQualifier#getDescription()
     */
    public String getDescription()
    {
       return _localizator.getResourceString("TQSameValues.description");
    }

    /**
     * Empty, so every input passes; nothing about the values is checked here.
     */
    public void validateObject(TypeQualifierValue qualifier, IParameter parameter, Object in, IObjectFactory factory, Map<String, ?> environement) throws TypeQualifierValidationException
    {
    }
    
    
    public TypeQualifierValue createDefaultValue()
    {
       // Defaults to true, matching the boolean editor type.
       return TypeQualifierValue.createStaticTypeQualifierValue(this, new Boolean(true));
    }

    public int getEditionModeMask()
    {
       return 3;
    }

    public boolean isValidInArray()
    {
       // Returns true, so the qualifier may be placed on array parameters as well.
       return true;
    }


   public boolean isValidator()
   {
      return false;
   }
}
