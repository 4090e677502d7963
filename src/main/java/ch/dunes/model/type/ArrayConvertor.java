/*
 * Serialises Object arrays and Collections into a nested bracketed string and parses it back into
 * Object arrays. ArrayWriter wraps elements in "#{#" and "#}#", separates them with "#;#", and
 * writes each as "type#value" through the shared TypeConverter, which is also called for nested
 * arrays. ArrayReader finds the outer brackets, splits the body only at separators outside nested
 * brackets by counting depth, and converts each "type#value" piece back through the same
 * converter. Nulls travel as "any#__NULL__" and return as null slots.
 */
package ch.dunes.model.type;

import ch.dunes.model.IObjectFactory;
import ch.dunes.model.sdk.FinderResult;
import ch.dunes.util.MalformedURIException;
import ch.dunes.util.URI;

import java.util.Collection;
import java.util.Iterator;
import java.util.Vector;

/**
 * A String array converter, which accepts nested arrays
 */
public class ArrayConvertor implements Convertor, Displayable {
	private static final String START = "#{#";
	private static final String END = "#}#";
	private static final String SEP = "#;#";
	private static final String TYPESEP = "#";

	/**
	 * @see ch.dunes.model.type.Convertor#toObject(java.lang.String,
	 *      ch.dunes.model.IObjectFactory,
	 *      ch.dunes.model.type.ConvertorContext)
	 */
	public Object toObject(String strValue, IObjectFactory factory, ConvertorContext context) throws ConvertorException {
		// A fresh reader per call holds the factory used for every element it converts.
		ArrayReader reader = new ArrayReader(factory);
		try {
			return reader.read(strValue, context);
		} catch (UnsupportedTypeException e) {
			e.printStackTrace();
			throw new ConvertorException("Unable to convert Array (string to object) , unknown type : "
					+ e.getType());
		}
	}

	/**
	 * @see ch.dunes.model.type.Convertor#toString(java.lang.StringBuffer,
	 *      java.lang.Object, ch.dunes.model.type.ConvertorContext)
	 */
	public void toString(StringBuffer strBuffer, Object objValue, ConvertorContext context)
			throws ConvertorException {

		if (objValue instanceof Object[]) {
			Object[] array = (Object[]) objValue;

			try {
				// The original value is passed as the parent so the context records each element
				// as referenced from it.
				new ArrayWriter().write(array, strBuffer, context, objValue);
			} catch (UnsupportedTypeException e) {
				throw new ConvertorException("Unable to convert Array (object to string), unknown type : "
						+ e.getType());
			}
		} else if (objValue instanceof Collection) {
			// Collections are flattened to an array, so reading them back yields Object[], not the
			// original collection type.
			Object[] array = ((Collection) objValue).toArray();
			try {
				new ArrayWriter().write(array, strBuffer, context, objValue);
			} catch (UnsupportedTypeException e) {
				throw new ConvertorException("Unable to convert Collection (object to string) , unknown type : "
						+ e.getType());
			}
		} else {
			throw new ConvertorException("Not an Array");
		}
	}

	/**
	 * Writes one bracketed level; nested arrays are not unpacked here but passed to the shared
	 * converter like any other element.
	 */
	private static class ArrayWriter {
		public void write(Object[] objValue, StringBuffer result, ConvertorContext context, Object parent)
				throws UnsupportedTypeException, ConvertorException {

			TypeConverter converter = TypeConverter.getSharedConverter();

			result.append(START);
			int i = 0;
			for (Object element : objValue) {
				if (element != null) {
					// Registers the element under its parent; when the context checks cycles this
					// can throw before anything is written for the element.
					context.addReference(element, parent);

					String type = converter.getBestMatchingTypeForObject(element);

					// Elements with no matching type are written under "any".
					if (type == null) {
						type = "any";
					}

					if (type == null) {
						throw new ConvertorException("Cannot convert object in array : " + element
								+ " , no type defined");
					}

					// Each element becomes "type#value": an array [x, null] where x matches type T
					// with text v is written as "#{#T#v#;#any#__NULL__#}#".
					result.append(type + "#");
					converter.toString(result, type, element, context);
					// The separator goes only between elements, never after the last.
					if (i < objValue.length - 1) {
						result.append(SEP);
					}
				} else {
					result.append("any#__NULL__");
					if (i < objValue.length - 1) {
						result.append(SEP);
					}
				}
				i++;
			}
			result.append(END);
		}
	}

	private static class ArrayReader {
		private IObjectFactory _factory = null;

		/**
		 * Constructeur du type ArrayReader.
		 */
		public ArrayReader(IObjectFactory fact) {
			_factory = fact;
		}

