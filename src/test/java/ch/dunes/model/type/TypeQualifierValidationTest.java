/*
 * Builds a static qualifier value from a qualifier name, a type and a limit, then validates single
 * values against it through validate. Each call either passes silently or, as expected, throws
 * TypeQualifierValidationException. The cases cover both string length bounds and how the
 * mandatory qualifier tells a blank value from an empty or missing one.
 */
package ch.dunes.model.type;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.HashMap;

import ch.dunes.model.Attribute;

import org.junit.jupiter.api.Test;

/** Input values checked against the qualifiers set on a parameter, as the input form does. */
public class TypeQualifierValidationTest {

	/**
	 * Fetches the qualifier from the default factory by name and wraps the limit in a static
	 * value. The attribute named hostName is what the exception later reports. null and an empty
	 * map are passed for the remaining arguments of validateObject.
	 */
	private static void validate(String qualifierName, String type, String limit, Object value) throws TypeQualifierValidationException {
		TypeQualifier tq = TypeQualifierFactory.getDefaultFactory().getTypeQualifier(qualifierName);
		TypeQualifierValue qValue = TypeQualifierValue.createStaticTypeQualifierValue(tq, type, limit);
		tq.validateObject(qValue, new Attribute("hostName", "string"), value, null, new HashMap<String, Object>());
	}

	@Test
	public void lengthLimitsAndMandatoryValues() throws Exception {
		// The limit is inclusive: five characters pass at a limit of 5, six throw.
		validate("maxStringLength", "number", "5", "abcde");
		TypeQualifierValidationException tooLong = assertThrows(TypeQualifierValidationException.class,
				() -> validate("maxStringLength", "number", "5", "abcdef"));
		// The exception names the attribute given to validateObject, not the qualifier.
		assertEquals("hostName", tooLong.getParameterName());
		assertThrows(TypeQualifierValidationException.class, () -> validate("minStringLength", "number", "2", "a"));
		// With the limit true, a single space passes while an empty string and null are refused;
		// with the limit false, null passes.
		validate("mandatory", "boolean", "true", " ");
		assertThrows(TypeQualifierValidationException.class, () -> validate("mandatory", "boolean", "true", ""));
		assertThrows(TypeQualifierValidationException.class, () -> validate("mandatory", "boolean", "true", null));
		validate("mandatory", "boolean", "false", null);
	}
}
