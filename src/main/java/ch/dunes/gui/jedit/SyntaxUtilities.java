package ch.dunes.gui.jedit;

import java.awt.Color;

import javax.swing.text.Segment;

/**
 * Helpers of the syntax text area: comparing text in a Segment and the default token styles.
 */
public class SyntaxUtilities {

	private SyntaxUtilities() {
	}

	/**
	 * @return true when the text at offset in the segment starts with match
	 */
	public static boolean regionMatches(boolean ignoreCase, Segment text, int offset, String match) {
		int length = offset + match.length();
		if (offset < text.offset || length > text.offset + text.count) {
			return false;
		}
		char[] array = text.array;
		for (int i = offset, j = 0; i < length; i++, j++) {
			char c1 = array[i];
			char c2 = match.charAt(j);
			if (ignoreCase) {
				c1 = Character.toUpperCase(c1);
				c2 = Character.toUpperCase(c2);
			}
			if (c1 != c2) {
				return false;
			}
		}
		return true;
	}

	/**
	 * @return a new array of styles, indexed by the Token ids
	 */
	public static SyntaxStyle[] getDefaultSyntaxStyles() {
		SyntaxStyle[] styles = new SyntaxStyle[Token.ID_COUNT];
		styles[Token.NULL] = new SyntaxStyle(Color.black, false, false);
		styles[Token.COMMENT1] = new SyntaxStyle(new Color(0x3f7f5f), true, false);
		styles[Token.COMMENT2] = new SyntaxStyle(new Color(0x3f5fbf), true, false);
		styles[Token.LITERAL1] = new SyntaxStyle(new Color(0x2a00ff), false, false);
		styles[Token.LITERAL2] = new SyntaxStyle(new Color(0x650099), false, false);
		styles[Token.LABEL] = new SyntaxStyle(new Color(0x990033), false, true);
		styles[Token.KEYWORD1] = new SyntaxStyle(new Color(0x7f0055), false, true);
		styles[Token.KEYWORD2] = new SyntaxStyle(new Color(0x005f7f), false, true);
		styles[Token.KEYWORD3] = new SyntaxStyle(new Color(0x0000c0), false, false);
		styles[Token.OPERATOR] = new SyntaxStyle(Color.black, false, true);
		styles[Token.INVALID] = new SyntaxStyle(Color.red, false, true);
		return styles;
	}
}
