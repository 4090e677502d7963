/*
 * Checks that a parameter's value, taken as text, has at least a configured number of characters.
 * validateObject resolves the minimum from the TypeQualifierValue using the factory and the
 * parameter map. It compares that minimum with the toString length and throws
 * TypeQualifierValidationException when the text is shorter. Other failures during resolution are
 * rewrapped in that same exception. The minimum is entered through a Number editor shaped by
 * QUALIFIERS, and a new qualifier defaults to 0, which every value meets.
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

public class TQStringMinLength implements TypeQualifier {
	private static final Localizator _localizator = new Localizator(TQStringMinLength.class
			.getClassLoader(), "ch.dunes.model.type.qualifier.TypeQualifiers");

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
		return _localizator.getResourceString("TQStringMinLength.display");
	}

	public String getName() {
		return "minStringLength";
	}

	public String getDescription() {
		return _localizator.getResourceString("TQStringMinLength.display");
	}

	public void validateObject(TypeQualifierValue value, IParameter param, Object object, IObjectFactory factory, Map<String, ?> parameters)
			throws TypeQualifierValidationException {
		double minLength = 0;
		double length = 0;
		try {
			// Unlike the maximum check, the resolved value is used without truncation, so a
			// minimum of 2.5 needs 3 characters.
			minLength = value.getDoubleValue(factory, parameters);
			// A null or TypeConverter.NULL_OBJECT value counts as length 0, so it fails whenever
			// the minimum is above 0.
			if (object != null && !(TypeConverter.NULL_OBJECT.equals(object))) {
				String string = object.toString();
				length = string.length();
			}
			if (length < minLength) {
				throw new TypeQualifierValidationException(
						"The minimum number of characters allowed for this field is " + minLength,
						"String too short, at less " + minLength + " characters required",
						param.getName());
			}
		} catch (TypeQualifierValidationException ex) {
			// Lets the too-short error pass through instead of being rewrapped by the generic
			// catch below.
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
		return TypeQualifierValue.createStaticTypeQualifierValue(this, new Integer(0));
	}
	
	public boolean isValidator() {
		return true;
	}
}
