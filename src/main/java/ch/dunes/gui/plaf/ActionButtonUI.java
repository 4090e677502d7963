/*
 * Delegate for the flat action buttons: the content area is never filled, the text is antialiased
 * and, while the mouse is over an enabled button (or it has focus), it is drawn in the rollover
 * colour given at construction; without one the button's own foreground is kept.
 */
package ch.dunes.gui.plaf;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;

import javax.swing.AbstractButton;
import javax.swing.ButtonModel;
import javax.swing.JComponent;
import javax.swing.plaf.basic.BasicButtonUI;

public class ActionButtonUI extends BasicButtonUI {
	private Color rolloverColor;

	public ActionButtonUI() {
		this(null);
	}

	public ActionButtonUI(Color rolloverColor) {
		this.rolloverColor = rolloverColor;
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
		if (rolloverColor != null && model.isEnabled() && (model.isRollover() || b.hasFocus())) {
			g.setColor(rolloverColor);
			g.setFont(b.getFont());
			g.drawString(text, textRect.x + getTextShiftOffset(), textRect.y + g.getFontMetrics().getAscent() + getTextShiftOffset());
		} else {
			super.paintText(g, b, textRect, text);
		}
	}

	protected void paintButtonPressed(Graphics g, AbstractButton b) {
	}
}
