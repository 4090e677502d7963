/*
 * Declares a qualifier, registered as "textInput", that carries no editable setting and places no
 * constraint on the value. Its editor type is "void" and it offers no editor qualifier values.
 * validateObject accepts everything, and isValidator reports false to match.
 */
package ch.dunes.model.type.qualifier;

import ch.dunes.model.IObjectFactory;
import ch.dunes.model.IParameter;
import ch.dunes.model.type.TypeQualifier;
import ch.dunes.model.type.TypeQualifierValidationException;
import ch.dunes.model.type.TypeQualifierValue;
import ch.dunes.util.Localizator;

import java.util.Map;

/**
 * Qualifier, for an interface element, saying it is a simple text input
 */
public class TQTextInput implements TypeQualifier {
	private static final Localizator _localizator = new Localizator(TQTextInput.class
			.getClassLoader(), "ch.dunes.model.type.qualifier.TypeQualifiers");

	public String getDisplayName() {
		return _localizator.getResourceString("TQTextInput.display");
	}

	public String getName() {
		return "textInput";
	}

	public String getDescription() {
		return _localizator.getResourceString("TQTextInput.description");
	}

	public String getEditorType(String baseType) {
		return "void";
	}

	public TypeQualifierValue[] getEditorQualifierValues() {
		return null;
	}

	public void validateObject(TypeQualifierValue value, IParameter param, Object object, IObjectFactory factory, 
			Map<String, ?> parameters)
			throws TypeQualifierValidationException {
		// Do nothing more
	}
	
	public boolean isValidInArray() {
		return false;
	}
	
	public int getEditionModeMask() {
		return 0;
	}
	
	/**
	 * Built from the name alone rather than as a static value, in line with the "void" editor
	 * type, which has no value to hold.
	 */
	public TypeQualifierValue createDefaultValue() {
		return new TypeQualifierValue(getName());
	}
	
	public boolean isValidator() {
		return false;
	}
}
