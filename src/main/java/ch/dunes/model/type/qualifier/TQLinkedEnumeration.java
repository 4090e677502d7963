/*
 * Enumeration whose list comes from an expression rather than from fixed values. It inherits the
 * Array/ editor type from TQGenericEnumeration and overrides the name, texts and edition mask. Its
 * default is an empty OGNL expression typed as string.
 */
package ch.dunes.model.type.qualifier;

import ch.dunes.model.IParameter;
import ch.dunes.model.type.TypeQualifierValidationException;
import ch.dunes.model.type.TypeQualifierValue;
import ch.dunes.util.Localizator;

/**
 * LinkedEnumeration TQ. extend GenericEnumeration TQ.
 * 
 * Allaow to editt a list of possible value in SDK with the possibility of string extrapolation (not basic string) 
 * 
 * @see TQGenericEnumeration
 */
public class TQLinkedEnumeration extends TQGenericEnumeration {
	 private static final Localizator _localizator = new Localizator(TQLinkedEnumeration.class.getClassLoader(), "ch.dunes.model.type.qualifier.TypeQualifiers");
 	
 	public String getDisplayName() { return _localizator.getResourceString("TQLinkedEnumeration.display"); }
 	public String getName() { 	return "linkedEnumeration";	} 
 	public String getDescription() { return _localizator.getResourceString("TQLinkedEnumeration.description"); }
 	
	public TypeQualifierValue[] getEditorQualifierValues() { return null; }
	/**
	 * Takes a String value, so it overloads the inherited five-argument validateObject rather than
	 * replacing it. The inherited version also accepts every value.
	 */
	public void validateObject(TypeQualifierValue qValue, IParameter parameter, String attributeValue) throws TypeQualifierValidationException { }

	public boolean isValidInArray() { return true; }
	public int getEditionModeMask() { return 2; }
	/**
	 * Starts with an empty expression typed as string, which the user fills in to produce the
	 * list.
	 */
	public TypeQualifierValue createDefaultValue() { return TypeQualifierValue.createOgnlTypeQualifierValue(this, "string", "");	}	
}
