/*
 * Validator that rejects a missing value when the qualifier's boolean evaluates to true. The flag
 * is read through getBooleanValue on each call, so it can come from an expression. A null value,
 * the NULL_OBJECT marker, or an empty string counts as missing. When no parameter is given,
 * nothing is rejected.
 */
package ch.dunes.model.type.qualifier;

import ch.dunes.model.IObjectFactory;
import ch.dunes.model.IParameter;
import ch.dunes.model.type.TypeConverter;
import ch.dunes.model.type.TypeQualifier;
import ch.dunes.model.type.TypeQualifierValidationException;
import ch.dunes.model.type.TypeQualifierValue;
import ch.dunes.util.Localizator;

import java.util.Map;

public class TQMandatory implements TypeQualifier {
	/**
	 * Public constant returned by getName, so other code can name this qualifier without creating
	 * an instance.
	 */
	public final static String tqName= "mandatory";
	
	private static final Localizator _localizator = new Localizator(TQMandatory.class.getClassLoader(), "ch.dunes.model.type.qualifier.TypeQualifiers");
	
	
	public String getDisplayName() { return _localizator.getResourceString("TQMandatory.display"); }
	public String getName() { return tqName; }
	public String getEditorType(String qType) { return "boolean"; }
	public TypeQualifierValue[] getEditorQualifierValues() { return null; }
	public String getDescription() { return _localizator.getResourceString("TQMandatory.display"); }
	public void validateObject(TypeQualifierValue qValue, IParameter parameter, Object attributeValue, IObjectFactory factory, Map<String, ?> context) throws TypeQualifierValidationException {
		boolean mandatory=false;
		try {
			// Evaluated on every call, so an expression can make the field required in one context
			// and optional in another.
			mandatory=qValue.getBooleanValue(factory, context);
			// The parameter check comes first, so a null parameter skips both rejections.
			if(parameter!=null && mandatory && (attributeValue==null||TypeConverter.NULL_OBJECT.equals(attributeValue))) {
				throw new TypeQualifierValidationException("This field is required.", "Mandatory field not set", parameter.getName());
			}
			// Only an empty string fails; a string holding a single space has length 1 and passes.
			if( parameter!=null && mandatory && attributeValue instanceof String && ((String) attributeValue).length() == 0) {
				throw new TypeQualifierValidationException("This field is required.", "Mandatory field not set", parameter.getName());
			}
		}
		catch(TypeQualifierValidationException ex) {
			throw ex;
		}
		catch(Exception ex) {
			throw new TypeQualifierValidationException("OGNL invocation error : "+ex.getMessage(), "OGNL error : "+ex.getMessage(), parameter!=null ? parameter.getName() : null);
		}
	}
	public boolean isValidInArray() { return false; }
	public int getEditionModeMask() { return 3; }
	public TypeQualifierValue createDefaultValue() {
		// Defaults to true, so adding the qualifier makes the field required until it is switched
		// off.
		return TypeQualifierValue.createStaticTypeQualifierValue(this, new Boolean(true));
	}

	public boolean isValidator() {
		return false;
	}	
}
