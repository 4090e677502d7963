package ch.dunes.vso.webservice.server;

import java.io.Serializable;

/**
 * A property (name and value) of an inventory object as the web service returns it.
 */
public class Property implements Serializable {

	private static final long serialVersionUID = 1L;

	private String name;
	private String value;

	public Property() {
	}

	public Property(String name, String value) {
		this.name = name;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
