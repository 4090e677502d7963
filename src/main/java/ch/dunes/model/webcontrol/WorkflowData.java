/*
 * Carries a workflow's id, name and description, plus its input, output and attribute parameters,
 * as a serializable bean. It is filled either by the six-argument constructor or by the
 * no-argument constructor followed by setters. The arrays are stored by reference, not copied.
 */
package ch.dunes.model.webcontrol;

import java.io.Serializable;

/**
 * A workflow header with its parameters, as exchanged with the web control center.
 */
public class WorkflowData implements Serializable {

	private static final long serialVersionUID = 1L;

	private String id;

	private String name;

	private String description;

	private WorkflowParameterData[] inParameters;

	private WorkflowParameterData[] outParameters;

	private WorkflowParameterData[] attributes;

	/**
	 * Leaves every field null until a setter fills it.
	 */
	public WorkflowData() {
	}

	/**
	 * The three arrays share one type, so swapping inParameters, outParameters and attributes in a
	 * call still compiles. Order matters here.
	 */
	public WorkflowData(String id, String name, String description, WorkflowParameterData[] inParameters,
			WorkflowParameterData[] outParameters, WorkflowParameterData[] attributes) {
		this.id = id;
		this.name = name;
		this.description = description;
		this.inParameters = inParameters;
		this.outParameters = outParameters;
		this.attributes = attributes;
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

	/**
	 * Returns the stored array itself. A caller that changes its elements changes this bean.
	 */
	public WorkflowParameterData[] getInParameters() {
		return inParameters;
	}

	public void setInParameters(WorkflowParameterData[] inParameters) {
		this.inParameters = inParameters;
	}

	public WorkflowParameterData[] getOutParameters() {
		return outParameters;
	}

	public void setOutParameters(WorkflowParameterData[] outParameters) {
		this.outParameters = outParameters;
	}

	public WorkflowParameterData[] getAttributes() {
		return attributes;
	}

	public void setAttributes(WorkflowParameterData[] attributes) {
		this.attributes = attributes;
	}
}
