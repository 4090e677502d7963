package ch.dunes.vso.webservice.client;

import java.io.Serializable;

/**
 * A parameter or attribute of a workflow as the web service exchanges it: its name and type.
 */
public class WorkflowParameter implements Serializable {

	private static final long serialVersionUID = 1L;

	private String name;
	private String type;

	public WorkflowParameter() {
	}

	public WorkflowParameter(String name, String type) {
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
