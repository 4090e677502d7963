package ch.dunes.array;

/**
 * Array helpers.
 */
public class ArrayUtil {

	private ArrayUtil() {
	}

	/**
	 * True when array holds an element equal to value (or null when value is null).
	 */
	public static boolean contains(Object[] array, Object value) {
		if (array == null) {
			return false;
		}
		for (int i = 0; i < array.length; i++) {
			if (value == null ? array[i] == null : value.equals(array[i])) {
				return true;
			}
		}
		return false;
	}
}
