package ch.dunes.model.type;

import ch.dunes.model.IObjectFactory;
import ch.dunes.model.IParameter;

import java.util.Map;

/**
 * A rule or hint attached to a parameter's type (mandatory, maximum length, default value,
 * enumeration, ...). Its value for one parameter is a TypeQualifierValue.
 */
public interface TypeQualifier {

	public String getName();

	public String getDisplayName();

	public String getDescription();

	/**
	 * The type of the editor used to enter the qualifier's value, for a parameter of baseType.
	 */
	public String getEditorType(String baseType);

	/**
	 * The qualifier values that apply to the editor of this qualifier's value; may be null.
	 */
	public TypeQualifierValue[] getEditorQualifierValues();

	/**
	 * Checks a parameter's value against the qualifier's value.
	 */
	public void validateObject(TypeQualifierValue qValue, IParameter parameter, Object value, IObjectFactory factory,
			Map<String, ?> context) throws TypeQualifierValidationException;

	public boolean isValidInArray();

	/**
	 * The edition modes (a bit mask) in which the qualifier may be given.
	 */
	public int getEditionModeMask();

	public TypeQualifierValue createDefaultValue();

	/**
	 * True when validateObject checks something.
	 */
	public boolean isValidator();
}
