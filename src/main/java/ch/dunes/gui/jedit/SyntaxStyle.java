package ch.dunes.gui.jedit;

import java.awt.Color;
import java.awt.Font;

/**
 * Colour and font style (italic, bold) in which one kind of token is painted.
 */
public class SyntaxStyle {
	private Color color;
	private boolean italic;
	private boolean bold;
	private Font lastFont;
	private Font lastStyledFont;

	public SyntaxStyle(Color color, boolean italic, boolean bold) {
		this.color = color;
		this.italic = italic;
		this.bold = bold;
	}

	public Color getColor() {
		return color;
	}

	public void setColor(Color color) {
		this.color = color;
	}

	public boolean isItalic() {
		return italic;
	}

	public boolean isBold() {
		return bold;
	}

	/**
	 * @return the given font with this style's italic and bold flags
	 */
	public Font getStyledFont(Font font) {
		if (font == null) {
			return null;
		}
		if (font.equals(lastFont)) {
			return lastStyledFont;
		}
		lastFont = font;
		lastStyledFont = font.deriveFont((bold ? Font.BOLD : 0) | (italic ? Font.ITALIC : 0));
		return lastStyledFont;
	}

	public String toString() {
		return getClass().getName() + "[color=" + color + (italic ? ",italic" : "") + (bold ? ",bold" : "") + "]";
	}
}