		public Object read(String str, ConvertorContext context) throws UnsupportedTypeException, ConvertorException {
			// Null, text of five characters or fewer, or text without both brackets returns null;
			// the shortest valid value, the empty array "#{##}#", has six.
			if (str != null && str.length() > 5) {
				if (str.startsWith(START) && str.endsWith(END)) {
					return readString(str, context);
				} else {
					return null;
				}
			} else {
				return null;
			}
		}

		/**
		 * Scans from pos with a depth counter: each start marker raises it and each end marker
		 * lowers it, and the first end that takes it below zero closes the level opened before
		 * pos. Returns the index just past that end marker, or -1 if none.
		 */
		private int findNextEnd(String str, int pos) {
			int counter = 0;
			for (int i = pos; i < str.length(); i++) {

				if (str.regionMatches(i, START, 0, START.length())) {
					counter++;
				} else {
					if (str.regionMatches(i, END, 0, END.length())) {
						counter--;
						if (counter < 0) {
							return i + END.length();
						}
					}
				}
			}
			return -1;
		}

		/**
		 * Returns the index of the first separator at depth zero or below, so separators inside
		 * nested brackets are skipped; -1 when none remain.
		 */
		private int findNextSeparation(String str, int pos) {
			int counter = 0;
			for (int i = pos; i < str.length(); i++) {

				if (str.regionMatches(i, START, 0, START.length())) {
					counter++;
				} else {
					if (str.regionMatches(i, END, 0, END.length())) {
						counter--;
					} else {
						if (str.regionMatches(i, SEP, 0, SEP.length()) && counter <= 0) {
							return i;
						}
					}
				}
			}
			return -1;
		}

		/**
		 * For body "T#x#;#A#{#U#y#;#U#z#}#" the first separator is found at index 3, giving piece
		 * "T#x"; the next one sits at depth 1 and is skipped, so the rest "A#{#U#y#;#U#z#}#"
		 * becomes the second piece.
		 */
		public Object[] readElements(String data, ConvertorContext context) throws UnsupportedTypeException,
				ConvertorException {
			int pos = 0;
			int nextPos = 0;

			Vector elers = new Vector();

			nextPos = findNextSeparation(data, pos);

			while (nextPos != -1) {
				String subData = data.substring(pos, nextPos);
				Object subElm = getObjectFromString(subData, context);
				elers.add(subElm);

				pos = nextPos + SEP.length();
				nextPos = findNextSeparation(data, pos);
			}

			// The text after the last separator is the final element; an empty remainder after a
			// trailing separator adds nothing.
			if (pos < data.length()) {
				elers.add(getObjectFromString(data.substring(pos, data.length()), context));
			}

			Object[] result = new Object[elers.size()];
			result = convertToArray(elers);
			return result;
		}

		/**
		 * Copies characters until the buffer ends with the start marker, so pos lands just after
		 * the first "#{#"; findNextEnd then locates its matching end and the text between is read
		 * as the element list.
		 */
		public Object readString(String str, ConvertorContext context) throws UnsupportedTypeException,
				ConvertorException {
			StringBuffer tmp = new StringBuffer();
			boolean startFound = false;
			int pos = 0;

			while (pos < str.length() && !startFound) {
				tmp.append(str.charAt(pos++));
				if (tmp.toString().endsWith(START)) {
					startFound = true;
				}
			}

			if (startFound) {
				int endPos = findNextEnd(str, pos);
				if (endPos != -1) {
					// endPos points past the end marker, so subtracting its length drops the
					// marker from the body.
					String subStr = str.substring(pos, endPos - END.length());

					// An empty body yields a zero-length array rather than one null element.
					if (subStr.length() > 0) {
						return readElements(subStr, context);
					} else {
						return new Object[0];
					}
				} else {
					throw new ConvertorException("Malformed array string format, missing end tag");
				}
			}

			throw new ConvertorException("Not an array");
		}

		/**
		 * @param elers:
		 *            Vector
		 * @return Object[]
		 */
		private Object[] convertToArray(Vector elers) {
			Object[] result = new Object[elers.size()];

			int i = 0;
			for (Iterator iter = elers.iterator(); iter.hasNext();) {
				Object element = iter.next();
				// Null markers leave their slot at the default null; all other values keep their
				// position.
				if (element != TypeConverter.NULL_OBJECT) {
					result[i] = element;
				}
				i++;
			}
			return result;
		}

