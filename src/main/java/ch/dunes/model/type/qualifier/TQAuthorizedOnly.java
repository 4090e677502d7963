/*
 * Marker qualifier with no behaviour of its own. Its presence on a parameter is what matters. It
 * offers no editor values, uses a void editor, and accepts every value. It is not allowed inside
 * arrays and is not a validator. Its default value carries only the qualifier name.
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

public class TQAuthorizedOnly implements TypeQualifier {
	private static final Localizator _localizator = new Localizator(TQSDKExpression.class.getClassLoader(), "ch.dunes.model.type.qualifier.TypeQualifiers");
	protected Logger log =Logger.getLogger(TQSDKExpression.class);
	
	public TQAuthorizedOnly() { }

	/**
	 * Void editor type: the qualifier is switched on by being present, with no value to edit.
	 */
	public String getEditorType(String qType) { return "void"; }
	public TypeQualifierValue[] getEditorQualifierValues() { return null; }
	public String getDisplayName() { return _localizator.getResourceString("TQAuthorizedOnly.display"); }
	public String getName() { return "authorizedOnly"; } 
	public String getDescription() { return _localizator.getResourceString("TQAuthorizedOnly.description"); }
	/**
	 * Accepts every value; any effect of this marker must come from code that checks for the
	 * qualifier, not from validation here.
	 */
	public void validateObject(TypeQualifierValue qValue, IParameter parameter, Object attributeValue, IObjectFactory factory, Map<String, ?> context) throws TypeQualifierValidationException { }
	public boolean isValidInArray() { return false; }
	public int getEditionModeMask() { return 0; }
	/**
	 * The default is built from the name alone, with no static or expression content.
	 */
	public TypeQualifierValue createDefaultValue() {
		return new TypeQualifierValue(getName());
	}	

	public boolean isValidator() {
		return false;
	}
}
