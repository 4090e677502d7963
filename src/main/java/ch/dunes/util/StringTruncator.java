package ch.dunes.util;

/**
 * Cuts strings to the length a column can hold.
 */
public class StringTruncator {

	private StringTruncator() {
	}

	/**
	 * str cut to at most maxLength characters; null stays null.
	 */
	public static String truncate(String str, int maxLength) {
		if (str == null || str.length() <= maxLength) {
			return str;
		}
		return str.substring(0, maxLength);
	}
}
