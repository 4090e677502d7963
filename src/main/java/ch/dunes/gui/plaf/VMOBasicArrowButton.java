/*
 * Scroll bar arrow button: a vertical gradient face in the BUTTONARROW colours, a highlight and
 * shadow edge, and the standard triangle drawn in the arrow picto colour.
 */
package ch.dunes.gui.plaf;

import ch.dunes.gui.graphics.VCOColors;
import ch.dunes.gui.graphics.VCOGradient;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.plaf.basic.BasicArrowButton;

/**
 * Draws the whole face itself instead of the base class's face: a fill, a two-colour vertical
 * gradient, a one-pixel outer frame with a highlight top-left and a shadow bottom-right inside it,
 * then the base class's triangle sized to the button.
 */
public class VMOBasicArrowButton extends BasicArrowButton {
	private static final long serialVersionUID = 1L;

	public VMOBasicArrowButton(int direction) {
		super(direction, VCOColors.BUTTONARROWBACKGROUND, VCOColors.BUTTONARROWBORDER_SHADOW,
				VCOColors.BUTTONARROWPICTO, VCOColors.BUTTONARROWBORDER_HIGHLIGHT);
	}

	public void paint(Graphics g) {
		int w = getWidth();
		int h = getHeight();
		Graphics2D g2 = (Graphics2D) g;
		boolean pressed = getModel().isPressed();
		// Pressing swaps the two gradient colours so the face looks pushed in.
		Color[] colors = pressed
				? new Color[] { VCOColors.BUTTONARROWBACKGROUND_COLOR2, VCOColors.BUTTONARROWBACKGROUND_COLOR1 }
				: new Color[] { VCOColors.BUTTONARROWBACKGROUND_COLOR1, VCOColors.BUTTONARROWBACKGROUND_COLOR2 };
		// The whole face is first filled with the second colour before the gradient is drawn over
		// it.
		g2.setColor(colors[1]);
		g2.fillRect(0, 0, w, h);
		VCOGradient.VerticalGradient(g2, 0, 0, w, h, colors, new double[] { 0.0, 100.0 }, new double[] { 50.0 }, 0);
		g2.setColor(VCOColors.BUTTONARROWBORDER_EXTERNAL);
		g2.drawRect(0, 0, w - 1, h - 1);
		g2.setColor(VCOColors.BUTTONARROWBORDER_HIGHLIGHT);
		g2.drawLine(1, 1, w - 2, 1);
		g2.drawLine(1, 1, 1, h - 2);
		g2.setColor(VCOColors.BUTTONARROWBORDER_SHADOW);
		g2.drawLine(1, h - 2, w - 2, h - 2);
		g2.drawLine(w - 2, 1, w - 2, h - 2);
		// Under 5 pixels the two-pixel frame leaves no room for an arrow, so only the face is
		// drawn.
		if (h < 5 || w < 5) {
			return;
		}
		// A third of the inner size, at least 2: a 16 x 16 button gives (16 - 4) / 3 = 4, drawn at
		// (6, 6); a 5 x 5 button gives 0, raised to 2.
		int size = Math.max(Math.min((h - 4) / 3, (w - 4) / 3), 2);
		paintTriangle(g, (w - size) / 2, (h - size) / 2, size, getDirection(), isEnabled());
	}
}
