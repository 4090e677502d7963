/*
 * Flag qualifier with a boolean editor and no validation. It is identified by the name autostart.
 * It is not allowed in arrays and reports itself as a non-validator. Its default value is created
 * from the qualifier name only, like the other marker qualifiers.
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

public class TQAutostart implements TypeQualifier {
	private static final Localizator _localizator = new Localizator(TQSDKExpression.class.getClassLoader(), "ch.dunes.model.type.qualifier.TypeQualifiers");
	protected Logger log =Logger.getLogger(TQSDKExpression.class);


	public TQAutostart() {
	}

	/**
	 * The boolean editor lets the flag be turned on or off, unlike the void-typed markers.
	 */
	public String getEditorType(String qType) {
		return "boolean";
	}

	public TypeQualifierValue[] getEditorQualifierValues() {
		return null;
	}

	public String getDisplayName() {
		return _localizator.getResourceString("TQAutostart.display");
	}

	public String getName() {
		return "autostart";
	}


	public String getDescription() {
		return _localizator.getResourceString("TQAutostart.description");
	}

	/**
	 * Accepts every value; the flag is only read, never checked.
	 */
	public void validateObject(TypeQualifierValue qValue, IParameter parameter, Object attributeValue, IObjectFactory factory, Map<String, ?> context) throws TypeQualifierValidationException {
	}

	public boolean isValidInArray() {
		return false;
	}

	public int getEditionModeMask() {
		return 0;
	}

	/**
	 * The default carries only the name, so no boolean is set until one is edited.
	 */
	public TypeQualifierValue createDefaultValue() {
		return new TypeQualifierValue(getName());
	}

	public boolean isValidator() {
		return false;
	}
}
