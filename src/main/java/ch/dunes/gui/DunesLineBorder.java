/*
 * Draws each of the four LineBorder edges shortened by CORNER_SIZE pixels at both ends, leaving
 * the corners open. Thickness and colour come from LineBorder. The caller's colour is restored
 * after painting.
 */
package ch.dunes.gui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;

import javax.swing.border.LineBorder;

public class DunesLineBorder extends LineBorder {

	protected static int CORNER_SIZE = 8;
	
	public DunesLineBorder(Color color) {
		super(color);
	}

	public DunesLineBorder(Color color, int thickness) {
		super(color, thickness);
	}

	public DunesLineBorder(Color color, int thickness, boolean roundedCorners) {
		super(color, thickness, roundedCorners);
	}

	public void paintBorder(Component c, Graphics g, int x, int y, int width,
			int height) {
		Color oldColor = g.getColor();
		g.setColor(getLineColor());
		
		int cornerOffset = 0;
		
		cornerOffset = CORNER_SIZE;
		
	    // Each pass draws one inner ring; with CORNER_SIZE 8 and width 40, the horizontal lines
	    // run from x+8 to x+31.
	    for( int i = 0; i < this.getThickness(); i++ )  {
	      g.drawLine(x+cornerOffset, y+i, x+width-1-cornerOffset, y+i);
	      g.drawLine(x+cornerOffset, y+height-i-1, x+width-1-cornerOffset, y+height-i-1);
	      g.drawLine(x+i, y+cornerOffset, x+i, y+height-1-cornerOffset);
	      g.drawLine(x+width-i-1, y+cornerOffset, x+width-i-1, y+height-1-cornerOffset);
	    }
	    
		g.setColor(oldColor);
	}

}
