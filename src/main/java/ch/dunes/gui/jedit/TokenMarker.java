package ch.dunes.gui.jedit;

import javax.swing.text.Segment;

/**
 * Splits the lines of a document into tokens for syntax colouring. A subclass implements
 * markTokensImpl, which reads one line, calls addToken for each run of characters and returns the
 * kind the next line starts in (for instance COMMENT1 inside a block comment that goes on). The
 * marker remembers that state for every line, so lines must be marked in order; lines after an
 * edited one are marked again.
 */
public abstract class TokenMarker {
	protected Token firstToken;
	protected Token lastToken;
	private byte[] lineStates = new byte[100];
	/** Index of the last line whose end state is known, -1 when none. */
	private int lastValidLine = -1;

	/**
	 * Marks one line, using the state the previous line ended in.
	 * 
	 * @return the first token of the line; the chain ends with a Token.END token
	 */
	public synchronized Token markTokens(Segment line, int lineIndex) {
		byte previous = (lineIndex == 0 || lineIndex - 1 > lastValidLine || !supportsMultilineTokens()) ? Token.NULL
				: lineStates[lineIndex - 1];
		lastToken = null;
		firstToken = null;
		byte state = markTokensImpl(previous, line, lineIndex);
		ensureCapacity(lineIndex + 1);
		byte old = lineStates[lineIndex];
		lineStates[lineIndex] = state;
		if (lineIndex == lastValidLine + 1 || (lineIndex <= lastValidLine && old != state)) {
			lastValidLine = lineIndex;
		}
		addToken(0, Token.END);
		return firstToken;
	}

	/**
	 * @return true when a token may go on from one line to the next (a block comment for
	 * instance); when false every line starts in the NULL state
	 */
	public boolean supportsMultilineTokens() {
		return true;
	}

	/**
	 * Reads a line from its start state.
	 * 
	 * @return the state the next line starts in
	 */
	protected abstract byte markTokensImpl(byte token, Segment line, int lineIndex);

	/**
	 * Adds a token at the end of the current line's chain. Empty tokens other than END are left
	 * out.
	 */
	protected void addToken(int length, byte id) {
		if (length == 0 && id != Token.END) {
			return;
		}
		Token t = new Token(length, id);
		if (firstToken == null) {
			firstToken = t;
		} else {
			lastToken.next = t;
		}
		lastToken = t;
	}

	/**
	 * Forgets the states from the given line on, after the text was changed there.
	 */
	public synchronized void invalidateFrom(int lineIndex) {
		if (lineIndex - 1 < lastValidLine) {
			lastValidLine = lineIndex - 1;
		}
	}

	/**
	 * @return the index of the last line whose end state is known, -1 when none
	 */
	public synchronized int getLastValidLine() {
		return lastValidLine;
	}

	private void ensureCapacity(int size) {
		if (size > lineStates.length) {
			byte[] bigger = new byte[Math.max(size, lineStates.length * 2)];
			System.arraycopy(lineStates, 0, bigger, 0, lineStates.length);
			lineStates = bigger;
		}
	}
}
