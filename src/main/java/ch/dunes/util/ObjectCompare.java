package ch.dunes.util;

/**
 * Null-safe comparison helpers.
 */
public class ObjectCompare {

	private ObjectCompare() {
	}

	/**
	 * True when both are null or o1.equals(o2).
	 */
	public static boolean equals(Object o1, Object o2) {
		if (o1 == o2) {
			return true;
		}
		if (o1 == null || o2 == null) {
			return false;
		}
		return o1.equals(o2);
	}

	/**
	 * Compares two values, a null value sorting before any other.
	 */
	@SuppressWarnings("unchecked")
	public static int compare(Comparable c1, Comparable c2) {
		if (c1 == c2) {
			return 0;
		}
		if (c1 == null) {
			return -1;
		}
		if (c2 == null) {
			return 1;
		}
		if (c1.getClass() != c2.getClass() && !(c1 instanceof String && c2 instanceof String)) {
			try {
				return c1.compareTo(c2);
			} catch (ClassCastException e) {
				return c1.toString().compareTo(c2.toString());
			}
		}
		return c1.compareTo(c2);
	}
}
