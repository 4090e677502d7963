package ch.dunes.model.sdk.query.objs;

/**
 * A leaf of a parsed SDK query: the text of an identifier.
 */
public class QString extends QElement {

	private final String value;

	public QString(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}

	public String toString() {
		return value;
	}
}
