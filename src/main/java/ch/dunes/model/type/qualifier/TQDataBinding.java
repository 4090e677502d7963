/*
 * Qualifier whose value is an expression bound to the parameter. It edits in the parameter's own
 * base type, performs no validation, and is not allowed in arrays. Its default value is an OGNL
 * expression that starts out empty.
 */
package ch.dunes.model.type.qualifier;

import ch.dunes.model.IObjectFactory;
import ch.dunes.model.IParameter;
import ch.dunes.model.type.TypeQualifier;
import ch.dunes.model.type.TypeQualifierValidationException;
import ch.dunes.model.type.TypeQualifierValue;
import ch.dunes.util.Localizator;

import java.util.Map;

public class TQDataBinding implements TypeQualifier {
	private static final Localizator _localizator = new Localizator(TQDefaultValue.class.getClassLoader(), "ch.dunes.model.type.qualifier.TypeQualifiers");

	public String getDisplayName() {
		return _localizator.getResourceString("TQDataBinding.display");
	}

	public String getName() {
		return "dataBinding";
	}

	public String getDescription() {
		return _localizator.getResourceString("TQDataBinding.description");
	}

	/**
	 * Echoes the base type, so the binding is edited as a value of the parameter's own type.
	 */
	public String getEditorType(String baseType) {
		return baseType;
	}
	
	public TypeQualifierValue[] getEditorQualifierValues() {
		return null;
	}

	/**
	 * Accepts every value; the binding only supplies data.
	 */
	public void validateObject(TypeQualifierValue qValue, IParameter parameter, Object attributeValue, IObjectFactory factory, Map<String, ?> context) throws TypeQualifierValidationException {
		// no validation
	}

	public boolean isValidInArray() {
		return false;
	}

	public int getEditionModeMask() {
		return 2;
	}

	public TypeQualifierValue createDefaultValue() {
		// getEditorType(null) returns null here, so the default expression value carries a null
		// type together with an empty expression string.
		return TypeQualifierValue.createOgnlTypeQualifierValue(this, getEditorType(null), "");
	}

	public boolean isValidator() {
		return false;
	}


}
