/*
 * Qualifier that marks whether a parameter's editor may be edited. Through TypeQualifierLink it
 * reports boolean as its linked type, while its editor type follows the parameter's base type. It
 * never validates, is not allowed in arrays, and defaults to a static true.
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

public class TQEditableEditor implements TypeQualifier, TypeQualifierLink {
    
	private static final Localizator _localizator = new Localizator(TQGenericEnumeration.class.getClassLoader(), "ch.dunes.model.type.qualifier.TypeQualifiers");

	public String getDisplayName() {
		return _localizator.getResourceString("TQEditableEditor.display");
	}

	public String getName() {
		return "editable";
	}

	public String getDescription() {
		return _localizator.getResourceString("TQEditableEditor.description");
	}

	public String getEditorType(String baseType) {
		return baseType;
	}
	
	public TypeQualifierValue[] getEditorQualifierValues() {
		return null;
	}

	public void validateObject(TypeQualifierValue qValue, IParameter parameter, Object attributeValue, IObjectFactory factory, Map<String, ?> context) throws TypeQualifierValidationException { 
	}

	/**
	 * The linked type is fixed to boolean, whatever the parameter's own type is.
	 */
	public String getLinkedType() {
		return "boolean";
	}

	public boolean isValidInArray() {
		return false;
	}

	public int getEditionModeMask() {
		return 3;
	}

	/**
	 * Defaults to true, so adding the qualifier leaves the field editable until it is switched
	 * off.
	 */
	public TypeQualifierValue createDefaultValue() {
		return TypeQualifierValue.createStaticTypeQualifierValue(this, new Boolean(true));
	}

	public boolean isValidator() {
		return false;
	}

}
