/*
 * Label delegate for cells that hold a secret: the text is laid out and painted as one bullet per
 * character, so the value is never shown. The label's own text is left unchanged.
 */
package ch.dunes.gui.plaf;

import java.awt.FontMetrics;
import java.awt.Rectangle;

import javax.swing.Icon;
import javax.swing.JLabel;

public class VCOPasswordLabelUI extends VMOLabelUI {
	private static final char ECHO = '\u2022';

	protected String layoutCL(JLabel label, FontMetrics fontMetrics, String text, Icon icon, Rectangle viewR,
			Rectangle iconR, Rectangle textR) {
		return super.layoutCL(label, fontMetrics, mask(text), icon, viewR, iconR, textR);
	}

	static String mask(String text) {
		if (text == null) {
			return null;
		}
		char[] chars = new char[text.length()];
		java.util.Arrays.fill(chars, ECHO);
		return new String(chars);
	}
}
