package ch.dunes.gui.jedit;

import java.awt.Color;

import javax.swing.JPopupMenu;

/**
 * The settings a JEditTextArea starts with: its document, key bindings, caret, sizes, colours and
 * token styles. A new instance holds the standard values; getDefaults returns such a new
 * instance, which the caller may change before it creates the text area.
 */
public class TextAreaDefaults {
	public DefaultInputHandler inputHandler;
	public SyntaxDocument document;
	public boolean editable = true;

	public boolean caretVisible = true;
	public boolean caretBlinks = true;
	public boolean blockCaret = false;
	/** Number of lines kept visible above and below the caret when scrolling. */
	public int electricScroll = 3;

	public int cols = 80;
	public int rows = 25;
	public SyntaxStyle[] styles = SyntaxUtilities.getDefaultSyntaxStyles();
	public Color caretColor = Color.red;
	public Color selectionColor = new Color(0xccccff);
	public Color lineHighlightColor = new Color(0xe0e0e0);
	public boolean lineHighlight = true;
	public Color bracketHighlightColor = Color.black;
	public boolean bracketHighlight = true;
	public Color eolMarkerColor = new Color(0x009999);
	public boolean eolMarkers = false;
	public boolean paintInvalid = false;
	/** Width of the left margin, where breakpoints are shown. */
	public int margingSize = 0;

	public JPopupMenu popup;

	public TextAreaDefaults() {
		inputHandler = new DefaultInputHandler();
		inputHandler.addDefaultKeyBindings();
		document = new SyntaxDocument();
	}

	/**
	 * @return a new instance holding the standard settings
	 */
	public static TextAreaDefaults getDefaults() {
		return new TextAreaDefaults();
	}
}
