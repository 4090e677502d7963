package ch.dunes.vso.webservice.client;

import java.io.Serializable;

/**
 * An input or output value of a workflow run as the web service exchanges it: its name, type and value as text.
 */
public class WorkflowTokenAttribute implements Serializable {

	private static final long serialVersionUID = 1L;

	private String name;
	private String type;
	private String value;

	public WorkflowTokenAttribute() {
	}

	public WorkflowTokenAttribute(String name, String type, String value) {
		this.name = name;
		this.type = type;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
