/*
 * Holds one parameter's position, name, type and description as plain mutable fields; the shorter
 * constructors chain to the four-argument one, and clone gives a field-by-field copy.
 */
package ch.dunes.model.dunes;

import java.io.Serializable;

import ch.dunes.model.IParameter;

/**
 * A parameter of an action (script module) or of a workflow: its position in the parameter
 * list, name, type and description.
 */
public class ScriptModuleParameter implements IParameter, Serializable, Cloneable {

	private static final long serialVersionUID = 1L;

	private int position;

	private String name;

	private String type;

	private String description;

	public ScriptModuleParameter() {
	}

	public ScriptModuleParameter(String name, String type) {
		// Position defaults to 0 here, so parameters built this way share position 0 until
		// setPosition is called.
		this(0, name, type);
	}

	public ScriptModuleParameter(int position, String name, String type) {
		// Description is left null.
		this(position, name, type, null);
	}

	public ScriptModuleParameter(int position, String name, String type, String description) {
		this.position = position;
		this.name = name;
		this.type = type;
		this.description = description;
	}

	public int getPosition() {
		return position;
	}

	public void setPosition(int position) {
		this.position = position;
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

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	@Override
	public Object clone() {
		try {
			// super.clone copies position and the three String references.
			return super.clone();
		} catch (CloneNotSupportedException e) {
			// Not reached, since the class implements Cloneable.
			throw new InternalError(e.toString());
		}
	}

	@Override
	public String toString() {
		// E.g. type "string" and name "vmName" give "string vmName"; a null part prints as "null".
		return type + " " + name;
	}
}
