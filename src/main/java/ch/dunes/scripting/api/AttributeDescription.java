/*
 * An attribute (property) of a scripting object; its type is the return type.
 */
package ch.dunes.scripting.api;

public class AttributeDescription extends MemberDescription {
	/**
	 * False until setReadonly is called; ApiXmlReader sets it only when the attribute element has
	 * read-only="true", in any letter case.
	 */
	private boolean readonly;

	public AttributeDescription(String name) {
		super(name);
	}

	public boolean isReadonly() {
		return readonly;
	}

	public void setReadonly(boolean readonly) {
		this.readonly = readonly;
	}

	/**
	 * The type comes from the return type. With no return type it is "void", which getDisplayName
	 * and toString also show, for example "count : void".
	 */
	public String getType() {
		return getReturnType() == null ? "void" : getReturnType().getType();
	}

	public String getHyperTitle() {
		return "<t>Attribute : " + getName() + "</t>";
	}

	public String getDisplayName() {
		return getName() + " : " + getType();
	}

	public String toString() {
		return "[ATTRIBUTE : " + getType() + " " + getName() + (readonly ? " (read-only)" : "") + "]";
	}

	public String getInfoName() {
		return getName();
	}

	public String getTypeInfo() {
		return "Attribute";
	}
}
