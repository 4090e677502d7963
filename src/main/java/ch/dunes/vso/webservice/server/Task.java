/*
 * Carries one scheduled workflow run between the server and web service clients. It holds an id,
 * an enabled flag, a workflow id, a user name, and a recurrence pattern and style, all kept as
 * text except the flag. Fields are filled only through the setters, after the no-argument
 * constructor.
 */
package ch.dunes.vso.webservice.server;

import java.io.Serializable;

/**
 * A scheduled workflow run as the web service lists it.
 */
public class Task implements Serializable {

	private static final long serialVersionUID = 1L;

	private String id;
	/**
	 * A new Task starts disabled, since a boolean field defaults to false until setEnabled is
	 * called.
	 */
	private boolean enabled;
	private String workflowId;
	private String username;
	/**
	 * Stored exactly as given; nothing here parses the pattern or checks it against the style.
	 */
	private String recurrentPattern;
	private String recurrentStyle;

	public Task() {
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public String getWorkflowId() {
		return workflowId;
	}

	public void setWorkflowId(String workflowId) {
		this.workflowId = workflowId;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getRecurrentPattern() {
		return recurrentPattern;
	}

	public void setRecurrentPattern(String recurrentPattern) {
		this.recurrentPattern = recurrentPattern;
	}

	public String getRecurrentStyle() {
		return recurrentStyle;
	}

	public void setRecurrentStyle(String recurrentStyle) {
		this.recurrentStyle = recurrentStyle;
	}
}
