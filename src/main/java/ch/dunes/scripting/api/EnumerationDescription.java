/*
 * A named set of possible values (PossibleValue) a parameter or result can take.
 */
package ch.dunes.scripting.api;

import java.util.Iterator;
import java.util.Vector;

public class EnumerationDescription extends BrowsableDescription implements Comparable {
	/**
	 * Raw Vector of PossibleValue entries in the order they were added. getPossibleValues hands
	 * out this same list, so changes a caller makes to it show up here.
	 */
	private Vector possibleValues = new Vector();

	public EnumerationDescription(String name) {
		super(name);
	}

	public void addPossibleValue(PossibleValue value) {
		possibleValues.add(value);
	}

	public Vector getPossibleValues() {
		return possibleValues;
	}

	/**
	 * The title, toString and getTypeInfo all use this label, so an override changes all three at
	 * once.
	 */
	protected String getTypeString() {
		return "Enumeration";
	}

	public String getHyperTitle() {
		return "<t>" + getTypeString() + " : " + getName() + "</t>";
	}

	/**
	 * For a value "on" described as "Enabled" and a value "off" with no description, this gives
	 * "<b>Possible Values</b>\n\t- on : <i>Enabled</i>\n\t- off\n".
	 */
	public String getAdditionalHyperInformations() {
		StringBuffer buffer = new StringBuffer("<b>Possible Values</b>\n");
		for (Iterator it = possibleValues.iterator(); it.hasNext();) {
			PossibleValue value = (PossibleValue) it.next();
			buffer.append("\t- " + value.getName());
			if (value.getDescrption() != null) {
				buffer.append(" : <i>" + value.getDescrption() + "</i>");
			}
			buffer.append("\n");
		}
		return buffer.toString();
	}

	public String toString() {
		return "[" + getTypeString() + ":'" + getName() + "']";
	}

	/**
	 * Compares names case-sensitively, unlike BrowsableComparator. An object of any other type
	 * throws instead of being ordered.
	 */
	public int compareTo(Object o) {
		if (o instanceof EnumerationDescription) {
			return getName().compareTo(((EnumerationDescription) o).getName());
		}
		throw new IllegalArgumentException("Cannot compare object of different type !");
	}

	public String getInfoName() {
		return getName();
	}

	public String getTypeInfo() {
		return getTypeString();
	}
}
