/*
 * Holds a server plug-in's name, version, description and display name as plain serializable
 * values. They are filled either through the four-argument constructor or through the no-argument
 * constructor and the setters.
 */
package ch.dunes.vso.webservice.server;

import java.io.Serializable;

/**
 * A plug-in of the server as the web service lists it.
 */
public class ModuleInfo implements Serializable {

	/**
	 * Fixed serial version: changing it makes ModuleInfo objects serialized under the old value
	 * unreadable.
	 */
	private static final long serialVersionUID = 1L;

	private String name;
	private String version;
	private String description;
	private String displayName;

	/**
	 * Leaves all four fields null until the setters fill them.
	 */
	public ModuleInfo() {
	}

	/**
	 * Stores the four values as given, with no checks, so a null argument stays null.
	 */
	public ModuleInfo(String name, String version, String description, String displayName) {
		this.name = name;
		this.version = version;
		this.description = description;
		this.displayName = displayName;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}
}
