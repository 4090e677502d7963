/*
 * Holds one script module argument: its position, name, declared type and a value.
 * setValueByString and getStringValue convert between a string form and a typed value, choosing
 * the conversion by the type name. The names string, number, boolean and Date are matched
 * case-insensitively, and any other type is treated as a URI. The literal NULL string and a null
 * value map to each other in both directions.
 */
package ch.dunes.model.dunes;

import ch.dunes.util.MalformedURIException;
import ch.dunes.util.URI;

import java.io.Serializable;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * <p>
 * {@link ScriptModuleArgument} represents an argument of a script module.
 * </p>
 */
public class ScriptModuleArgument implements Serializable {

	// The DateFormat for parsing and formatting date values
	private static final transient DateFormat _dateFormat = new SimpleDateFormat(
	    "yyyy/MM/dd HH:mm:ss Z");

	/**
	 * A class representing an null argument
	 */
	public static final transient NullArgument NULL = new NullArgument();

	/**
	 * The String representation of an argument value equals NULL.
	 */
	public static final transient String NULL_STRING = "NULL";

	//unique serial version UID
	private static final long serialVersionUID = 1L;

	/**
	 * The name of the argument.
	 */
	private String name;

	/**
	 * The type of the argument.
	 */
	private String type;

	/**
	 * The position within the argument list.
	 */
	private int position;

	/**
	 * The actual argument value.
	 */
	private Object value;

	/**
	 * Leaves type null. Type must be set before either conversion method meets a value other than
	 * null or NULL, since both call type.equalsIgnoreCase.
	 */
	public ScriptModuleArgument() {
	}

	/**
	 * Constructs an {@link ScriptModuleArgument} with specified 
	 * name, position and type.
	 * 
	 * @param position The position of the argument within its arguments list.
	 * @param name The name of the arguments.
	 * @param type The type of the argument.
	 */
	public ScriptModuleArgument(int position, String name, String type) {
		this.position = position;
		this.name = name;
		this.type = type;
	}

	/**
	 * @return Returns the name.
	 */
	public String getName() {
		return name;
	}

	/**
	 * @return Returns the position.
	 */
	public int getPosition() {
		return position;
	}

	/**
	 * @return Returns the type.
	 */
	public String getType() {
		return type;
	}

	/**
	 * @param name The name to set.
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * @param position The position to set.
	 */
	public void setPosition(int position) {
		this.position = position;
	}

	/**
	 * @param type The type to set.
	 */
	public void setType(String type) {
		this.type = type;
	}

	/**
	 * @return Returns the value.
	 */
	public Object getValue() {
		return value;
	}

	/**
	 * @param value The value to set.
	 */
	public void setValue(Object value) {
		this.value = value;
	}

	/**
	 * Parses a string to a value of the type given by
	 * the type of the argument.
	 * 
	 * @param str The string to parse.
	 */
	public void setValueByString(String str) {
		if (str == null) {
			setValue(null);
		} else if (str.equals(NULL_STRING)) {
			// Only the exact, case-sensitive text NULL becomes a null value. For a string type,
			// lowercase "null" is kept as text.
			setValue(null);
		} else if (type.equalsIgnoreCase("string")) {
			setValue(str);
		} else if (type.equalsIgnoreCase("number")) {
			Double number = null;
			try {
				// Unparsable numbers become 0.0 instead of failing: "abc" stores 0.0 and "2"
				// stores 2.0.
				number = new Double(str);
			} catch (NumberFormatException e) {
				number = new Double(0);
			}
			setValue(number);
		} else if (type.equalsIgnoreCase("boolean")) {
			Boolean b = null;
			try {
				// Any text other than "true", in any letter case, gives false, so "yes" stores
				// false.
				b = new Boolean(str);
			} catch (NumberFormatException e) {
				b = new Boolean(false);
			}
			setValue(b);
		} else if (type.equalsIgnoreCase("Date")) {
			Date date = null;
			try {
				// The pattern is year/month/day, then hours:minutes:seconds, then a zone offset.
				// Text in any other form stores null.
				synchronized (_dateFormat) {
					date = _dateFormat.parse(str);
				}
			} catch (ParseException e) {
				date = null;
			}
			setValue(date);
		} else {// any other type is parsed as URI
			// Every other type name, including unknown ones, is parsed as a URI. A malformed one
			// stores null.
			URI uri = null;
			try {
				uri = new URI(str);
			} catch (MalformedURIException e) {
				uri = null;
			}
			setValue(uri);
		}
	}

	/**
	 * Translates the argument value to a string.
	 * 
	 * @return A string containing the value, and in the case of
	 *         a null or unknown value: NULL_STRING.
	 */
	public String getStringValue() {
		// A value that matches no branch and is not a URI keeps NULL_STRING, so it is read back as
		// null.
		String str = NULL_STRING;

		Object value = getValue();

		if (value == null) { // default
			str = NULL_STRING;
		} else if (type.equalsIgnoreCase("string")) {
			str = (String) value;
		} else if (type.equalsIgnoreCase("number")) {
			str = value.toString();
		} else if (type.equalsIgnoreCase("boolean")) {
			str = value.toString();
		} else if (type.equalsIgnoreCase("Date")) {
			// Formats with the same pattern used for parsing, so text written here can be read
			// back by setValueByString.
			synchronized (_dateFormat) {
				str = _dateFormat.format(value);
			}
		} else if (value instanceof URI) {
			str = value.toString();
		}
		return str;
	}

	/**
	 * This class represents a NULL value of an argument.
	 * 
	 */
	public static class NullArgument {

		/**
		 * @see java.lang.Object#toString()
		 */
		@Override
		public String toString() {
			// Prints as NULL, the same text setValueByString turns into a null value.
			return NULL_STRING;
		}
	}

}
