package ch.dunes.gui.jedit;

import javax.swing.event.DocumentEvent;
import javax.swing.text.PlainDocument;
import javax.swing.text.Segment;

/**
 * The plain text document of a syntax text area, with the TokenMarker that colours it. Edits make
 * the marker read again the lines from the edited one on.
 */
public class SyntaxDocument extends PlainDocument {
	private static final long serialVersionUID = 1L;

	private TokenMarker tokenMarker;

	public TokenMarker getTokenMarker() {
		return tokenMarker;
	}

	public void setTokenMarker(TokenMarker tokenMarker) {
		this.tokenMarker = tokenMarker;
		if (tokenMarker != null) {
			tokenMarker.invalidateFrom(0);
		}
	}

	/**
	 * Marks the lines up to lastLine that are not yet known, so that lastLine can be painted with
	 * the right start state.
	 */
	public void tokenizeLines(int lastLine) {
		TokenMarker marker = tokenMarker;
		if (marker == null) {
			return;
		}
		Segment text = new Segment();
		int count = getDefaultRootElement().getElementCount();
		for (int line = marker.getLastValidLine() + 1; line < lastLine && line < count; line++) {
			getLineText(line, text);
			marker.markTokens(text, line);
		}
	}

	/**
	 * Fills the segment with the text of a line, without its line end.
	 */
	public void getLineText(int line, Segment text) {
		javax.swing.text.Element el = getDefaultRootElement().getElement(line);
		int start = el.getStartOffset();
		int end = Math.min(el.getEndOffset() - 1, getLength());
		try {
			getText(start, Math.max(0, end - start), text);
		} catch (javax.swing.text.BadLocationException e) {
			text.array = new char[0];
			text.offset = 0;
			text.count = 0;
		}
	}

	protected void fireInsertUpdate(DocumentEvent e) {
		invalidate(e);
		super.fireInsertUpdate(e);
	}

	protected void fireRemoveUpdate(DocumentEvent e) {
		invalidate(e);
		super.fireRemoveUpdate(e);
	}

	private void invalidate(DocumentEvent e) {
		if (tokenMarker != null) {
			tokenMarker.invalidateFrom(getDefaultRootElement().getElementIndex(e.getOffset()));
		}
	}
}
