package ch.dunes.gui.jedit;

import javax.swing.text.Segment;

/**
 * Colours XML: comments (COMMENT1, "&lt;!-- ... --&gt;", over several lines), tag names and the
 * tag brackets (KEYWORD1), attribute names (KEYWORD2), quoted attribute values (LITERAL1),
 * processing instructions and declarations ("&lt;? ... ?&gt;", "&lt;! ... &gt;", LABEL), CDATA
 * sections (LITERAL2) and entities such as "&amp;amp;" in text (LITERAL2). A tag, value, comment
 * or section left open at the end of a line goes on in the next.
 */
public class XMLTokenMarker extends TokenMarker {
	/** State inside a tag, after its name (attributes may follow). */
	private static final byte IN_TAG = Token.KEYWORD2;
	/** States inside a quoted attribute value (double, single quote). */
	private static final byte IN_VALUE = Token.LITERAL1;
	private static final byte IN_SINGLE_VALUE = Token.OPERATOR;
	private static final byte IN_COMMENT = Token.COMMENT1;
	private static final byte IN_DECLARATION = Token.LABEL;
	private static final byte IN_CDATA = Token.LITERAL2;

	protected byte markTokensImpl(byte token, Segment line, int lineIndex) {
		char[] array = line.array;
		int offset = line.offset;
		int end = offset + line.count;
		int last = offset;
		int i = offset;
		while (i < end) {
			char c = array[i];
			switch (token) {
			case Token.NULL:
				if (c == '<') {
					addToken(i - last, Token.NULL);
					last = i;
					if (SyntaxUtilities.regionMatches(false, line, i, "<!--")) {
						token = IN_COMMENT;
						i += 4;
						continue;
					} else if (SyntaxUtilities.regionMatches(false, line, i, "<![CDATA[")) {
						token = IN_CDATA;
						i += 9;
						continue;
					} else if (i + 1 < end && (array[i + 1] == '?' || array[i + 1] == '!')) {
						token = IN_DECLARATION;
						i += 2;
						continue;
					}
					// the tag name, with '<' or '</'
					int j = i + 1;
					if (j < end && array[j] == '/') {
						j++;
					}
					while (j < end && isNameChar(array[j])) {
						j++;
					}
					addToken(j - i, Token.KEYWORD1);
					last = i = j;
					token = IN_TAG;
					continue;
				} else if (c == '&') {
					int j = i + 1;
					while (j < end && j - i < 12 && array[j] != ';' && isNameChar(array[j]) || (j < end && array[j] == '#')) {
						j++;
					}
					if (j < end && array[j] == ';') {
						addToken(i - last, Token.NULL);
						addToken(j + 1 - i, Token.LITERAL2);
						last = i = j + 1;
						continue;
					}
				}
				break;
			case IN_TAG:
				if (c == '>' || (c == '/' && i + 1 < end && array[i + 1] == '>')) {
					addToken(i - last, Token.NULL);
					int len = c == '>' ? 1 : 2;
					addToken(len, Token.KEYWORD1);
					last = i = i + len;
					token = Token.NULL;
					continue;
				} else if (c == '"' || c == '\'') {
					addToken(i - last, Token.NULL);
					last = i;
					token = c == '"' ? IN_VALUE : IN_SINGLE_VALUE;
				} else if (isNameChar(c)) {
					addToken(i - last, Token.NULL);
					int j = i;
					while (j < end && isNameChar(array[j])) {
						j++;
					}
					addToken(j - i, Token.KEYWORD2);
					last = i = j;
					continue;
				}
				break;
			case IN_VALUE:
			case IN_SINGLE_VALUE:
				if ((token == IN_VALUE && c == '"') || (token == IN_SINGLE_VALUE && c == '\'')) {
					addToken(i + 1 - last, Token.LITERAL1);
					last = i + 1;
					token = IN_TAG;
				}
				break;
			case IN_COMMENT:
				if (SyntaxUtilities.regionMatches(false, line, i, "-->")) {
					addToken(i + 3 - last, Token.COMMENT1);
					last = i = i + 3;
					token = Token.NULL;
					continue;
				}
				break;
			case IN_CDATA:
				if (SyntaxUtilities.regionMatches(false, line, i, "]]>")) {
					addToken(i + 3 - last, Token.LITERAL2);
					last = i = i + 3;
					token = Token.NULL;
					continue;
				}
				break;
			case IN_DECLARATION:
				if (c == '>') {
					addToken(i + 1 - last, Token.LABEL);
					last = i + 1;
					token = Token.NULL;
				}
				break;
			default:
				token = Token.NULL;
			}
			i++;
		}
		switch (token) {
		case IN_TAG:
			addToken(end - last, Token.NULL);
			break;
		case IN_VALUE:
		case IN_SINGLE_VALUE:
			addToken(end - last, Token.LITERAL1);
			break;
		default:
			addToken(end - last, token);
		}
		return token;
	}

	private static boolean isNameChar(char c) {
		return Character.isLetterOrDigit(c) || c == '_' || c == '-' || c == '.' || c == ':';
	}
}
