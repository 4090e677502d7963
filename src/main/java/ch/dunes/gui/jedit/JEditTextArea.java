/*
 * Keeps an editable view in step with a SyntaxDocument. The selection is two ordered offsets plus
 * a flag telling which end holds the caret, and every caret change goes through select, which
 * clamps, scrolls to the caret, repaints and tells the caret listeners. The document listener
 * shifts those offsets after each insertion or removal. The scrolled position (firstLine,
 * horizontalOffset) is written through setFirstLine and setHorizontalOffset by the scroll bars,
 * the wheel and scrollTo. The offset and pixel conversions are shared by caret moves, mouse
 * handling and the placement of the completion list, and key strokes reach the editing methods
 * through the DefaultInputHandler.
 */
package ch.dunes.gui.jedit;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.LayoutManager;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JPopupMenu;
import javax.swing.JScrollBar;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.Element;
import javax.swing.text.Segment;

/**
 * Syntax-coloured text editor used for scripts and for XML, HTML and CSS resources. It shows a
 * SyntaxDocument through a TextAreaPainter, with its own scroll bars, a caret and a selection,
 * keys handled by a DefaultInputHandler, a contextual menu, a margin with breakpoints (lines
 * counted from 0, toggled by a click in the margin while debugging is enabled), a highlighted
 * erroneous line and debugged line, and word completion through an AutocompletionDelegate
 * (Control-Space, or after a '.').
 */
public class JEditTextArea extends JComponent {
	private static final long serialVersionUID = 1L;

	private final TextAreaPainter painter;
	private final JScrollBar vertical = new JScrollBar(JScrollBar.VERTICAL);
	private final JScrollBar horizontal = new JScrollBar(JScrollBar.HORIZONTAL);
	/**
	 * Read only by ScrollLayout; setVerticalScrollerPosition changes it and asks for a new layout.
	 */
	private boolean verticalOnLeft = false;
	private final DefaultInputHandler inputHandler;
	private SyntaxDocument document;
	private final DocumentListener documentHandler = new DocumentHandler();

	private boolean editable;
	private boolean caretVisible;
	private boolean caretBlinks;
	private boolean blink = true;
	private boolean overwrite = false;
	/**
	 * Lines of context kept above and below the caret by scrollTo, which caps it at half the
	 * visible lines.
	 */
	private int electricScroll;
	/**
	 * Width in pixels of the left margin: text starts at marginSize + 2, and a press with x below
	 * it is taken as a margin click.
	 */
	private int marginSize;
	private JPopupMenu popup;

	/**
	 * Index of the top visible line; the vertical scroll bar's value mirrors it.
	 */
	private int firstLine = 0;
	/**
	 * Zero or negative shift in pixels of the text to the left; the horizontal scroll bar holds
	 * its negation, so bar value 40 means an offset of -40.
	 */
	private int horizontalOffset = 0;
	/**
	 * Always selectionStart <= selectionEnd; select and DocumentHandler both keep this, and
	 * caretAtStart tells which of the two ends is the caret.
	 */
	private int selectionStart = 0;
	private int selectionEnd = 0;
	private boolean caretAtStart = false;
	/**
	 * Pixel column kept across moveLines calls so that passing a shorter line does not lose the
	 * column; -1 means none, and every select resets it.
	 */
	private int magicX = -1;

	/**
	 * Both are -1 when no line is marked.
	 */
	private int erroneousLine = -1;
	private int debuggedLine = -1;
	private boolean debugMode = false;
	private final List<BreakpointMarker> breakpoints = new ArrayList<BreakpointMarker>();

	private boolean autocompletionEnabled = false;
	private AutocompletionDelegate autocompletionDelegate;
	private AutocompletionFrame autocompletionFrame;

	/**
	 * Exists only when the caret blinks; it runs only while the area is displayable (see addNotify
	 * and removeNotify).
	 */
	private Timer caretTimer;

	public JEditTextArea() {
		this(TextAreaDefaults.getDefaults());
	}

