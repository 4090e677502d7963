/*
 * Groups the objects, enumerations and types a plugin contributes to the scripting API, each in
 * its own insertion-ordered list. The getters return the live Vectors. Modules sort by name
 * through compareTo, and toString prints only the name line, not the contents.
 */
package ch.dunes.scripting.api;

import java.util.Vector;

public class SDKModule extends BrowsableDescription implements Comparable {
	private Vector objects = new Vector();
	private Vector enumerations = new Vector();
	private Vector types = new Vector();
	private String version;

	public SDKModule(String name) {
		super(name);
	}

	/* public methods */
	public void addObjectDescription(ObjectDescription object) {
		objects.add(object);
	}

	public Vector getObjectDescriptions() {
		return objects;
	}

	public void addEnumerationDescriptions(EnumerationDescription enumeration) {
		enumerations.add(enumeration);
	}

	public Vector getEnumerationDescriptions() {
		return enumerations;
	}

	public void addTypeDescription(TypeDescription type) {
		types.add(type);
	}

	public Vector getTypeDescriptions() {
		return types;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	/* overridden super class methods */
	public String getHyperTitle() {
		return "<t>SDKModule : " + getName() + "</t>";
	}

	public String toString() {
		StringBuffer buffer = new StringBuffer("");
		buffer.append("[SDKModule:'" + getName());
		buffer.append("']\n");

		return buffer.toString();
	}

	/**
	 * Sorts by name, case-sensitively; any argument that is not an SDKModule throws
	 * IllegalArgumentException.
	 */
	public int compareTo(Object aComparableObject) {
		int back = 0;

		if (aComparableObject instanceof SDKModule) {
			back = getName().compareTo(((SDKModule) aComparableObject).getName());
		} else {
			throw new IllegalArgumentException("Cannot compare object of different type !");
		}

		return back;
	}

	public String getInfoName() {
		return getName();
	}

	public String getTypeInfo() {
		return "Plugin";
	}
}
