/*
 * Border made of one line along a side of the component whose colour fades from the first colour
 * to the second. The position is a SwingConstants compass value (NORTH, SOUTH, EAST, WEST); the
 * line is thickness pixels wide. Horizontal lines fade from left to right, vertical ones from top
 * to bottom.
 */
package ch.dunes.gui.plaf;

import java.awt.Color;
import java.awt.Component;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;

import javax.swing.SwingConstants;
import javax.swing.border.AbstractBorder;

public class VMOGradientBorder extends AbstractBorder {
	private static final long serialVersionUID = 1L;
	private int position;
	private Color color1;
	private Color color2;
	private int thickness;

	public VMOGradientBorder(int position, Color color1, Color color2, int thickness) {
		this.position = position;
		this.color1 = color1;
		this.color2 = color2;
		this.thickness = thickness;
	}

	public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
		Graphics2D g2 = (Graphics2D) g.create();
		try {
			switch (position) {
			case SwingConstants.NORTH:
				g2.setPaint(new GradientPaint(x, y, color1, x + width, y, color2));
				g2.fillRect(x, y, width, thickness);
				break;
			case SwingConstants.WEST:
				g2.setPaint(new GradientPaint(x, y, color1, x, y + height, color2));
				g2.fillRect(x, y, thickness, height);
				break;
			case SwingConstants.EAST:
				g2.setPaint(new GradientPaint(x, y, color1, x, y + height, color2));
				g2.fillRect(x + width - thickness, y, thickness, height);
				break;
			default:
				g2.setPaint(new GradientPaint(x, y, color1, x + width, y, color2));
				g2.fillRect(x, y + height - thickness, width, thickness);
			}
		} finally {
			g2.dispose();
		}
	}

	public Insets getBorderInsets(Component c) {
		return getBorderInsets(c, new Insets(0, 0, 0, 0));
	}

	public Insets getBorderInsets(Component c, Insets insets) {
		insets.top = insets.left = insets.bottom = insets.right = 0;
		switch (position) {
		case SwingConstants.NORTH: insets.top = thickness; break;
		case SwingConstants.WEST: insets.left = thickness; break;
		case SwingConstants.EAST: insets.right = thickness; break;
		default: insets.bottom = thickness;
		}
		return insets;
	}
}