	public JEditTextArea(TextAreaDefaults defaults) {
		painter = new TextAreaPainter(this, defaults);
		// A handler made here starts with no bindings; this constructor does not call
		// addDefaultKeyBindings.
		inputHandler = defaults.inputHandler != null ? defaults.inputHandler : new DefaultInputHandler();
		editable = defaults.editable;
		caretVisible = defaults.caretVisible;
		caretBlinks = defaults.caretBlinks;
		electricScroll = defaults.electricScroll;
		marginSize = defaults.margingSize;
		popup = defaults.popup;

		setBackground(java.awt.Color.white);
		setLayout(new ScrollLayout());
		add(painter);
		add(vertical);
		add(horizontal);
		// Runs after the painter and scroll bars exist, because setDocument selects, resizes the
		// scroll bars and repaints.
		setDocument(defaults.document != null ? defaults.document : new SyntaxDocument());

		// Each side only acts when the other is out of step: setFirstLine updates the bars only
		// when the bar value differs, and this listener only calls it when the bar differs from
		// firstLine, so a change made in code does not bounce back. The horizontal bar carries the
		// negated offset.
		AdjustmentListener scroll = new AdjustmentListener() {
			public void adjustmentValueChanged(AdjustmentEvent e) {
				if (e.getSource() == vertical) {
					if (vertical.getValue() != firstLine) {
						setFirstLine(vertical.getValue());
					}
				} else if (-horizontal.getValue() != horizontalOffset) {
					setHorizontalOffset(-horizontal.getValue());
				}
			}
		};
		vertical.addAdjustmentListener(scroll);
		horizontal.addAdjustmentListener(scroll);
		// A new painter size changes the visible line count and width, and with them the extents
		// of both bars.
		painter.addComponentListener(new ComponentAdapter() {
			public void componentResized(ComponentEvent e) {
				updateScrollBars();
			}
		});
		MouseHandler mouse = new MouseHandler();
		painter.addMouseListener(mouse);
		painter.addMouseMotionListener(mouse);
		painter.addMouseWheelListener(mouse);
		// Keys go to this component, which holds the input handler. Focus traversal keys are
		// turned off so that Tab reaches the TAB binding instead of moving focus.
		painter.setFocusable(false);
		setFocusable(true);
		setFocusTraversalKeysEnabled(false);
		addKeyListener(inputHandler);
		addFocusListener(new FocusListener() {
			public void focusGained(FocusEvent e) {
				// Shows the caret at once on focus instead of waiting for the next blink.
				blink = true;
				if (caretBlinks && caretTimer != null) {
					caretTimer.restart();
				}
				painter.repaint();
			}

			public void focusLost(FocusEvent e) {
				painter.repaint();
			}
		});
		if (caretBlinks) {
			// Toggles the caret every 500 ms, only while focused, repainting only the caret's
			// line.
			caretTimer = new Timer(500, new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent e) {
					if (hasFocus()) {
						blink = !blink;
						repaintLine(getCaretLine());
					}
				}
			});
			caretTimer.setRepeats(true);
		}
	}

	public void addNotify() {
		super.addNotify();
		if (caretTimer != null) {
			caretTimer.start();
		}
	}

	public void removeNotify() {
		super.removeNotify();
		if (caretTimer != null) {
			caretTimer.stop();
		}
	}

	// ------------------------------------------------------------------ parts

	public TextAreaPainter getPainter() {
		return painter;
	}

	public DefaultInputHandler getInputHandler() {
		return inputHandler;
	}

	public JScrollBar getVerticalScroller() {
		return vertical;
	}

	public JScrollBar getHorizontalScroller() {
		return horizontal;
	}

	/**
	 * Makes this area scroll vertically with another scroll bar (for instance the one of a second
	 * text area shown beside it).
	 */
	public void synchronizeVerticalScroller(final JScrollBar other) {
		// The other bar's value is used as a line index and clamped to the last line of this
		// document.
		other.addAdjustmentListener(new AdjustmentListener() {
			public void adjustmentValueChanged(AdjustmentEvent e) {
				if (firstLine != other.getValue()) {
					setFirstLine(Math.min(other.getValue(), Math.max(0, getLineCount() - 1)));
				}
			}
		});
	}

	/**
	 * Puts the vertical scroll bar on the left ("lm", left margin) or the right (anything else).
	 */
	public void setVerticalScrollerPosition(String position) {
		verticalOnLeft = "lm".equalsIgnoreCase(position);
		revalidate();
	}

	public void setRightClickPopup(JPopupMenu popup) {
		this.popup = popup;
	}

	public JPopupMenu getRightClickPopup() {
		return popup;
	}

	public int getMarginSize() {
		return marginSize;
	}

	// ------------------------------------------------------------------ document

	public SyntaxDocument getDocument() {
		return document;
	}

	public void setDocument(SyntaxDocument document) {
		// Giving the same document again does nothing, which keeps the listener from being
		// registered twice.
		if (this.document == document) {
			return;
		}
		if (this.document != null) {
			this.document.removeDocumentListener(documentHandler);
		}
		this.document = document;
		document.addDocumentListener(documentHandler);
		// The old offsets may lie beyond the new text, so the caret goes back to 0.
		select(0, 0);
		updateScrollBars();
		painter.repaint();
	}

	public TokenMarker getTokenMarker() {
		return document.getTokenMarker();
	}

	public void setTokenMarker(TokenMarker tokenMarker) {
		document.setTokenMarker(tokenMarker);
		painter.repaint();
	}

	public int getDocumentLength() {
		return document.getLength();
	}

	public int getLineCount() {
		return document.getDefaultRootElement().getElementCount();
	}

	public int getLineOfOffset(int offset) {
		return document.getDefaultRootElement().getElementIndex(offset);
	}

	public int getLineStartOffset(int line) {
		Element el = document.getDefaultRootElement().getElement(line);
		return el == null ? -1 : el.getStartOffset();
	}

	/**
	 * @return the offset of the end of a line, before its line break
	 */
	public int getLineEndOffset(int line) {
		Element el = document.getDefaultRootElement().getElement(line);
		return el == null ? -1 : Math.min(el.getEndOffset() - 1, document.getLength());
	}

	public String getLineText(int line) {
		int start = getLineStartOffset(line);
		return getText(start, getLineEndOffset(line) - start);
	}

	public String getText() {
		return getText(0, document.getLength());
	}

	public String getText(int start, int len) {
		// A range outside the document gives null instead of an exception.
		try {
			return document.getText(start, len);
		} catch (BadLocationException e) {
			return null;
		}
	}

	/**
	 * Replaces the whole text; the caret goes to the start.
	 * 
	 * @param resetPosition also scrolls back to the first line and column
	 */
	public void setText(String text, boolean resetPosition) {
		try {
			// Removal and insertion each fire events that DocumentHandler uses to shift the
			// selection; select(0, 0) afterwards puts the caret at the start whatever those shifts
			// did.
			document.remove(0, document.getLength());
			document.insertString(0, text == null ? "" : text, null);
		} catch (BadLocationException e) {
			throw new IllegalStateException(e);
		}
		select(0, 0);
		if (resetPosition) {
			setFirstLine(0);
			setHorizontalOffset(0);
		}
	}

	public void setText(String text) {
		setText(text, false);
	}

	// ------------------------------------------------------------------ selection and caret

	public int getSelectionStart() {
		return selectionStart;
	}

	public int getSelectionEnd() {
		return selectionEnd;
	}

	public int getSelectionStartLine() {
		return getLineOfOffset(selectionStart);
	}

	public int getSelectionEndLine() {
		return getLineOfOffset(selectionEnd);
	}

	public int getCaretPosition() {
		return caretAtStart ? selectionStart : selectionEnd;
	}

	public int getMarkPosition() {
		return caretAtStart ? selectionEnd : selectionStart;
	}

	public int getCaretLine() {
		return getLineOfOffset(getCaretPosition());
	}

	public void setCaretPosition(int caret) {
		select(caret, caret);
	}

	public void setSelectionStart(int start) {
		select(start, selectionEnd);
	}

	public void setSelectionEnd(int end) {
		select(selectionStart, end);
	}

	/**
	 * Selects from start to end; the caret is at end (which may come before start).
	 */
	public void select(int start, int end) {
		// Both ends are clamped into the text: on a 50-character document select(-5, 200) selects
		// 0 to 50.
		int length = document.getLength();
		start = Math.max(0, Math.min(start, length));
		end = Math.max(0, Math.min(end, length));
		// Read before the offsets change so that the row the caret leaves is repainted and its old
		// caret drawing erased.
		int oldCaretLine = getCaretLine();
		if (start <= end) {
			selectionStart = start;
			selectionEnd = end;
			caretAtStart = false;
		} else {
			selectionStart = end;
			selectionEnd = start;
			caretAtStart = true;
		}
		// moveLines sets magicX again after its call to moveCaret, since this clears it.
		magicX = -1;
		blink = true;
		// Restarting the timer keeps the caret visible right after it moves.
		if (caretTimer != null && caretTimer.isRunning()) {
			caretTimer.restart();
		}
		scrollToCaret();
		if (oldCaretLine != getCaretLine()) {
			repaintLine(oldCaretLine);
		}
		painter.repaint();
		fireCaretEvent();
	}

	public void selectAll() {
		select(0, document.getLength());
	}

	public String getSelectedText() {
		if (selectionStart == selectionEnd) {
			return null;
		}
		return getText(selectionStart, selectionEnd - selectionStart);
	}

	/**
	 * Replaces the selection (or inserts at the caret) and puts the caret after the new text.
	 * Does nothing in a read-only area.
	 */
	public void setSelectedText(String text) {
		if (!editable) {
			return;
		}
		// Copied first because inserting at selectionStart makes DocumentHandler push
		// selectionStart past the new text.
		int start = selectionStart;
		try {
			if (selectionEnd > selectionStart) {
				document.remove(selectionStart, selectionEnd - selectionStart);
			}
			if (text != null && text.length() > 0) {
				document.insertString(start, text, null);
			}
		} catch (BadLocationException e) {
			throw new IllegalStateException(e);
		}
		// The caret lands after the inserted text: start 4 and "abc" give 7.
		int caret = start + (text == null ? 0 : text.length());
		select(caret, caret);
	}

	public void setOrReplaceAtSelection(String text) {
		setSelectedText(text);
	}

	/** Moves the caret; with select the selection is extended to it. */
	public void moveCaret(int position, boolean select) {
		// With select the mark stays where it is and only the caret end moves.
		if (select) {
			select(getMarkPosition(), position);
		} else {
			// A one-step move left or right from a non-empty selection collapses it to that side
			// instead of stepping: with 3 to 8 selected and the caret at 8, Left asks for 7 and
			// gets 3, Right asks for 9 and gets 8.
			if (selectionStart != selectionEnd && position == getCaretPosition() - 1) {
				position = selectionStart;
			} else if (selectionStart != selectionEnd && position == getCaretPosition() + 1) {
				position = selectionEnd;
			}
			select(position, position);
		}
	}

	/** Moves the caret up (negative) or down by lines, keeping its column. */
	public void moveLines(int lines, boolean select) {
		int line = getCaretLine();
		// The target is clamped to existing lines, and x is the remembered column when a previous
		// vertical move set one. Moving down from column 20 across a 5-character line and on to a
		// long line comes back to column 20.
		int target = Math.max(0, Math.min(getLineCount() - 1, line + lines));
		int x = magicX >= 0 ? magicX : offsetToX(line, getCaretPosition() - getLineStartOffset(line));
		int position = getLineStartOffset(target) + xToOffset(target, x);
		moveCaret(position, select);
		// Set after moveCaret because select resets it.
		magicX = x;
	}

	public int wordStart(int offset) {
		String text = getText();
		// Steps back over spaces and tabs without crossing a line break, then over one run of the
		// same kind (identifier characters, or other non-space characters). In "foo  bar" offset 8
		// gives 5, and offset 5 gives 0.
		int i = Math.max(0, offset - 1);
		while (i > 0 && Character.isWhitespace(text.charAt(i)) && text.charAt(i) != '\n') {
			i--;
		}
		boolean word = i < text.length() && Character.isJavaIdentifierPart(text.charAt(i));
		while (i > 0 && Character.isJavaIdentifierPart(text.charAt(i - 1)) == word && text.charAt(i - 1) != '\n'
				&& !Character.isWhitespace(text.charAt(i - 1))) {
			i--;
		}
		return i;
	}

	public int wordEnd(int offset) {
		String text = getText();
		int n = text.length();
		int i = offset;
		// At a line break the result is just after it; otherwise it skips one run of the same kind
		// and then the spaces after it, so in "foo  bar" offset 0 gives 5.
		if (i < n && text.charAt(i) == '\n') {
			return i + 1;
		}
		boolean word = i < n && Character.isJavaIdentifierPart(text.charAt(i));
		while (i < n && Character.isJavaIdentifierPart(text.charAt(i)) == word && text.charAt(i) != '\n'
				&& !Character.isWhitespace(text.charAt(i))) {
			i++;
		}
		while (i < n && Character.isWhitespace(text.charAt(i)) && text.charAt(i) != '\n') {
			i++;
		}
		return i;
	}

	public boolean isOverwriteEnabled() {
		return overwrite;
	}

	public void setOverwriteEnabled(boolean overwrite) {
		this.overwrite = overwrite;
		painter.repaint();
		fireCaretEvent();
	}

	boolean isCaretShown() {
		// The timer flips blink, so while focused the caret shows on every other tick.
		return caretVisible && blink && hasFocus() && isEnabled();
	}

	// ------------------------------------------------------------------ editing

	public boolean isEditable() {
		return editable;
	}

	public void setEditable(boolean editable) {
		this.editable = editable;
		painter.repaint();
	}

	/** Types one character: replaces the selection, or the next character in overwrite mode. */
	public void userInput(char c) {
		if (!editable) {
			return;
		}
		// Overwrite replaces the next character only when nothing is selected, the caret is before
		// the line end and the character is not a line break; otherwise it inserts.
		if (overwrite && selectionStart == selectionEnd && c != '\n') {
			int caret = getCaretPosition();
			if (caret < getLineEndOffset(getCaretLine())) {
				select(caret, caret + 1);
			}
		}
		setSelectedText(String.valueOf(c));
		if (c == '.' && autocompletionEnabled) {
			// Deferred so that the completion runs after this key event and reads text that
			// already holds the '.'.
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					showAutocompletion();
				}
			});
		}
	}

	/** Starts a new line indented like the current one. */
	public void insertNewLine() {
		String line = getLineText(getCaretLine());
		int i = 0;
		// Counts the leading spaces and tabs, but copies no more of them than the caret's column:
		// with "    x" and the caret at column 2 the new line gets two spaces. Editability is
		// checked by setSelectedText.
		while (i < line.length() && (line.charAt(i) == ' ' || line.charAt(i) == '\t')) {
			i++;
		}
		int column = getCaretPosition() - getLineStartOffset(getCaretLine());
		setSelectedText("\n" + line.substring(0, Math.min(i, Math.max(0, column))));
	}

	public void backspace() {
		if (!editable) {
			return;
		}
		// With no selection the character before the caret is selected and then removed; at offset
		// 0 nothing is selected and nothing is removed.
		if (selectionStart == selectionEnd && selectionStart > 0) {
			select(selectionStart - 1, selectionStart);
		}
		setSelectedText("");
	}

	public void deleteForward() {
		if (!editable) {
			return;
		}
		if (selectionStart == selectionEnd && selectionEnd < document.getLength()) {
			select(selectionStart, selectionStart + 1);
		}
		setSelectedText("");
	}

	/**
	 * Copying also works in a read-only area; an empty selection leaves the clipboard as it is.
	 */
	public void copy() {
		String text = getSelectedText();
		if (text != null) {
			Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(text), null);
		}
	}

	public void cut() {
		if (editable) {
			copy();
			setSelectedText("");
		}
	}

	public void paste() {
		if (!editable) {
			return;
		}
		try {
			Object data = Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor);
			if (data != null) {
				// "\r\n" is replaced before lone '\r', otherwise each Windows line break would
				// become two. Any clipboard failure just beeps.
				setSelectedText(data.toString().replace("\r\n", "\n").replace('\r', '\n'));
			}
		} catch (Exception e) {
			Toolkit.getDefaultToolkit().beep();
		}
	}

	// ------------------------------------------------------------------ scrolling

	public int getFirstLine() {
		return firstLine;
	}

	public void setFirstLine(int line) {
		// Only the lower bound is clamped here; callers such as scrollTo and the wheel clamp the
		// upper end.
		line = Math.max(0, line);
		if (line == firstLine) {
			return;
		}
		firstLine = line;
		if (vertical.getValue() != line) {
			updateScrollBars();
		}
		painter.repaint();
	}

	public int getHorizontalOffset() {
		return horizontalOffset;
	}

	public void setHorizontalOffset(int offset) {
		// Clamped to zero or below, so the text never shifts right of its start.
		offset = Math.min(0, offset);
		if (offset == horizontalOffset) {
			return;
		}
		horizontalOffset = offset;
		if (horizontal.getValue() != -offset) {
			updateScrollBars();
		}
		painter.repaint();
	}

	public int getVisibleLines() {
		int h = painter.getLineHeight();
		// At least 1, even before the painter has a height.
		return h <= 0 ? 1 : Math.max(1, painter.getHeight() / h);
	}

	public int getElectricScroll() {
		return electricScroll;
	}

	public void setElectricScroll(int electricScroll) {
		this.electricScroll = electricScroll;
	}

	/**
	 * Scrolls so that the given line and offset in it are visible, with electricScroll lines
	 * around.
	 */
	public boolean scrollTo(int line, int offset) {
		int visible = getVisibleLines();
		// Before layout the painter has no height, and nothing is scrolled.
		if (painter.getHeight() <= 0) {
			return false;
		}
		int electric = Math.min(electricScroll, (visible - 1) / 2);
		int newFirst = firstLine;
		if (line < firstLine + electric) {
			newFirst = line - electric;
		} else if (line + electric >= firstLine + visible) {
			newFirst = line + electric - visible + 1;
		}
		newFirst = Math.max(0, Math.min(newFirst, Math.max(0, getLineCount() - 1)));
		int x = offsetToX(line, offset);
		int width = painter.getWidth() - marginSize;
		int newOffset = horizontalOffset;
		// When the x falls left of the text start or within 8 pixels of the right edge, the text
		// shifts by the overshoot plus a quarter of the width, so typing at the edge does not
		// scroll on every character.
		if (x < marginSize + 2) {
			newOffset = horizontalOffset + (marginSize + 2 - x) + width / 4;
		} else if (x >= painter.getWidth() - 8) {
			newOffset = horizontalOffset - (x - painter.getWidth() + 8) - width / 4;
		}
		// Compared before the setters change the fields.
		boolean changed = newFirst != firstLine || newOffset != horizontalOffset;
		setFirstLine(newFirst);
		setHorizontalOffset(newOffset);
		return changed;
	}

	public boolean scrollToCaret() {
		int line = getCaretLine();
		return scrollTo(line, getCaretPosition() - getLineStartOffset(line));
	}

	/**
	 * @return the y coordinate, in this area, of the top of a line (counted from 0) as it is
	 * scrolled now
	 */
	public int lineToBaseY(int line) {
		// Includes painter.getY(), so the result is in this area's coordinates, not the painter's.
		return painter.getY() + (line - firstLine) * painter.getLineHeight();
	}

	/**
	 * @return the line (counted from 0) shown at a y coordinate of the painter
	 */
	public int yToLine(int y) {
		int h = painter.getLineHeight();
		// floorDiv rounds a y above the painter down to an earlier line, and the clamp then keeps
		// the result within the document.
		int line = firstLine + (h <= 0 ? 0 : Math.floorDiv(y, h));
		return Math.max(0, Math.min(line, getLineCount() - 1));
	}

	/**
	 * @return the x coordinate, in the painter, of an offset within a line
	 */
	public int offsetToX(int line, int offset) {
		Segment text = new Segment();
		document.getLineText(line, text);
		FontMetrics fm = painter.getFontMetrics(painter.getFont());
		// The same text origin as xToOffset, so the two conversions invert each other.
		int x0 = marginSize + 2 + horizontalOffset;
		return x0 + painter.textWidth(text.array, text.offset, Math.max(0, Math.min(offset, text.count)), fm, x0);
	}

	/**
	 * @return the offset within a line nearest to an x coordinate of the painter
	 */
	public int xToOffset(int line, int x) {
		Segment text = new Segment();
		document.getLineText(line, text);
		FontMetrics fm = painter.getFontMetrics(painter.getFont());
		int x0 = marginSize + 2 + horizontalOffset;
		// Returns the first character whose midpoint lies right of x; beyond the last one the line
		// length. With 8-pixel characters and x0 10, x = 21 passes the first midpoint 14 but not
		// the second, 22, and gives 1.
		for (int i = 0; i < text.count; i++) {
			int left = x0 + painter.textWidth(text.array, text.offset, i, fm, x0);
			int right = x0 + painter.textWidth(text.array, text.offset, i + 1, fm, x0);
			if (x < (left + right) / 2) {
				return i;
			}
		}
		return text.count;
	}

	public int xyToOffset(int x, int y) {
		int line = yToLine(y);
		return getLineStartOffset(line) + xToOffset(line, x);
	}

	private void updateScrollBars() {
		int visible = getVisibleLines();
		// The maximum covers firstLine plus a page even when scrolled past the last line, so the
		// bar can show that position.
		vertical.setValues(firstLine, visible, 0, Math.max(getLineCount(), firstLine + visible));
		vertical.setUnitIncrement(1);
		vertical.setBlockIncrement(visible);
		int width = painter.getWidth();
		// The maximum reaches half a width beyond what is visible, which leaves room to scroll
		// further right; one unit is the width of a 'w'.
		horizontal.setValues(-horizontalOffset, Math.max(1, width), 0, Math.max(width, -horizontalOffset + width) + width / 2);
		horizontal.setUnitIncrement(painter.getFontMetrics(painter.getFont()).charWidth('w'));
		horizontal.setBlockIncrement(Math.max(1, width / 2));
	}

	private void repaintLine(int line) {
		int h = painter.getLineHeight();
		// Rows are counted from firstLine in painter coordinates.
		painter.repaint(0, (line - firstLine) * h, painter.getWidth(), h);
	}

	// ------------------------------------------------------------------ brackets

	/**
	 * @return the line and offset in it of the bracket matching the one before the caret, or null
	 */
	int[] findMatchingBracket() {
		int caret = getCaretPosition();
		if (caret == 0) {
			return null;
		}
		String text = getText();
		char c = text.charAt(caret - 1);
		// Positions 0 to 2 are opening brackets, searched forward from the caret; 3 to 5 are
		// closing ones, searched back from before the bracket. depth-- == 0 compares before
		// decrementing: in "(a(b)c)" with the caret after the first '(' the inner '(' raises depth
		// to 1, its ')' lowers it to 0, and the last ')' at 6 is the match.
		int index = "([{)]}".indexOf(c);
		if (index < 0) {
			return null;
		}
		char open = "([{([{".charAt(index);
		char close = ")]})]}".charAt(index);
		int depth = 0;
		if (index < 3) {
			for (int i = caret; i < text.length(); i++) {
				char d = text.charAt(i);
				if (d == open) {
					depth++;
				} else if (d == close && depth-- == 0) {
					return lineAndOffset(i);
				}
			}
		} else {
			for (int i = caret - 2; i >= 0; i--) {
				char d = text.charAt(i);
				if (d == close) {
					depth++;
				} else if (d == open && depth-- == 0) {
					return lineAndOffset(i);
				}
			}
		}
		return null;
	}

	private int[] lineAndOffset(int offset) {
		int line = getLineOfOffset(offset);
		// The pair is {line, column in that line}.
		return new int[] { line, offset - getLineStartOffset(line) };
	}

	// ------------------------------------------------------------------ error, debug, breakpoints

	/**
	 * Highlights a line (counted from 0) as erroneous; -1 removes the highlight.
	 */
	public void setErroneousLine(int line) {
		erroneousLine = line;
		painter.repaint();
	}

	public int getErroneousLine() {
		return erroneousLine;
	}

	/**
	 * Marks the line (counted from 0) where the debugger stands; -1 for none.
	 */
	public void setDebuggedLine(int line) {
		debuggedLine = line;
		// A marked line is scrolled into view; -1 only clears the mark.
		if (line >= 0) {
			scrollTo(line, 0);
		}
		painter.repaint();
	}

	public int getDebuggedLine() {
		return debuggedLine;
	}

	/**
	 * Enables debugging: the debugged line is shown, and a click in the margin sets or removes a
	 * breakpoint.
	 */
	public void setDebugMode(boolean debugMode) {
		this.debugMode = debugMode;
		painter.repaint();
	}

	public boolean isDebugMode() {
		return debugMode;
	}

	public void setBreakpoints(BreakpointMarker[] markers) {
		// Replaces the whole list and skips null entries; breakpoint listeners are not told.
		breakpoints.clear();
		if (markers != null) {
			for (BreakpointMarker m : markers) {
				if (m != null) {
					breakpoints.add(m);
				}
			}
		}
		painter.repaint();
	}

	public BreakpointMarker getBreakpointAtLine(int line) {
		for (BreakpointMarker m : breakpoints) {
			if (m.getLineNumber() == line) {
				return m;
			}
		}
		return null;
	}

	public boolean hasBreakpointAtLine(int line) {
		return getBreakpointAtLine(line) != null;
	}

	/**
	 * Sets or removes the breakpoint of a line (counted from 0) without telling the listeners.
	 * 
	 * @return true when the line now has a breakpoint
	 */
	public boolean toggleBreakPoint(int line) {
		BreakpointMarker m = getBreakpointAtLine(line);
		if (m != null) {
			breakpoints.remove(m);
		} else {
			breakpoints.add(new BreakpointMarker(line));
		}
		painter.repaint();
		return m == null;
	}

	public void addBreakpointListener(BreakpointListener listener) {
		// Kept in the listenerList inherited from JComponent, like the caret listeners.
		listenerList.add(BreakpointListener.class, listener);
	}

	public void removeBreakpointListener(BreakpointListener listener) {
		listenerList.remove(BreakpointListener.class, listener);
	}

	protected void fireBreakpointChanged(int line, boolean state) {
		for (BreakpointListener l : listenerList.getListeners(BreakpointListener.class)) {
			l.setBreakpointAtLine(line, state);
		}
	}

	// ------------------------------------------------------------------ completion

	public void setAutocompletionEnabled(boolean enabled) {
		this.autocompletionEnabled = enabled;
	}

	public boolean isAutocompletionEnabled() {
		return autocompletionEnabled;
	}

	public void setAutocompletionDelegate(AutocompletionDelegate delegate) {
		this.autocompletionDelegate = delegate;
		// The frame is made on first use, so a delegate set before that is handed over in
		// showAutocompletion.
		if (autocompletionFrame != null) {
			autocompletionFrame.setDelegate(delegate);
		}
	}

	/**
	 * Offers the completions of the word before the caret, in a list shown below it.
	 */
	public void showAutocompletion() {
		if (!editable || autocompletionDelegate == null || !isShowing()) {
			return;
		}
		CompletionToken token = CompletionToken.fromText(getText(), getCaretPosition());
		if (autocompletionFrame == null) {
			autocompletionFrame = new AutocompletionFrame(this);
			autocompletionFrame.setDelegate(autocompletionDelegate);
		}
		int line = getCaretLine();
		// x is where the word starts and y the top of the next line, so the list opens just below
		// the word. lineToBaseY already includes painter.getY(), which is subtracted before
		// convertPoint maps the point from the painter back into this area.
		Point p = new Point(offsetToX(line, token.startOffset - getLineStartOffset(line)),
				lineToBaseY(line + 1));
		p = SwingUtilities.convertPoint(painter, p.x, p.y - painter.getY(), this);
		autocompletionFrame.showFrom(p, token);
	}

	// ------------------------------------------------------------------ caret events

	public void addCaretListener(CaretListener listener) {
		listenerList.add(CaretListener.class, listener);
	}

	public void removeCaretListener(CaretListener listener) {
		listenerList.remove(CaretListener.class, listener);
	}

	protected void fireCaretEvent() {
		CaretListener[] listeners = listenerList.getListeners(CaretListener.class);
		// No event is built when nobody listens.
		if (listeners.length == 0) {
			return;
		}
		// getDot and getMark read the caret and mark when a listener calls them, not when the
		// event was fired.
		CaretEvent e = new CaretEvent(this) {
			private static final long serialVersionUID = 1L;

			public int getDot() {
				return getCaretPosition();
			}

			public int getMark() {
				return getMarkPosition();
			}
		};
		for (CaretListener l : listeners) {
			l.caretUpdate(e);
		}
	}

	public void setEnabled(boolean enabled) {
		// Repainted because isCaretShown depends on isEnabled.
		super.setEnabled(enabled);
		painter.repaint();
	}

	// ------------------------------------------------------------------ inner classes

	private class DocumentHandler implements DocumentListener {
		public void insertUpdate(DocumentEvent e) {
			changed(e, e.getLength());
		}

		public void removeUpdate(DocumentEvent e) {
			changed(e, -e.getLength());
		}

		public void changedUpdate(DocumentEvent e) {
		}

		/**
		 * An insertion at or before an offset pushes it right: caret 5 and three characters
		 * inserted at 5 give 8. On removal, offsets past the removed range move back by its length
		 * and those inside collapse to its start: removing 2 to 6 turns the selection 4 to 10 into
		 * 2 to 6.
		 */
		private void changed(DocumentEvent e, int delta) {
			int offset = e.getOffset();
			int start = selectionStart;
			int end = selectionEnd;
			if (delta > 0) {
				if (start >= offset) {
					start += delta;
				}
				if (end >= offset) {
					end += delta;
				}
			} else {
				int removedEnd = offset - delta;
				start = start > removedEnd ? start + delta : Math.min(start, offset);
				end = end > removedEnd ? end + delta : Math.min(end, offset);
			}
			int length = document.getLength();
			// Clamped again so that start never exceeds end or the new length.
			selectionStart = Math.max(0, Math.min(start, length));
			selectionEnd = Math.max(selectionStart, Math.min(end, length));
			updateScrollBars();
			painter.repaint();
		}
	}

	private class MouseHandler extends MouseAdapter {
		public void mousePressed(MouseEvent e) {
			// The painter cannot take focus, so the area asks for it here.
			requestFocus();
			if (e.isPopupTrigger()) {
				showPopup(e);
				return;
			}
			if (!SwingUtilities.isLeftMouseButton(e)) {
				return;
			}
			int line = yToLine(e.getY());
			// Margin clicks never move the caret; in debug mode a click on a row that holds a line
			// toggles that line's breakpoint and tells the listeners the new state.
			if (e.getX() < marginSize) {
				if (debugMode && e.getY() < (getLineCount() - firstLine) * painter.getLineHeight()) {
					boolean state = toggleBreakPoint(line);
					fireBreakpointChanged(line, state);
				}
				return;
			}
			int offset = getLineStartOffset(line) + xToOffset(line, e.getX());
			if (e.getClickCount() == 2) {
				// wordStart is given offset + 1 so that a click just before a word's first
				// character still finds that word; the end stops before trailing spaces. A triple
				// click takes the line with its line break.
				select(wordStart(Math.min(offset + 1, document.getLength())), wordEndNoSpace(offset));
			} else if (e.getClickCount() >= 3) {
				select(getLineStartOffset(line), Math.min(getLineEndOffset(line) + 1, document.getLength()));
			} else if (e.isShiftDown()) {
				select(getMarkPosition(), offset);
			} else {
				select(offset, offset);
			}
		}

		public void mouseReleased(MouseEvent e) {
			if (e.isPopupTrigger()) {
				showPopup(e);
			}
		}

		public void mouseDragged(MouseEvent e) {
			if (!SwingUtilities.isLeftMouseButton(e) || e.getX() < marginSize && e.getClickCount() == 0) {
				return;
			}
			// x is clamped to the margin edge, so dragging over the margin selects from the line
			// start.
			select(getMarkPosition(), xyToOffset(Math.max(e.getX(), marginSize), e.getY()));
		}

		public void mouseWheelMoved(MouseWheelEvent e) {
			int lines = e.getUnitsToScroll();
			// Clamped so the last page stays full: firstLine goes no further than the line count
			// minus the visible lines.
			setFirstLine(Math.min(Math.max(0, firstLine + lines), Math.max(0, getLineCount() - getVisibleLines())));
		}

		private void showPopup(MouseEvent e) {
			if (popup != null) {
				// Shown in painter coordinates, at the point clicked; both press and release are
				// checked because the popup trigger comes with either, depending on the platform.
				popup.show(painter, e.getX(), e.getY());
			}
		}
	}

	/**
	 * Unlike wordEnd, stops at the first non-identifier character and skips no spaces.
	 */
	private int wordEndNoSpace(int offset) {
		String text = getText();
		int i = offset;
		while (i < text.length() && Character.isJavaIdentifierPart(text.charAt(i))) {
			i++;
		}
		return i;
	}

	/**
	 * Lays out the painter with the vertical scroll bar on its right (or left) and the horizontal
	 * one below it.
	 */
	private class ScrollLayout implements LayoutManager {
		public void addLayoutComponent(String name, Component comp) {
		}

		public void removeLayoutComponent(Component comp) {
		}

		public Dimension preferredLayoutSize(Container parent) {
			java.awt.Insets in = getInsets();
			// The painter's wish plus one bar's width and the other's height, plus the insets.
			Dimension d = painter.getPreferredSize();
			return new Dimension(d.width + vertical.getPreferredSize().width + in.left + in.right,
					d.height + horizontal.getPreferredSize().height + in.top + in.bottom);
		}

		public Dimension minimumLayoutSize(Container parent) {
			java.awt.Insets in = getInsets();
			return new Dimension(vertical.getMinimumSize().width + in.left + in.right,
					horizontal.getMinimumSize().height + in.top + in.bottom);
		}

		public void layoutContainer(Container parent) {
			java.awt.Insets in = getInsets();
			int w = getWidth() - in.left - in.right;
			int h = getHeight() - in.top - in.bottom;
			int vw = vertical.getPreferredSize().width;
			int hh = horizontal.getPreferredSize().height;
			// The bars keep their preferred sizes and the painter gets the rest, never below zero;
			// the horizontal bar spans only the painter's width, so the corner by the vertical bar
			// stays empty.
			int pw = Math.max(0, w - vw);
			int ph = Math.max(0, h - hh);
			if (verticalOnLeft) {
				vertical.setBounds(in.left, in.top, vw, ph);
				painter.setBounds(in.left + vw, in.top, pw, ph);
				horizontal.setBounds(in.left + vw, in.top + ph, pw, hh);
			} else {
				painter.setBounds(in.left, in.top, pw, ph);
				vertical.setBounds(in.left + pw, in.top, vw, ph);
				horizontal.setBounds(in.left, in.top + ph, pw, hh);
			}
		}
	}
}
