package ch.dunes.util;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Vector;

/**
 * String helpers.
 */
public class StringUtil {

	private StringUtil() {
	}

	/**
	 * True for null, the empty string or a string of white space only.
	 */
	public static boolean isBlank(String str) {
		return str == null || str.trim().length() == 0;
	}

	/**
	 * True for null, an empty array or white space only (a password given as characters).
	 */
	public static boolean isBlank(char[] chars) {
		if (chars == null) {
			return true;
		}
		for (int i = 0; i < chars.length; i++) {
			if (!Character.isWhitespace(chars[i])) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Splits str at each occurrence of separator; empty parts are dropped.
	 */
	public static Vector stringSeparateByString(String str, String separator) {
		Vector<String> result = new Vector<String>();
		if (str == null) {
			return result;
		}
		int start = 0;
		int end;
		while (separator.length() > 0 && (end = str.indexOf(separator, start)) >= 0) {
			if (end > start) {
				result.add(str.substring(start, end));
			}
			start = end + separator.length();
		}
		if (start < str.length()) {
			result.add(str.substring(start));
		}
		return result;
	}

	/**
	 * "MyClassName" or "My class name" gives "my_class_name".
	 */
	public static String toUnderscoreCase(String str) {
		return toSeparatedLowerCase(str, '_');
	}

	/**
	 * "MyClassName" gives "my.class.name".
	 */
	public static String toPointCase(String str) {
		return toSeparatedLowerCase(str, '.');
	}

	private static String toSeparatedLowerCase(String str, char separator) {
		if (str == null) {
			return null;
		}
		StringBuffer sb = new StringBuffer();
		char previous = 0;
		for (int i = 0; i < str.length(); i++) {
			char c = str.charAt(i);
			if (Character.isWhitespace(c) || c == '_' || c == '.' || c == '-') {
				if (sb.length() > 0 && sb.charAt(sb.length() - 1) != separator) {
					sb.append(separator);
				}
			} else if (Character.isUpperCase(c)) {
				if (sb.length() > 0 && sb.charAt(sb.length() - 1) != separator
						&& (Character.isLowerCase(previous) || Character.isDigit(previous))) {
					sb.append(separator);
				}
				sb.append(Character.toLowerCase(c));
			} else {
				sb.append(c);
			}
			previous = c;
		}
		return sb.toString();
	}

	/**
	 * "my_object name" gives "My Object Name": separators become spaces, each word starts in
	 * upper case.
	 */
	public static String toTitleCase(String str) {
		if (str == null) {
			return null;
		}
		StringBuffer sb = new StringBuffer(str.length());
		boolean newWord = true;
		for (int i = 0; i < str.length(); i++) {
			char c = str.charAt(i);
			if (c == '_' || Character.isWhitespace(c)) {
				sb.append(' ');
				newWord = true;
			} else if (newWord) {
				sb.append(Character.toUpperCase(c));
				newWord = false;
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * Escapes the HTML special characters of text.
	 */
	public static String toSecureHtml(String text) {
		if (text == null) {
			return null;
		}
		StringBuffer sb = new StringBuffer(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
			case '<':
				sb.append("&lt;");
				break;
			case '>':
				sb.append("&gt;");
				break;
			case '&':
				sb.append("&amp;");
				break;
			case '"':
				sb.append("&quot;");
				break;
			case '\'':
				sb.append("&#39;");
				break;
			default:
				sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * The MD5 digest of the UTF-8 bytes of str, as lower case hexadecimal.
	 */
	public static String toMd5(String str) {
		if (str == null) {
			return null;
		}
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			return ByteHelper.hex2string(md.digest(str.getBytes("UTF-8")));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e.getMessage());
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e.getMessage());
		}
	}
}
