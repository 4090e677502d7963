package ch.dunes.gui.jedit;

/**
 * One run of characters of the same kind in a line of text, as found by a TokenMarker. The ids
 * below name the kinds; they also index the SyntaxStyle array of a text area. A line's tokens are
 * chained through next and the chain ends with a token whose id is END.
 */
public class Token {
	public static final byte NULL = 0;
	public static final byte COMMENT1 = 1;
	public static final byte COMMENT2 = 2;
	public static final byte LITERAL1 = 3;
	public static final byte LITERAL2 = 4;
	public static final byte LABEL = 5;
	public static final byte KEYWORD1 = 6;
	public static final byte KEYWORD2 = 7;
	public static final byte KEYWORD3 = 8;
	public static final byte OPERATOR = 9;
	public static final byte INVALID = 10;
	/** Number of token kinds, and so the length of a style array. */
	public static final byte ID_COUNT = 11;
	/** Ends a line's chain of tokens. */
	public static final byte END = 127;

	/** Number of characters of this token. */
	public int length;
	/** Kind of this token (one of the ids above). */
	public byte id;
	/** The next token of the line. */
	public Token next;

	public Token(int length, byte id) {
		this.length = length;
		this.id = id;
	}

	public String toString() {
		return "[id=" + id + ",length=" + length + "]";
	}
}
