package ch.dunes.vso.script.editor;

import ch.dunes.gui.jedit.Token;
import ch.dunes.gui.jedit.TokenMarker;
import ch.dunes.scripting.api.ObjectDescription;
import ch.dunes.scripting.api.SDKModule;
import ch.dunes.vso.api.view.ApiDatasource;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.swing.text.Segment;

/**
 * Syntax colouring of the scripting language (JavaScript): comments, strings, the reserved words
 * (KEYWORD1), the scripting API objects (KEYWORD2) and the extended keywords, such as the
 * parameters of the edited script (KEYWORD3). A block comment open at the end of a line carries
 * on to the next.
 */
public class ScriptingAPITokenMarker extends TokenMarker {

	private static final String[] RESERVED_WORDS = { "break", "case", "catch", "const", "continue", "default", "delete", "do",
			"else", "false", "finally", "for", "function", "if", "in", "instanceof", "new", "null", "return", "switch", "this",
			"throw", "true", "try", "typeof", "undefined", "var", "void", "while", "with" };

	private final Map<String, Byte> keywords = new HashMap<String, Byte>();

	private String[] extendedKeywords = new String[0];

	public ScriptingAPITokenMarker() {
		for (String word : RESERVED_WORDS)
			keywords.put(word, Byte.valueOf(Token.KEYWORD1));
		ApiDatasource datasource = ApiDatasource.getDefaultApiDatasource();
		for (Iterator<ObjectDescription> i = datasource.getAllObjects().iterator(); i.hasNext();)
			keywords.put(i.next().getName(), Byte.valueOf(Token.KEYWORD2));
		for (Iterator<SDKModule> i = datasource.getAllSKDModules().iterator(); i.hasNext();) {
			for (Object desc : i.next().getObjectDescriptions())
				keywords.put(((ObjectDescription) desc).getName(), Byte.valueOf(Token.KEYWORD2));
		}
	}

	/**
	 * The reserved words of the language, which no parameter or attribute may be named after.
	 */
	public static String[] getUsedKeywords() {
		return RESERVED_WORDS.clone();
	}

	/**
	 * Replaces the extended keywords (shown as KEYWORD3), e.g. the names of the script's parameters.
	 */
	public synchronized void setExtendedKeywords(String[] values) {
		for (String old : extendedKeywords) {
			Byte id = keywords.get(old);
			if (id != null && id.byteValue() == Token.KEYWORD3)
				keywords.remove(old);
		}
		extendedKeywords = (values != null) ? values.clone() : new String[0];
		for (String word : extendedKeywords) {
			if (!keywords.containsKey(word))
				keywords.put(word, Byte.valueOf(Token.KEYWORD3));
		}
	}

	@Override
	public synchronized byte markTokensImpl(byte token, Segment line, int lineIndex) {
		char[] array = line.array;
		int offset = line.offset;
		int end = offset + line.count;
		int lastOffset = offset;
		int lastKeyword = offset;
		boolean backslash = false;

		loop: for (int i = offset; i < end; i++) {
			char c = array[i];
			if (c == '\\') {
				backslash = !backslash;
				continue;
			}
			switch (token) {
			case Token.NULL:
				switch (c) {
				case '"':
				case '\'':
					if (backslash)
						break;
					lastOffset = flushKeyword(line, i, lastKeyword, lastOffset);
					addToken(i - lastOffset, token);
					token = (c == '"') ? Token.LITERAL1 : Token.LITERAL2;
					lastOffset = lastKeyword = i;
					break;
				case '/':
					if (i + 1 < end && array[i + 1] == '/') {
						lastOffset = flushKeyword(line, i, lastKeyword, lastOffset);
						addToken(i - lastOffset, token);
						addToken(end - i, Token.COMMENT2);
						lastOffset = lastKeyword = end;
						break loop;
					} else if (i + 1 < end && array[i + 1] == '*') {
						lastOffset = flushKeyword(line, i, lastKeyword, lastOffset);
						addToken(i - lastOffset, token);
						token = Token.COMMENT1;
						lastOffset = lastKeyword = i;
						i++;
					}
					break;
				default:
					if (!Character.isJavaIdentifierPart(c)) {
						lastOffset = flushKeyword(line, i, lastKeyword, lastOffset);
						lastKeyword = i + 1;
					}
					break;
				}
				break;
			case Token.COMMENT1:
				if (c == '*' && i + 1 < end && array[i + 1] == '/') {
					i++;
					addToken(i + 1 - lastOffset, token);
					token = Token.NULL;
					lastOffset = lastKeyword = i + 1;
				}
				break;
			case Token.LITERAL1:
			case Token.LITERAL2:
				if (!backslash && ((token == Token.LITERAL1 && c == '"') || (token == Token.LITERAL2 && c == '\''))) {
					addToken(i + 1 - lastOffset, token);
					token = Token.NULL;
					lastOffset = lastKeyword = i + 1;
				}
				break;
			}
			backslash = false;
		}

		if (token == Token.NULL) {
			lastOffset = flushKeyword(line, end, lastKeyword, lastOffset);
		}
		if (lastOffset != end) {
			// An unclosed string ends with its line.
			if (token == Token.LITERAL1 || token == Token.LITERAL2) {
				addToken(end - lastOffset, Token.INVALID);
				token = Token.NULL;
			} else {
				addToken(end - lastOffset, token);
			}
		}
		return (token == Token.COMMENT1) ? token : Token.NULL;
	}

	/**
	 * When the word between lastKeyword and i is a keyword, adds the plain text before it and the
	 * keyword itself, and returns i; else returns lastOffset unchanged.
	 */
	private int flushKeyword(Segment line, int i, int lastKeyword, int lastOffset) {
		int start = doKeyword(line, i, lastKeyword);
		if (start == -1)
			return lastOffset;
		addToken(start - lastOffset, Token.NULL);
		addToken(i - start, keywordAt(line, start, i));
		return i;
	}

	/**
	 * The start of the keyword that ends at i, or -1 when the word before i is none.
	 */
	private int doKeyword(Segment line, int i, int lastKeyword) {
		if (i <= lastKeyword)
			return -1;
		return keywords.containsKey(new String(line.array, lastKeyword, i - lastKeyword)) ? lastKeyword : -1;
	}

	private byte keywordAt(Segment line, int start, int end) {
		return keywords.get(new String(line.array, start, end - start)).byteValue();
	}
}
