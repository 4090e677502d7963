package ch.dunes.model.webcontrol;

import java.io.Serializable;

/**
 * A workflow parameter (name and type) as exchanged with the web control center.
 */
public class WorkflowParameterData implements Serializable {

	private static final long serialVersionUID = 1L;

	private String name;

	private String type;

	public WorkflowParameterData() {
	}

	public WorkflowParameterData(String name, String type) {
		this.name = name;
		this.type = type;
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
}
