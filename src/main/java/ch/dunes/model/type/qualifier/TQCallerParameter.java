/*
 * Marker qualifier registered under the name contextualParameter. It has a void editor, offers no
 * editor values, and accepts every value. It is not allowed in arrays and is not a validator. It
 * also declares the attribute name string ":caller" as a public constant.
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

public class TQCallerParameter implements TypeQualifier {
	private static final Localizator _localizator = new Localizator(TQSDKExpression.class.getClassLoader(), "ch.dunes.model.type.qualifier.TypeQualifiers");
	protected Logger log =Logger.getLogger(TQSDKExpression.class);
	
	/**
	 * Public constant; this class only declares it and never reads it itself.
	 */
	public static final String WORKFLOW_ATTRIBUTE_NAME=":caller";
	
	public TQCallerParameter() { }

	public String getEditorType(String qType) { return "void"; }
	public TypeQualifierValue[] getEditorQualifierValues() { return null; }
	public String getDisplayName() { return _localizator.getResourceString("TQCallerParameter.display"); }
	/**
	 * The registered name differs from the class name, so lookups by name must use
	 * contextualParameter.
	 */
	public String getName() { return "contextualParameter"; } 
	public String getDescription() { return _localizator.getResourceString("TQCallerParameter.description"); }
	public void validateObject(TypeQualifierValue qValue, IParameter parameter, Object attributeValue, IObjectFactory factory, Map<String, ?> context) throws TypeQualifierValidationException { }
	public boolean isValidInArray() { return false; }
	public int getEditionModeMask() { return 0; }
	/**
	 * The default carries only the name, so adding the qualifier is all that is needed.
	 */
	public TypeQualifierValue createDefaultValue() {
		return new TypeQualifierValue(getName());
	}	

	public boolean isValidator() {
		return false;
	}
}
