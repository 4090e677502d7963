/*
 * Push button delegate that paints the reversed field gradient as the button face (the plain one
 * while pressed) and a field-coloured outline, with antialiased text.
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

public class VMOButtonUI extends BasicButtonUI {

	public static ComponentUI createUI(JComponent c) {
		return new VMOButtonUI();
	}

	public void update(Graphics g, JComponent c) {
		AbstractButton b = (AbstractButton) c;
		Graphics2D g2 = (Graphics2D) g;
		if (b.isContentAreaFilled()) {
			boolean pressed = b.getModel().isArmed() && b.getModel().isPressed();
			VCOGradient.fieldGradient(g2, 0, 0, c.getWidth(), c.getHeight(), b.isEnabled(), !pressed);
			if (b.isBorderPainted()) {
				g2.setColor(b.getModel().isRollover() ? VCOColors.TOOLBARBUTTONBORDER_HIGHTLIGHT_FOCUSED
						: VCOColors.FIELDBORDER_EDITABLE);
				g2.drawRect(0, 0, c.getWidth() - 1, c.getHeight() - 1);
			}
		}
		g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		paint(g, c);
	}

	protected void paintButtonPressed(Graphics g, AbstractButton b) {
		// the pressed state is shown by the gradient painted in update
	}
}
