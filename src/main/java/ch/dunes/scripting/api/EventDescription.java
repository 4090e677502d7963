/*
 * An event a scripting object fires (a policy trigger or gauge), listed in the API browser.
 */
package ch.dunes.scripting.api;

public class EventDescription extends BrowsableDescription {

	public EventDescription(String name) {
		super(name);
	}

	public String getHyperTitle() {
		return "<t>Event : " + getName() + "</t>";
	}

	public String getInfoName() {
		return getName();
	}

	public String getTypeInfo() {
		return "Event";
	}
}
