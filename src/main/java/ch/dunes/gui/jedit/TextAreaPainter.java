/*
 * Paints the part of a syntax text area that lies in the clip rectangle, one document line per row
 * of font height. paintComponent fills the background and has the document mark the lines above
 * the first visible one, so that the marker's start state is known. For each visible line it then
 * draws, in order, the line background, the selection, the token-coloured text, the end-of-line
 * marker, the bracket box and the caret. The margin with breakpoint dots and the debugged-line
 * arrow is drawn last. textWidth and drawText use the same tab-stop rule, so selection, bracket
 * and caret positions line up with the drawn text.
 */
package ch.dunes.gui.jedit;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;

import javax.swing.JComponent;
import javax.swing.text.Segment;

/**
 * Paints the visible lines of a JEditTextArea: the margin with breakpoints and the debugged line,
 * the highlighted lines (error, debugged line, caret line), the selection, the text coloured by
 * the token marker's styles, the matching bracket, end-of-line markers and the caret.
 */
public class TextAreaPainter extends JComponent {
	private static final long serialVersionUID = 1L;

	/**
	 * Source of everything read while painting: first visible line, caret, selection, margin size,
	 * horizontal offset and debug state.
	 */
	private final JEditTextArea textArea;
	/**
	 * Indexed by Token id. A token whose id falls outside the array, or whose entry is null, is
	 * drawn in the plain font and the foreground colour.
	 */
	private SyntaxStyle[] styles;
	private Color caretColor;
	private Color selectionColor;
	private Color lineHighlightColor;
	private boolean lineHighlight;
	private Color bracketHighlightColor;
	private boolean bracketHighlight;
	private Color eolMarkerColor;
	private boolean eolMarkers;
	private boolean paintInvalid;
	/**
	 * cols and rows are used only by getPreferredSize.
	 */
	private int cols;
	private int rows;

	private static final Color ERROR_LINE = new Color(0xffc8c8);
	private static final Color DEBUG_LINE = new Color(0xfff2a0);
	private static final Color MARGIN = new Color(0xececec);

	public TextAreaPainter(JEditTextArea textArea, TextAreaDefaults defaults) {
		this.textArea = textArea;
		setAutoscrolls(true);
		setOpaque(false);
		setFont(new Font("monospaced", Font.PLAIN, 13));
		setForeground(Color.black);
		setBackground(Color.white);
		styles = defaults.styles;
		caretColor = defaults.caretColor;
		selectionColor = defaults.selectionColor;
		lineHighlightColor = defaults.lineHighlightColor;
		lineHighlight = defaults.lineHighlight;
		bracketHighlightColor = defaults.bracketHighlightColor;
		bracketHighlight = defaults.bracketHighlight;
		eolMarkerColor = defaults.eolMarkerColor;
		eolMarkers = defaults.eolMarkers;
		paintInvalid = defaults.paintInvalid;
		cols = defaults.cols;
		rows = defaults.rows;
	}

	public SyntaxStyle[] getStyles() {
		return styles;
	}

	public void setStyles(SyntaxStyle[] styles) {
		this.styles = styles;
		repaint();
	}

	public void setLineHighlightEnabled(boolean enabled) {
		lineHighlight = enabled;
		repaint();
	}

	public boolean isLineHighlightEnabled() {
		return lineHighlight;
	}

	public void setBracketHighlightEnabled(boolean enabled) {
		bracketHighlight = enabled;
		repaint();
	}

	public void setEOLMarkersPainted(boolean painted) {
		eolMarkers = painted;
		repaint();
	}

	public Dimension getPreferredSize() {
		FontMetrics fm = getFontMetrics(getFont());
		// Example: with 'w' 8 pixels wide, 80 cols and a margin of 20, the preferred width is 8 *
		// 80 + 20 = 660.
		return new Dimension(fm.charWidth('w') * cols + textArea.getMarginSize(), fm.getHeight() * rows);
	}

	public Dimension getMinimumSize() {
		return new Dimension(0, 0);
	}

	int getLineHeight() {
		return getFontMetrics(getFont()).getHeight();
	}

	/**
	 * Width of a tab stop, from the document's "tabSize" property (4 when it has none).
	 */
	int getTabWidth(FontMetrics fm) {
		Object size = textArea.getDocument().getProperty("tabSize");
		int n = size instanceof Integer ? ((Integer) size).intValue() : 4;
		// Math.max(1, n) keeps the tab width at least one space wide, so the divisions by it in
		// textWidth and drawText never divide by zero; a property of 0 or less acts as 1.
		return Math.max(1, n) * fm.charWidth(' ');
	}

