/*
 * Paints a border of nested rounded rectangles in one colour. There is one rectangle per unit of
 * thickness, each one pixel further in, with a corner arc that grows with the thickness. For
 * JComponents it reports the component's own insets instead of reserving space of its own.
 */
package ch.dunes.gui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.JComponent;
import javax.swing.border.AbstractBorder;

/**
 * A Border with rounded sides
 */
public class RoundedBorder extends AbstractBorder
{
	private Color borderColor = null;
	private int thickness = 1;
	private final int roundValue = 3;
	private boolean gettingInsets = false;

	public RoundedBorder(Color borderColor) 
	{ 
		this.borderColor = borderColor; 
	}

	public RoundedBorder(Color borderColor, int thickness) 
	{
		this.borderColor = borderColor;
		this.thickness = thickness; 
	}

	/**
	 * Returns empty insets, or the component's
	 * own insets when it is a JComponent.
	 */
	public Insets getBorderInsets(Component c, Insets insets)
	{
		insets.bottom = 0;
		insets.right = 0;
		insets.top = 0;
		insets.left = 0;
		if (c instanceof JComponent && !gettingInsets) {
			// Replaces the passed object, so the caller's Insets is left zeroed and a different
			// object is returned.
			gettingInsets = true;
			try {
				insets = ((JComponent)c).getInsets();
			} finally {
				gettingInsets = false;
			}
		}
		return insets;
	}

	public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) 
	{
		Color oldColor = g.getColor();
		g.setColor(borderColor);
		
		for (int i=0; i<thickness; i++) {
			// drawRoundRect covers width+1 pixels, hence the -1. With thickness 2 and width 100,
			// it draws at x with width 99 and at x+1 with width 97, both with arc 5.
			g.drawRoundRect(x + i, y + i, width-i-i-1, height-i-i-1, thickness + roundValue, thickness + roundValue);
		}
		g.setColor(oldColor);
	}

}
