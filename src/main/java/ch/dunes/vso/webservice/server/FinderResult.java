/*
 * Plain serializable holder with a no-argument constructor and a get/set pair for each of its four
 * fields, so it can be built empty and filled later or built whole at once.
 */
package ch.dunes.vso.webservice.server;

import java.io.Serializable;

/**
 * An inventory object as the web service returns it: its type, id, properties and dunes URI.
 */
public class FinderResult implements Serializable {

	private static final long serialVersionUID = 1L;

	private String type;
	private String id;
	private Property[] properties;
	private String dunesUri;

	public FinderResult() {
	}

	/**
	 * Stores the given array itself, not a copy; any argument may be null.
	 */
	public FinderResult(String type, String id, Property[] properties, String dunesUri) {
		this.type = type;
		this.id = id;
		this.properties = properties;
		this.dunesUri = dunesUri;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	/**
	 * Returns the stored array, so edits to it show in this result.
	 */
	public Property[] getProperties() {
		return properties;
	}

	public void setProperties(Property[] properties) {
		this.properties = properties;
	}

	public String getDunesUri() {
		return dunesUri;
	}

	public void setDunesUri(String dunesUri) {
		this.dunesUri = dunesUri;
	}
}
