/*
 * Describes a named type backed by a scripting object, together with a list of property strings.
 * It is rendered as a title linking to that object's page, followed by a Properties block.
 */
package ch.dunes.scripting.api;

import java.util.Vector;

public class TypeDescription extends BrowsableDescription {
	private String scriptObjectName;

	private Vector<String> properties = new Vector<String>();

	public TypeDescription(String name) {
		super(name);
	}

	/* overridden super class methods */
	public String getHyperTitle() {
		// The command is quoted with single quotes here, unlike the unquoted cmd links in the
		// other descriptions; a null object name yields show.type.null.
		String command = "show.type." + getScriptObjectName();
		String scriptObject = "<b>Scripting Object : </b>" + "<a cmd='" + command + "'>" + getScriptObjectName() + "</a>";

		return "<t>Type : " + getName() + "</t><p><p>" + scriptObject;
	}

	public String getScriptObjectName() {
		return scriptObjectName;
	}

	public void setScriptObjectName(String scriptObjectName) {
		this.scriptObjectName = scriptObjectName;
	}

	public String getAdditionalHyperInformations() {
		StringBuffer buffer = new StringBuffer("<b>Properties</b><p>");

		if (properties.size() > 0) {
			for (String property : properties) {
				buffer.append("    " + property + "<p>");
			}
		} else {
			buffer.append("    <i>none</i>");
		}

		return buffer.toString();
	}

	/* public methods */
	public void addProperty(String property) {
		properties.add(property);
	}

	/**
	 * Returns a fresh array filled from the list, so writing into it leaves the stored properties
	 * unchanged; an empty list gives an empty array.
	 */
	public String[] getProperties() {
		String[] ret = new String[properties.size()];
		properties.toArray(ret);
		return ret;
	}

	public String getInfoName() {
		return this.getName();
	}

	public String getTypeInfo() {
		return "Type";
	}

}
