package ch.dunes.model.type;

/**
 * A convertor that also gives the text shown to a user for a value.
 */
public interface Displayable {

	/**
	 * The display text of a value given as its stored string.
	 */
	public String toDisplayValue(String stringValue);

	/**
	 * The display text of a value.
	 */
	public String toDisplayValue(Object value);
}
