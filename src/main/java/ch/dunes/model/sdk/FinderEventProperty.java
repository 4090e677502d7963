/*
 * Holds one event property as a serializable bean. The name is final and set only at construction,
 * so it stays fixed as the property's identity; display name, type and description start null and
 * change only through their setters.
 */
package ch.dunes.model.sdk;

import java.io.Serializable;

/**
 * A property carried by a FinderEvent: name, display name, type and description.
 */
public class FinderEventProperty implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String name;
	private String displayName;
	private String type;
	private String description;

	public FinderEventProperty(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}
}
