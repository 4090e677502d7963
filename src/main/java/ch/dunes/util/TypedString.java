package ch.dunes.util;

import java.io.Serializable;

/**
 * A string value with the name of the type it stands for.
 */
public class TypedString implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String type;
	private final String value;

	public TypedString(String type, String value) {
		this.type = type;
		this.value = value;
	}

	public String getType() {
		return type;
	}

	public String getValue() {
		return value;
	}

	public String toString() {
		return type + ":" + value;
	}
}
