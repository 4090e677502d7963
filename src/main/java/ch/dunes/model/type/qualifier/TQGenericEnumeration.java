/*
 * Enumeration qualifier whose value is a list of allowed values edited as an array of the
 * parameter's type. TQAbstractObjectFilter also uses a fresh instance to carry its possible
 * strings. Although it implements TypeQualifierFilter, its validation is a no-op. Its default is a
 * static null list.
 */
package ch.dunes.model.type.qualifier;

import ch.dunes.model.IObjectFactory;
import ch.dunes.model.IParameter;
import ch.dunes.model.type.TypeQualifierFilter;
import ch.dunes.model.type.TypeQualifierValidationException;
import ch.dunes.model.type.TypeQualifierValue;
import ch.dunes.util.Localizator;

import java.util.Map;

/**
 * GenericEnumeration TQ. Allaow to editt a list of possible value in SDK.
 */
public class TQGenericEnumeration implements TypeQualifierFilter {
	protected final static Localizator _localizator=new Localizator(TQGenericEnumeration.class.getClassLoader(), "ch.dunes.model.type.qualifier.TypeQualifiers");
	
	/**
	 * Public constant returned by getName, so code can refer to the name without creating an
	 * instance.
	 */
	public final static String NAME="genericEnumeration";
 	public String getDisplayName() { return _localizator.getResourceString("TQGenericEnumeration.display"); }
 	public String getName() { return NAME; } 
 	public String getDescription() { return _localizator.getResourceString("TQGenericEnumeration.description"); }
 	/**
 	 * Wraps the base type in an array form, so a string parameter gets the editor type
 	 * Array/string.
 	 */
 	public String getEditorType(String qType) { return "Array/"+qType; }
	public TypeQualifierValue[] getEditorQualifierValues() { return null; }
	/**
	 * Accepts every value; the list is not checked against here.
	 */
	public void validateObject(TypeQualifierValue qValue, IParameter parameter, Object attributeValue, IObjectFactory factory, Map<String, ?> context) throws TypeQualifierValidationException { }

	public boolean isValidInArray() { return true; }
	public int getEditionModeMask() { return 3; }
	/**
	 * Starts as a static null, so no values are listed until some are entered.
	 */
	public TypeQualifierValue createDefaultValue() { return TypeQualifierValue.createStaticTypeQualifierValue(this, null);	}	

	public boolean isValidator() {
		return false;
	}
}
