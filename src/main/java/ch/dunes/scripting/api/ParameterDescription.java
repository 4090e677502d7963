/*
 * Describes one method parameter: a type string, an optional enumeration of allowed values and the
 * inherited description. These are rendered as one tagged help line in MethodDescription's
 * parameter block.
 */
package ch.dunes.scripting.api;

public class ParameterDescription extends BrowsableDescription implements EnumerationLink {
	private String type;
	private String enumerationName;

	public ParameterDescription(String name) {
		super(name);
	}

	/* public methods */
	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getEnumerationName() {
		return enumerationName;
	}

	public void setEnumerationName(String enumerationName) {
		this.enumerationName = enumerationName;
	}

	/**
	 * A type starting with "[" is shown as an array of the remaining element type; for example
	 * "[String" becomes "array of" followed by a link to show.type.String.
	 */
	public String getHtmlType() {
		StringBuffer buffer = new StringBuffer(getName() + " (");
		String command = null;
		String text = null;

		if (type != null && !type.equals("void")) {
			if (type.startsWith("[")) {
				String plainType = type.substring(1);
				command = "show.type." + plainType;
				text = "array of <a cmd=" + command + ">" + plainType + "</a>";
			} else {
				command = "show.type." + type;
				text = "<a cmd=" + command + ">" + type + "</a>";
			}
		} else {
			// A null or void type links to show.type.Object, while the visible link text stays the
			// raw type value.
			command = "show.type." + "Object";
			text = "<a cmd=" + command + ">" + type + "</a>";
		}

		buffer.append(text + ")");
		return buffer.toString();
	}

	public String getHtmlText() {
		StringBuffer buffer = new StringBuffer("");
		buffer.append("\t- " + getHtmlType());

		// The enumeration link is appended only when a name was set, and the description goes on
		// its own indented line in italics.
		if (enumerationName != null) {
			String command = "show.enum." + enumerationName;
			String linkText = "<a cmd=" + command + ">" + enumerationName + "</a>";
			buffer.append(" <b>Possible Values : </b>" + linkText);
		}

		if (getDescrption() != null) {
			buffer.append("\n\t\t<i>" + getDescrption() + "</i>");
		}

		return buffer.toString();
	}

	public String getInfoName() {
		return this.getName();
	}

	public String getTypeInfo() {
		return "Parameter";
	}

}
