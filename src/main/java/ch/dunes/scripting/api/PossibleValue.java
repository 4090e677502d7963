/*
 * Names one allowed enumeration value, with a fixed type label for browsing.
 */
package ch.dunes.scripting.api;

public class PossibleValue extends BrowsableDescription {

	public PossibleValue(String name) {
		super(name);
	}

	public String getInfoName() {
		return getName();
	}

	public String getTypeInfo() {
		return "Possible Value";
	}
}
