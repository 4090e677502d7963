/*
 * Labels an enumeration as a String Set and orders such sets by name. It refuses to compare with
 * any other kind, including other enumeration subtypes.
 */
package ch.dunes.scripting.api;

public class StringSetDescription extends EnumerationDescription {

	public StringSetDescription(String name) {
		super(name);
	}

	protected String getTypeString() {
		return "String Set";
	}

	/* Comparable implementation */
	public int compareTo(Object o) {
		int back = 0;

		if (o instanceof StringSetDescription) {
			back = getName().compareTo(((StringSetDescription) o).getName());
		} else {
			throw new IllegalArgumentException("Cannot compare object of different type !");
		}

		return back;

	}

}
