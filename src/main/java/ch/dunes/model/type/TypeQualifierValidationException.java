package ch.dunes.model.type;

/**
 * Thrown when a parameter's value breaks a qualifier: the text of the problem, its description
 * and the name of the parameter.
 */
public class TypeQualifierValidationException extends Exception {

	private static final long serialVersionUID = 1L;

	private final String text;
	private final String description;
	private final String parameterName;

	public TypeQualifierValidationException(String text, String description, String parameterName) {
		super(text);
		this.text = text;
		this.description = description;
		this.parameterName = parameterName;
	}

	public String getText() {
		return text;
	}

	public String getDescription() {
		return description;
	}

	public String getParameterName() {
		return parameterName;
	}
}