		/**
		 * @param laData
		 * @return Object
		 */
		private Object getObjectFromString(String laData, ConvertorContext context)
				throws UnsupportedTypeException, ConvertorException {
			// Splits at the first "#" into type and value; a piece with no "#" converts to null.
			int localResult = laData.indexOf(TYPESEP, 0);

			if (localResult == -1) {
				return null;
			}

			String className = laData.substring(0, localResult);
			String subStr = laData.substring(localResult + 1);

			// A FinderResult piece takes its type name from the URI in its value; if the value is
			// no URI the name stays "FinderResult".
			if (className.equalsIgnoreCase("FinderResult")) {
				try {
					URI uri = new URI(subStr);
					className = uri.getDunesObjectName();
				} catch (MalformedURIException e) {
					e.printStackTrace();
				}
			}

			// Tested after the type is read, so any type whose value is "__NULL__", including the
			// writer's "any#__NULL__", becomes the null marker.
			if (subStr.equals("__NULL__")) {
				return TypeConverter.NULL_OBJECT;
			}

			TypeConverter converter = TypeConverter.getSharedConverter();

			return converter.toObject(className, subStr, _factory, context);
		}
	}

	/**
	 * @see ch.dunes.model.type.Displayable#toDisplayValue(java.lang.String)
	 */
	public String toDisplayValue(String objValue) {
		// The raw string form is always shown as just "Array".
		return "Array";
	}

	/**
	 * Holds a type name and an optional value text; the one-argument constructor leaves the value
	 * null.
	 */
	public static class ArrayToken {
		public String type;
		public String value;

		/**
		 * Builds a new ArrayToken
		 * 
		 * @param strType
		 */
		public ArrayToken(String strType) {
			this(strType, null);
		}

		/**
		 * 
		 * @param strType
		 * @param strValue
		 */
		public ArrayToken(String strType, String strValue) {
			this.type = strType;
			this.value = strValue;
		}
	}

	/**
	 * Builds a short summary such as "Array [ a , b ]": FinderResult elements show their display
	 * name, others the converter's display value. Expects objValue to be an Object[].
	 */
	public String toDisplayValue(Object objValue) {
		String remaining = null;
		StringBuffer result = new StringBuffer("Array [ ");

		Object[] array = (Object[]) objValue;
		for (int i = 0; i < array.length; i++) {
			String displayValue = "";

			if (array[i] instanceof FinderResult) {
				displayValue = ((FinderResult) array[i]).getDisplayName();
			} else {
				displayValue = TypeConverter.getSharedConverter().toDisplayValue(array[i]);
			}

			// Limit the size or displayed objects
			if (displayValue.length() > 20) {
				displayValue = displayValue.substring(0, 17);
				displayValue += "...";
			}

			result.append(displayValue);

			// Limit the total size to 80 characters
			if (result.length() > 80 && i < array.length - 1) {
				remaining = ((array.length - i - 1) + " more...");
				break;
			}

			if (i < array.length - 1) {
				result.append(" , ");
			}
		}

		if (remaining != null) {
			result.append(" , " + remaining);
		}
		result.append(" ]");

		return result.toString();
	}

	/**
	 * Round-trips a mixed array with a nested array, then one holding the same sub-array twice,
	 * printing each string form and the rebuilt structure. A default context does not check
	 * cycles, so the shared sub-array is simply written twice.
	 */
	public static void main(String[] args) {
		Object data[] = new Object[] { "one", "two", "tree", new Double(1.0),
				new Object[] { "test", new Double(133.0) }, "lastone !!!" };

		ArrayConvertor convertor = new ArrayConvertor();

		try {
			StringBuffer buffer = new StringBuffer();
			convertor.toString(buffer, data, new ConvertorContext());
			System.out.println("STR : \n" + buffer.toString());
			dumpArray((Object[]) convertor.toObject(buffer.toString(), null,
					new ConvertorContext()));
			System.out.println("");
		} catch (ConvertorException e) {
			e.printStackTrace();
		}

		Object[] sub = new Object[] { "test", new Double(133.0) };

		data = new Object[] { "one", "two", "tree", new Double(1.0), sub,
				"lastone !!!", sub };

		// Same sub-array referenced twice
		try {
			StringBuffer buffer = new StringBuffer();
			convertor.toString(buffer, data, new ConvertorContext());
			System.out.println("STR : \n" + buffer.toString());
			dumpArray((Object[]) convertor.toObject(buffer.toString(), null,
					new ConvertorContext()));
			System.out.println("");
		} catch (ConvertorException e) {
			System.out.println("Found : " + e.getMessage());
		}
	}

	/**
	 * Prints nested arrays recursively in parentheses with commas, for example (one,(test,133.0)).
	 */
	public static void dumpArray(Object[] object) {
		System.out.print("(");
		for (int i = 0; i < object.length; i++) {
			Object o = object[i];
			if (o instanceof Object[]) {
				dumpArray((Object[]) o);
			} else {
				System.out.print(o);
			}
			if (i < object.length - 1) {
				System.out.print(",");
			}
		}
		System.out.print(")");
	}
}
