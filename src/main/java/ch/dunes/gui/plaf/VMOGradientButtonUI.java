/*
 * Button delegate that fills the whole button with the checkbox gradient (full height) and outlines
 * it in the field border colour; antialiased text.
 */
package ch.dunes.gui.plaf;

import ch.dunes.gui.graphics.VCOColors;
import ch.dunes.gui.graphics.VCOGradient;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicButtonUI;

public class VMOGradientButtonUI extends BasicButtonUI {

	public static ComponentUI createUI(JComponent c) {
		return new VMOGradientButtonUI();
	}

	public void update(Graphics g, JComponent c) {
		AbstractButton b = (AbstractButton) c;
		Graphics2D g2 = (Graphics2D) g;
		boolean pressed = b.getModel().isArmed() && b.getModel().isPressed();
		VCOGradient.fieldGradient(g2, 0, 0, c.getWidth(), c.getHeight(), b.isEnabled(), !pressed, c.getHeight());
		g2.setColor(VCOColors.FIELDBORDER_EDITABLE);
		g2.drawRect(0, 0, c.getWidth() - 1, c.getHeight() - 1);
		g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		paint(g, c);
	}

	protected void paintButtonPressed(Graphics g, AbstractButton b) {
	}
}
