package ch.dunes.model.webcontrol;

import java.io.Serializable;

/**
 * A workflow token attribute (name, type, value in string form) as exchanged with the web control center.
 */
public class WorkflowTokenAttributeData implements Serializable {

	private static final long serialVersionUID = 1L;

	private String name;

	private String type;

	private String value;

	public WorkflowTokenAttributeData() {
	}

	public WorkflowTokenAttributeData(String name, String type, String value) {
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
