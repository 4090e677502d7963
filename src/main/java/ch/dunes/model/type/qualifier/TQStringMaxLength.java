/*
 * Checks that a parameter's value, taken as text, has no more characters than a configured limit.
 * validateObject resolves the limit from the TypeQualifierValue using the factory and the
 * parameter map. It then measures the object's toString length and throws
 * TypeQualifierValidationException when the length is over the limit. Any other failure while
 * resolving the limit is rewrapped in that same exception type. The limit is entered through a
 * Number editor shaped by QUALIFIERS, and a new qualifier starts at 256.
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

public class TQStringMaxLength implements TypeQualifier {
	private static final Localizator _localizator = new Localizator(TQStringMaxLength.class
			.getClassLoader(), "ch.dunes.model.type.qualifier.TypeQualifiers");

	/**
	 * Qualifiers for the Number editor that enters the limit: a minimum of 0 and a format pattern
	 * of "#". getEditorQualifierValues hands out this one shared array.
	 */
	private static TypeQualifierValue[] QUALIFIERS = new TypeQualifierValue[] {
			TypeQualifierValue.createStaticTypeQualifierValue(
					"minNumberValue",
					"number", "0"),
			TypeQualifierValue.createStaticTypeQualifierValue(
					"numberFormat",
					"string", "#")
	};
	
	public String getEditorType(String baseType) {
		return "Number";
	}

	public TypeQualifierValue[] getEditorQualifierValues() {
		return QUALIFIERS;
	}

	public String getDisplayName() {
		return _localizator.getResourceString("TQStringMaxLength.display");
	}

	public String getName() {
		return "maxStringLength";
	}

	public String getDescription() {
		return _localizator.getResourceString("TQStringMaxLength.description");
	}

	public void validateObject(TypeQualifierValue value, IParameter param, Object object, IObjectFactory factory, Map<String, ?> parameters)
			throws TypeQualifierValidationException {
		double maxLength = 0;
		double length = 0;
		try {
			// The limit is cut to a long before it is stored as a double, so a resolved 10.7
			// becomes 10.0 and an 11-character string fails.
			maxLength = (long)value.getDoubleValue(factory, parameters);
			// A null or TypeConverter.NULL_OBJECT value leaves length at 0, so it passes any limit
			// of 0 or more.
			if (object != null && !(TypeConverter.NULL_OBJECT.equals(object))) {
				String string = object.toString();
				length = string.length();
			}
			if (length > maxLength) {
				throw new TypeQualifierValidationException(
						"The maximum number of characters allowed for this field is " + maxLength,
						"String too long, " + maxLength + " characters allowed",
						param.getName());
			}
		} catch (TypeQualifierValidationException ex) {
			// Rethrown unchanged so the generic catch below does not rewrap the too-long error as
			// a resolution error.
			throw ex;
		} catch (Exception ex) {
			throw new TypeQualifierValidationException(
					"OGNL invocation error : " + ex.getMessage(),
					"OGNL error : " + ex.getMessage(),
					param.getName());
		}
	}
	
	public boolean isValidInArray() {
		return false;
	}
	
	public int getEditionModeMask() {
		return 3;
	}
	
	public TypeQualifierValue createDefaultValue() {
		return TypeQualifierValue.createStaticTypeQualifierValue(this, new Integer(256));
	}
	
	public boolean isValidator() {
		return true;
	}
}
