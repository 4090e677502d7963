package ch.dunes.model.type;

/**
 * Thrown when no convertor handles a type; carries the type name (or the text of the problem).
 */
public class UnsupportedTypeException extends Exception {

	private static final long serialVersionUID = 1L;

	private final String type;

	public UnsupportedTypeException(String type) {
		super(type);
		this.type = type;
	}

	public String getType() {
		return type;
	}
}
