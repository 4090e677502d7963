/*
 * Text field delegate that paints the field gradient (editable or not) as its background, with
 * text antialiasing on, like VCOPasswordFieldUI does for password fields.
 */
package ch.dunes.gui.plaf;

import ch.dunes.gui.graphics.VCOGradient;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.JComponent;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicTextFieldUI;
import javax.swing.text.JTextComponent;

public class VMOTextFieldUI extends BasicTextFieldUI {

	public static ComponentUI createUI(JComponent c) {
		return new VMOTextFieldUI();
	}

	protected void paintBackground(Graphics g) {
		JTextComponent c = getComponent();
		Graphics2D g2 = (Graphics2D) g;
		boolean editable = c.isEditable() && c.isEnabled();
		g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		VCOGradient.fieldGradient(g2, c, editable);
	}
}
