/*
 * Describes a method result: a type string defaulting to void, an optional enumeration of possible
 * results and the inherited description. It always carries the name RESULT and is rendered as a
 * tagged Return Type line.
 */
package ch.dunes.scripting.api;

public class ReturnType extends BrowsableDescription implements EnumerationLink {
	/**
	 * This instance is public, non-final and shared, so its setters affect every holder of it.
	 */
	public static ReturnType VOID = new ReturnType();

	private String type = "void";
	private String enumerationName;

	public ReturnType() {
		super("RESULT");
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
	 * True only for a plain named type; null, void and array types beginning with "[" are not
	 * browsable.
	 */
	public boolean isTypeBrowsable() {
		return !(type == null || type.startsWith("[") || type.equals("void"));
	}

	public String getHtmlType() {
		String command = null;
		String text = null;

		if (type == null || type.equals("void")) {
			text = "void";
		} else if (type.startsWith("[")) {
			String temp = type.substring(1);

			command = "show.type." + temp;
			text = "<a cmd=show.type.Array>Array</a> of <a cmd=" + command + ">" + temp + "</a>";
		} else {
			command = "show.type." + type;
			text = "<a cmd=" + command + ">" + type + "</a>";
		}

		return text;
	}

	public String getHyperDescription() {
		StringBuffer buffer = new StringBuffer("");

		buffer.append("<b>Return Type : </b>");
		buffer.append(getHtmlType());

		if (enumerationName != null) {
			String command = "show.enum." + enumerationName;
			String linkText = "<a cmd=" + command + ">" + enumerationName + "</a>";
			buffer.append(" <b>Possible Result : </b>" + linkText);
		}

		if (getDescrption() != null) {
			buffer.append("\n\t" + getDescrption());
		}

		buffer.append("\n");
		return buffer.toString();
	}

	public String getInfoName() {
		return getName();
	}

	public String getTypeInfo() {
		return "Result type";
	}
}
