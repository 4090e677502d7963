/*
 * Flat button delegate for link-like buttons: no content area is filled, the text is antialiased
 * and takes the focused welcome colour while the mouse is over an enabled button.
 */
package ch.dunes.gui.plaf;

import ch.dunes.gui.graphics.VCOColors;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;

import javax.swing.AbstractButton;
import javax.swing.ButtonModel;
import javax.swing.JComponent;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicButtonUI;

public class VMOAbstractButtonUI extends BasicButtonUI {

	public static ComponentUI createUI(JComponent c) {
		return new VMOAbstractButtonUI();
	}

	protected void installDefaults(AbstractButton b) {
		super.installDefaults(b);
		b.setContentAreaFilled(false);
		b.setRolloverEnabled(true);
	}

	public void paint(Graphics g, JComponent c) {
		((Graphics2D) g).setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		super.paint(g, c);
	}

	protected void paintText(Graphics g, AbstractButton b, Rectangle textRect, String text) {
		ButtonModel model = b.getModel();
		if (model.isEnabled() && model.isRollover()) {
			g.setColor(VCOColors.WELCOME_BUTTON_FOCUSED);
			g.setFont(b.getFont());
			g.drawString(text, textRect.x, textRect.y + g.getFontMetrics().getAscent());
		} else {
			super.paintText(g, b, textRect, text);
		}
	}

	protected void paintButtonPressed(Graphics g, AbstractButton b) {
		// flat: pressing shows no filled area
	}
}
