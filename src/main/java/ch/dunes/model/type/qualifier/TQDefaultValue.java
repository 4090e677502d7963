/*
 * Qualifier holding a default value for a parameter. It edits in the parameter's own base type and
 * performs no validation. It is not allowed in arrays and is not a validator. Its default is a
 * static value that starts out null.
 */
package ch.dunes.model.type.qualifier;

import ch.dunes.model.IObjectFactory;
import ch.dunes.model.IParameter;
import ch.dunes.model.type.TypeQualifier;
import ch.dunes.model.type.TypeQualifierValidationException;
import ch.dunes.model.type.TypeQualifierValue;
import ch.dunes.util.Localizator;

import java.util.Map;

public class TQDefaultValue implements TypeQualifier {
	private static final Localizator _localizator = new Localizator(TQDefaultValue.class.getClassLoader(), "ch.dunes.model.type.qualifier.TypeQualifiers");


	public String getDisplayName() {
		return _localizator.getResourceString("TQDefaultValue.display");
	}

	public String getName() {
		return "defaultValue";
	}

	public String getDescription() {
		return _localizator.getResourceString("TQDefaultValue.description");
	}

	/**
	 * Mirrors the base type, so a default for a number parameter is edited as a number.
	 */
	public String getEditorType(String baseType) {
		return baseType;
	}
	
	public TypeQualifierValue[] getEditorQualifierValues() {
		return null;
	}

	/**
	 * Accepts every value; it only stores the default.
	 */
	public void validateObject(TypeQualifierValue qValue, IParameter parameter, Object attributeValue, IObjectFactory factory, Map<String, ?> context) throws TypeQualifierValidationException {
		// no validation
	}

	public boolean isValidInArray() {
		return false;
	}

	public int getEditionModeMask() {
		return 3;
	}

	/**
	 * Starts as a static null, meaning no default is set until one is entered.
	 */
	public TypeQualifierValue createDefaultValue() {
		return TypeQualifierValue.createStaticTypeQualifierValue(this, null);
	}

	public boolean isValidator() {
		return false;
	}

}