	/**
	 * @return the width of the first count characters of a line, tabs expanded
	 */
	int textWidth(char[] chars, int start, int count, FontMetrics fm, int x0) {
		int tab = getTabWidth(fm);
		int x = x0;
		for (int i = start; i < start + count; i++) {
			char c = chars[i];
			if (c == '\t') {
				// Jumps to the next tab stop counted from x0. With tab 32 and x0 10, x 30 becomes
				// (20 / 32 + 1) * 32 + 10 = 42, while x 42, already on a stop, becomes 74.
				x = ((x - x0) / tab + 1) * tab + x0;
			} else {
				x += fm.charWidth(c);
			}
		}
		// The width is relative to x0, and x0 must be the same origin drawText gets, or the tab
		// stops would fall in different places.
		return x - x0;
	}

	protected void paintComponent(Graphics gfx) {
		Graphics2D g = (Graphics2D) gfx;
		g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		Rectangle clip = g.getClipBounds();
		if (clip == null) {
			// getClipBounds gives null when no clip is set; the whole component is then painted.
			clip = new Rectangle(0, 0, getWidth(), getHeight());
		}
		g.setColor(textArea.getBackground() != null ? textArea.getBackground() : getBackground());
		g.fillRect(clip.x, clip.y, clip.width, clip.height);

		Font font = getFont();
		FontMetrics fm = getFontMetrics(font);
		int height = fm.getHeight();
		int first = textArea.getFirstLine();
		int count = textArea.getLineCount();
		int firstVisible = first + clip.y / height;
		// Clamped to the last document line, so rows below the text are left as plain background.
		int lastVisible = Math.min(count - 1, first + (clip.y + clip.height - 1) / height);
		SyntaxDocument doc = textArea.getDocument();
		TokenMarker marker = doc.getTokenMarker();
		if (marker != null) {
			// Brings the marker's states up to firstVisible, so markTokens on that line starts
			// from the right state. The loop below then marks each visible line in order, so each
			// one follows the state of the previous.
			doc.tokenizeLines(firstVisible);
		}
		int margin = textArea.getMarginSize();
		// Text origin: 2 pixels right of the margin, shifted left by the horizontal scroll offset;
		// it may fall under the margin.
		int x0 = margin + 2 - textArea.getHorizontalOffset();
		Segment text = new Segment();
		int caretLine = textArea.getCaretLine();
		int selStart = textArea.getSelectionStart();
		int selEnd = textArea.getSelectionEnd();
		// Read below as a line index in [0] and a character count into that line in [1].
		int[] bracket = bracketHighlight ? textArea.findMatchingBracket() : null;

		for (int line = firstVisible; line <= lastVisible; line++) {
			int y = (line - first) * height;
			doc.getLineText(line, text);
			int lineStart = textArea.getLineStartOffset(line);
			// line backgrounds
			Color lineBg = null;
			// The error line takes precedence over the debugged line, which takes precedence over
			// the caret-line highlight. The caret line is highlighted only when the area is
			// editable and nothing is selected.
			if (line == textArea.getErroneousLine()) {
				lineBg = ERROR_LINE;
			} else if (textArea.isDebugMode() && line == textArea.getDebuggedLine()) {
				lineBg = DEBUG_LINE;
			} else if (lineHighlight && line == caretLine && textArea.isEditable() && selStart == selEnd) {
				lineBg = lineHighlightColor;
			}
			if (lineBg != null) {
				g.setColor(lineBg);
				g.fillRect(margin, y, getWidth() - margin, height);
			}
			// selection
			int lineEnd = lineStart + text.count;
			// lineEnd excludes the line-end character, so from and to are character counts within
			// the line's text.
			if (selStart != selEnd && selStart <= lineEnd && selEnd > lineStart - 1 && selEnd >= lineStart) {
				int from = Math.max(selStart, lineStart) - lineStart;
				int to = Math.min(selEnd, lineEnd) - lineStart;
				int xs = x0 + textWidth(text.array, text.offset, from, fm, x0) - 0;
				int xe = x0 + textWidth(text.array, text.offset, to, fm, x0);
				// A selection that goes on past this line runs to the right edge, showing that the
				// line end is selected too.
				if (selEnd > lineEnd) {
					xe = getWidth();
				}
				g.setColor(selectionColor);
				// Math.max keeps a one-pixel strip when the selected part of this line has no
				// width, for instance when the selection starts at the line's end.
				g.fillRect(xs, y, Math.max(1, xe - xs), height);
			}
			// text
			int baseline = y + fm.getAscent();
			if (marker == null) {
				g.setFont(font);
				g.setColor(textArea.isEnabled() ? getForeground() : Color.gray);
				drawText(g, text.array, text.offset, text.count, x0, x0, baseline, fm);
			} else {
				// markTokens also records this line's end state, which the next iteration's call
				// uses as its start state.
				Token token = marker.markTokens(text, line);
				int offset = text.offset;
				int x = x0;
				while (token != null && token.id != Token.END) {
					// Cuts a token at the end of the segment and stops at a token that starts past
					// it, so token lengths never read past the line.
					int len = Math.min(token.length, text.offset + text.count - offset);
					if (len <= 0) {
						break;
					}
					SyntaxStyle style = (token.id >= 0 && token.id < styles.length) ? styles[token.id] : null;
					if (token.id == Token.NULL || style == null) {
						g.setFont(font);
						g.setColor(getForeground());
					} else {
						g.setFont(style.getStyledFont(font));
						g.setColor(style.getColor() != null ? style.getColor() : getForeground());
					}
					int tokenX = x;
					// Uses the metrics of the styled font, because bold or italic glyphs can be
					// wider; the returned x is where the next token starts.
					x = drawText(g, text.array, offset, len, x, x0, baseline, g.getFontMetrics());
					if (paintInvalid && token.id == Token.INVALID) {
						g.drawLine(tokenX, baseline + 1, x, baseline + 1);
					}
					offset += len;
					token = token.next;
				}
				// Characters that no token covered are still drawn, in the plain style.
				if (offset < text.offset + text.count) {
					g.setFont(font);
					g.setColor(getForeground());
					drawText(g, text.array, offset, text.offset + text.count - offset, x, x0, baseline, fm);
				}
			}
			if (eolMarkers) {
				g.setFont(font);
				g.setColor(eolMarkerColor);
				g.drawString(".", x0 + textWidth(text.array, text.offset, text.count, fm, x0), baseline);
			}
			// matching bracket
			if (bracket != null && bracket[0] == line) {
				int bx = x0 + textWidth(text.array, text.offset, bracket[1], fm, x0);
				g.setColor(bracketHighlightColor);
				// The box is one '(' wide and one line high.
				g.drawRect(bx, y, fm.charWidth('('), height - 1);
			}
			// caret
			if (line == caretLine && textArea.isCaretShown()) {
				// The caret column is the caret offset minus the line's start. Overwrite mode
				// draws a box one 'w' wide; otherwise a vertical bar is drawn.
				int cx = x0 + textWidth(text.array, text.offset, textArea.getCaretPosition() - lineStart, fm, x0);
				g.setColor(caretColor);
				if (textArea.isOverwriteEnabled()) {
					g.drawRect(cx, y, fm.charWidth('w') - 1, height - 1);
				} else {
					g.drawLine(cx, y, cx, y + height - 1);
				}
			}
		}
		// margin with breakpoints and the debugged line
		if (margin > 0) {
			g.setColor(MARGIN);
			// Filled after the text so that it covers text scrolled left under the margin.
			g.fillRect(0, clip.y, margin, clip.height);
			for (int line = firstVisible; line <= lastVisible; line++) {
				int y = (line - first) * height;
				BreakpointMarker bp = textArea.getBreakpointAtLine(line);
				if (bp != null) {
					// Example: line height 16 and margin 20 give a dot 12 across, placed at x 4
					// and y + 2.
					int d = Math.min(height, margin) - 4;
					g.setColor(bp.getColor());
					g.fillOval((margin - d) / 2, y + (height - d) / 2, d, d);
				}
				if (textArea.isDebugMode() && line == textArea.getDebuggedLine()) {
					int mid = y + height / 2;
					g.setColor(Color.blue.darker());
					// Right-pointing triangle from x 2 to margin - 3, 8 pixels tall and centred on
					// the line.
					g.fillPolygon(new int[] { 2, margin - 3, 2 }, new int[] { mid - 4, mid, mid + 4 }, 3);
				}
			}
		}
	}

	/**
	 * Draws each run of characters between tabs with drawChars, and moves x to the next tab stop
	 * at each tab by textWidth's rule. Returns the x after the last character, so successive
	 * tokens continue from it.
	 */
	private int drawText(Graphics g, char[] chars, int start, int count, int x, int x0, int baseline, FontMetrics fm) {
		int tab = getTabWidth(fm);
		int runStart = start;
		for (int i = start; i < start + count; i++) {
			if (chars[i] == '\t') {
				if (i > runStart) {
					g.drawChars(chars, runStart, i - runStart, x, baseline);
					x += fm.charsWidth(chars, runStart, i - runStart);
				}
				x = ((x - x0) / tab + 1) * tab + x0;
				runStart = i + 1;
			}
		}
		if (start + count > runStart) {
			g.drawChars(chars, runStart, start + count - runStart, x, baseline);
			x += fm.charsWidth(chars, runStart, start + count - runStart);
		}
		return x;
	}
}
