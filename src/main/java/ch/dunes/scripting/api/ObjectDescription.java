/*
 * Describes a scripting class: the attributes, methods, constructors and events it exposes, each
 * kept as a separate insertion-ordered list. It also holds an integer kind drawn from the TYPE_
 * constants. The kind chooses the heading in getHyperTitle and the tag in toString. Only names
 * decide ordering through compareTo, so sorted lists mix kinds purely by name.
 */
package ch.dunes.scripting.api;

import java.util.Iterator;
import java.util.Vector;

public class ObjectDescription extends BrowsableDescription implements Comparable {
	private Vector attributes = new Vector();
	private Vector methods = new Vector();
	private Vector constructors = new Vector();
	private Vector events = new Vector();
	/**
	 * This defaults to 0, TYPE_FUNCTIONS, until setType is called, so an unset description titles
	 * itself as a function set.
	 */
	private int type;

	public static final int TYPE_FUNCTIONS = 0; // function set
	public static final int TYPE_PRIMITIVE = 1; // primitive
	public static final int TYPE_TYPE = 2; // type
	public static final int TYPE_OBJECT = 3; // scripting object
	public static final int TYPE_MODULE = 4; // scripting module

	public ObjectDescription(String name) {
		super(name);
	}

	/* public methods */
	public void addAttribute(MemberDescription attribute) {
		attributes.add(attribute);
	}

	public Vector getAttributes() {
		return attributes;
	}

	public void addMethod(MemberDescription aMethod) {
		methods.add(aMethod);
	}

	public Vector getMethods() {
		return methods;
	}

	public void addConstructor(MemberDescription aConstructor) {
		constructors.add(aConstructor);
	}

	public Vector getConstructors() {
		return constructors;
	}

	public void addEvent(EventDescription anEvent) {
		events.add(anEvent);
	}

	public Vector getEvents() {
		return events;
	}

	/* overridden super class methods */
	public String getHyperTitle() {
		// Values outside the five constants fall back to the Object heading.
		if (type == TYPE_OBJECT) {
			return "<t>Object : " + getName() + "</t>";
		} else if (type == TYPE_PRIMITIVE) {
			return "<t>Primitive : " + getName() + "</t>";
		} else if (type == TYPE_FUNCTIONS) {
			return "<t>Function Set : " + getName() + "</t>";
		} else if (type == TYPE_MODULE) {
			return "<t>Module : " + getName() + "</t>";
		} else if (type == TYPE_TYPE) {
			return "<t>Type : " + getName() + "</t>";
		} else
			return "<t>Object : " + getName() + "</t>";
	}

	public String toString() {
		StringBuffer buffer = new StringBuffer("");

		// Unlike getHyperTitle, an unknown kind adds no prefix here, so the line then starts with
		// "']".
		if (type == TYPE_OBJECT)
			buffer.append("[ObjectDescription:'" + getName());

		else if (type == TYPE_PRIMITIVE)
			buffer.append("[Primitive:'" + getName());

		else if (type == TYPE_FUNCTIONS)
			buffer.append("[Functions:'" + getName());

		else if (type == TYPE_MODULE)
			buffer.append("[Module:'" + getName());

		else if (type == TYPE_TYPE)
			buffer.append("[Type:'" + getName());

		buffer.append("']\n");

		buffer.append(super.toString() + "\n");

		// toString expects every attribute to be an AttributeDescription and every method a
		// MethodDescription, since each entry is cast. Constructors and events are left out of
		// this dump.
		Iterator iterator = attributes.iterator();
		AttributeDescription tempAttributeDescription;

		while (iterator.hasNext()) {
			tempAttributeDescription = (AttributeDescription) iterator.next();
			buffer.append("\t" + tempAttributeDescription + "\n");
		}

		iterator = methods.iterator();
		MethodDescription tempMethodDescription;

		while (iterator.hasNext()) {
			tempMethodDescription = (MethodDescription) iterator.next();
			buffer.append("\t" + tempMethodDescription + "\n");
		}

		return buffer.toString();
	}

	/**
	 * Orders by name with String.compareTo, so case matters and "Zeta" sorts before "alpha". Any
	 * argument that is not an ObjectDescription throws IllegalArgumentException.
	 */
	public int compareTo(Object aComparableObject) {
		int back = 0;

		if (aComparableObject instanceof ObjectDescription) {
			back = getName().compareTo(((ObjectDescription) aComparableObject).getName());
		} else {
			throw new IllegalArgumentException("Cannot compare object of different type !");
		}

		return back;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getInfoName() {
		return getName();
	}

	public String getTypeInfo() {
		return "Scripting Class";
	}
}
