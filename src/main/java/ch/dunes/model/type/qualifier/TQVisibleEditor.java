/*
 * Declares a boolean-valued qualifier, registered as "visible", whose default is true. Both the
 * editor type and the TypeQualifierLink linked type are "boolean", so the qualifier's value is
 * entered and carried as a boolean. validateObject places no constraint on the parameter, and
 * isValidator reports false to match.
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

public class TQVisibleEditor implements TypeQualifier, TypeQualifierLink {
	private static final Localizator _localizator = new Localizator(TQGenericEnumeration.class
			.getClassLoader(), "ch.dunes.model.type.qualifier.TypeQualifiers");
	
	public String getDisplayName() {
		return _localizator.getResourceString("TQVisibleEditor.display");
	}

	public String getName() {
		return "visible";
	}

	public String getDescription() {
		return _localizator.getResourceString("TQVisibleEditor.description");
	}

	public String getEditorType(String baseType) {
		return "boolean";
	}

	public TypeQualifierValue[] getEditorQualifierValues() {
		return null;
	}
	
	public void validateObject(TypeQualifierValue value, IParameter param, Object object, IObjectFactory factory, 
			Map<String, ?> parameters)
			throws TypeQualifierValidationException {
		// Do nothing more
	}
	
	public String getLinkedType() {
		return "boolean";
	}

	public boolean isValidInArray() {
		return false;
	}
	
	public int getEditionModeMask() {
		return 2;
	}
	
	public TypeQualifierValue createDefaultValue() {
		// The default is a static Boolean true, so a newly created qualifier holds true until it
		// is edited.
		return TypeQualifierValue.createStaticTypeQualifierValue(this, new Boolean(true));
	}
	
	public boolean isValidator() {
		return false;
	}
}
