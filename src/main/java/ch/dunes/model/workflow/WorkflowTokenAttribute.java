package ch.dunes.model.workflow;

import java.io.Serializable;

import ch.dunes.model.Attribute;
import ch.dunes.model.IArgument;

/**
 * A named and typed value of a workflow token, the value kept in its string form (as written by
 * the type converter).
 */
public class WorkflowTokenAttribute implements IArgument, Serializable, Cloneable {

	private static final long serialVersionUID = 1L;

	private String name;

	private String type;

	private String value;

	public WorkflowTokenAttribute(String name, String type) {
		this(name, type, null);
	}

	public WorkflowTokenAttribute(String name, String type, String value) {
		this.name = name;
		this.type = type;
		this.value = value;
	}

	/**
	 * The token attribute of same name, type and string value as the attribute.
	 */
	public WorkflowTokenAttribute(Attribute attribute) {
		this(attribute.getName(), attribute.getType(), attribute.getStringValue());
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

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public String getStringValue() {
		return value;
	}

	public void setStringValue(String value) {
		this.value = value;
	}

	/**
	 * The attribute of same name, type and string value.
	 */
	public Attribute toAttribute() {
		return new Attribute(name, type, value);
	}

	@Override
	public Object clone() {
		try {
			return super.clone();
		} catch (CloneNotSupportedException e) {
			throw new InternalError(e.toString());
		}
	}

	@Override
	public String toString() {
		return name + "(" + type + ")=" + value;
	}
}
