/*
 * Base of every entry of the scripting API browser: a name, a description, a state ("alpha",
 * "beta" or none), the code the editor inserts for it and an icon. Subclasses give the title,
 * the name shown in search results and the kind label.
 */
package ch.dunes.scripting.api;

import javax.swing.Icon;

public abstract class BrowsableDescription {
	private String name;
	private String descrption;
	private String state;
	private String autocompletionCode;
	private Icon icon;

	public BrowsableDescription(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public String getDisplayName() {
		return name;
	}

	public String getDescrption() {
		return descrption;
	}

	public void setDescrption(String descrption) {
		this.descrption = descrption;
	}

	public String getState() {
		return state;
	}

	public void setState(String state) {
		this.state = state;
	}

	public String getAutocompletionCode() {
		return autocompletionCode;
	}

	public void setAutocompletionCode(String autocompletionCode) {
		this.autocompletionCode = autocompletionCode;
	}

	public Icon getIcon() {
		return icon;
	}

	public void setIcon(Icon icon) {
		this.icon = icon;
	}

	/* tagged help text: title, description, then what a subclass adds */
	public String getHyperTitle() {
		return "<t>" + getName() + "</t>";
	}

	public String getHyperDescription() {
		return descrption != null ? descrption + "\n" : "";
	}

	public String getAdditionalHyperInformations() {
		return "";
	}

	public String toString() {
		return descrption != null ? descrption : "";
	}

	public abstract String getInfoName();

	public abstract String getTypeInfo();
}
