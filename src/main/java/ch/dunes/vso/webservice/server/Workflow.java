/*
 * Carries one workflow's id, name and description plus three arrays of name-and-type pairs: input
 * parameters, output parameters and attributes. The object is built empty and filled through the
 * setters, and each array stays null until it is set.
 */
package ch.dunes.vso.webservice.server;

import java.io.Serializable;

/**
 * A workflow as the web service exchanges it: its id, name, description and the names and types of its input and output parameters and attributes.
 */
public class Workflow implements Serializable {

	private static final long serialVersionUID = 1L;

	private String id;
	private String name;
	private String description;
	/**
	 * The setters store the array itself, not a copy, and the getters return that same array. A
	 * caller's change to an element therefore shows through every later get.
	 */
	private WorkflowParameter[] inParameters;
	private WorkflowParameter[] outParameters;
	private WorkflowParameter[] attributes;

	public Workflow() {
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public WorkflowParameter[] getInParameters() {
		return inParameters;
	}

	public void setInParameters(WorkflowParameter[] inParameters) {
		this.inParameters = inParameters;
	}

	public WorkflowParameter[] getOutParameters() {
		return outParameters;
	}

	public void setOutParameters(WorkflowParameter[] outParameters) {
		this.outParameters = outParameters;
	}

	public WorkflowParameter[] getAttributes() {
		return attributes;
	}

	public void setAttributes(WorkflowParameter[] attributes) {
		this.attributes = attributes;
	}
}
