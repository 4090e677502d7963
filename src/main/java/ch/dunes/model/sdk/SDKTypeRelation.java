package ch.dunes.model.sdk;

import java.io.Serializable;

/**
 * A relation of an SDK type to objects of another type: its name, the related type ('['
 * before it when the relation gives many objects) and its display name.
 */
public class SDKTypeRelation implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String relationName;
	private String type;
	private final String displayName;

	public SDKTypeRelation(String relationName, String type, String displayName) {
		this.relationName = relationName;
		this.type = type;
		this.displayName = displayName;
	}

	public String getRelationName() {
		return relationName;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getDisplayName() {
		return displayName;
	}

	public String toString() {
		return displayName;
	}
}
