/*
 * Swing progress-bar UI that paints a gradient track and a rounded, shaded bar in the foreground
 * colour. In determinate mode the bar length follows the value: horizontal bars grow from the left
 * and vertical bars grow up from the bottom. In indeterminate mode a horizontal bar fills the
 * whole track and shows stripes that shift with the system clock, and vertical bars get only the
 * track. Both modes finish by calling the inherited paintString with the length from
 * getAmountFull. The selection colours can be set per UI instance and are used instead of the
 * inherited defaults.
 */
package ch.dunes.gui.plaf;

import ch.dunes.gui.ColorHelper;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.util.Date;

import javax.swing.JComponent;
import javax.swing.SwingConstants;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicProgressBarUI;

/**
 * dunes ProgessBar-Implementation
 */
public class DunesAltProgressBarUI extends BasicProgressBarUI {
	/**
	 * When null, the getters fall back to the values of BasicProgressBarUI.
	 */
	private Color localSelectionForeground = null;
	private Color localSelectionBackground = null;

	/**
	 * Gives each component its own instance, so colours set on one UI affect only its own bar.
	 */
	public static ComponentUI createUI(JComponent b) {
		return new DunesAltProgressBarUI();
	}


	public void setSelectionForeground(Color color) {
		localSelectionForeground = color;
	}
	/**
	 * Overrides the getter that the inherited string painting uses to pick text colours, so a
	 * colour set here takes precedence.
	 */
	protected Color getSelectionForeground() {
		if (localSelectionForeground == null) {
			return super.getSelectionForeground();
		}
		return localSelectionForeground;
	}
	
	public void setSelectionBackground(Color color) {
		localSelectionBackground = color;
	}
	protected Color getSelectionBackground() {
		if (localSelectionBackground == null) {
			return super.getSelectionBackground();
		}
		return localSelectionBackground;
	}



    public void paintIndeterminate(Graphics g, JComponent c) {
        progressBar.getModel();
        int x = 0;
        int y = 0;
        // Inner rectangle after insets: (x, y) is the origin and width by height the size. For example,
        // width 100 with left and right insets of 2 gives x = 2 and width = 96.
        int width = progressBar.getWidth();
        int height = progressBar.getHeight();
        Insets insets = progressBar.getInsets();
        x += insets.left;
        y += insets.top;
        width -= insets.right + x;
        height -= insets.bottom + y;
        g.getClip();
        int val = progressBar.getValue() - progressBar.getMinimum();
        int w2 = width;
        if (progressBar.getOrientation() == SwingConstants.HORIZONTAL) {
            // The indeterminate bar spans the full inner width less one pixel on each side.
            w2 = width - 2;
        }
        if (progressBar.getOrientation() == SwingConstants.VERTICAL) {
            Math.round(height * val / progressBar.getMaximum());
        }
        g.setColor(progressBar.getBackground());
        // The track is a top-to-bottom gradient from slightly darker to slightly lighter than the
        // component background.
        GradientPaint pImage = new GradientPaint(
				x, y+1, ColorHelper.colorAddingBrightness(c.getBackground(), -0.05f),
				x, y+height-1, ColorHelper.colorAddingBrightness(c.getBackground(), 0.05f));
		((java.awt.Graphics2D)g).setPaint(pImage);
		g.fillRect(x, y, width, height);

		Color col = progressBar.getForeground();

       // Animationsversatz der Streifen, laeuft zyklisch von -20 bis 19
       int o = (int)((new Date().getTime() / 50) % 40) - 20;
		   // The offset moves one pixel every 50 ms, so the stripe pattern repeats every 2
		   // seconds; with stripes 20 pixels apart, the pattern appears to slide continuously.
		   g.setColor(col);

		// Only horizontal bars get the bar and the stripes; a vertical indeterminate bar shows
		// only the track and, if enabled, the string.
		if (progressBar.getOrientation()==SwingConstants.HORIZONTAL) {
			int rad = 3;
			g.setColor(col.darker());
			// A darker rounded outline goes first; the gradient fill is then drawn 2 pixels in
			// from the sides and 1 pixel from top and bottom, so the outline stays visible as a
			// rim.
			g.fillRoundRect(x+1, y+1, w2, height-2, rad, rad);
	
			pImage = new GradientPaint(
					x+1, y+2, ColorHelper.colorAddingBrightness(col, -0.2f),
					x+1, y+height-4, ColorHelper.colorAddingBrightness(col, 0.2f));
			((java.awt.Graphics2D)g).setPaint(pImage);
	
			g.fillRoundRect(x+3, y+2, w2-4, height-4, 1, 1);
			((java.awt.Graphics2D)g).setPaint(null);
	
			g.setColor(ColorHelper.colorAddingBrightness(col, 0.5f));
			// The top highlight runs from x+4 to x+w2-3, so it is drawn only when the bar is at
			// least 7 pixels wide and the end does not fall before the start.
			if (w2 > 6) {
				 g.drawLine(x+4, y+2, x+w2-3, y+2);
			}
			// Stripes are laid every 20 pixels, with the loop running 40 pixels past the bar end
			// so that negative offsets still cover the right side. For example, with x = 2 and w2
			// = 96, j goes 3, 23, … 143, and with o = -20 the stripes land at -17 … 123. The test
			// below keeps only stripes inside x+2 … x+w2-2. Each stripe is a dark, a base and a
			// light vertical line.
			for (int j = x+1; j<(x+w2)+41; j+=20) {
				if ((j+o > x+2) && (j+o < x+w2-2)) {
					g.setColor(ColorHelper.colorAddingBrightness(col, -0.5f));
					g.drawLine(j+o-1, y+3, j+o-1, y+height-5);
					g.setColor(ColorHelper.colorAddingBrightness(col, 0.0f));
					g.drawLine(j+o, y+2, j+o, y+height-4);
					g.setColor(ColorHelper.colorAddingBrightness(col, 0.35f));
					g.drawLine(j+o+1, y+3, j+o+1, y+height-5);
				}
			}
		}
		
		// getAmountFull gives the filled length the inherited string painting uses to place and
		// colour the text.
		int val2 = getAmountFull(insets, width, height);
        if ( progressBar.isStringPainted() ) {
			paintString(g, x, y, width, height, val2, insets);
		}
    }


	public void paintDeterminate(Graphics g, JComponent c) {
		progressBar.getModel();

		int x = 0;
		int y = 0;
		int xx = progressBar.getWidth();
		int yy = progressBar.getHeight();

		Insets insets = progressBar.getInsets();
		x+=insets.left;
		y+=insets.top;
		xx=xx - (insets.right + x);
		yy=yy - (insets.bottom + y);
		
		
		g.getClip();
		int mi = progressBar.getMinimum();
		int ma = progressBar.getMaximum();
		// The value is shifted by the minimum.
		int v = progressBar.getValue()-mi;
		int w2 = xx;
		if (progressBar.getOrientation()==SwingConstants.HORIZONTAL) {
			// Length = (xx-2) * v / (maximum - minimum), computed in long so the product cannot overflow int.
			// For example, range 0 to 100, value 50 and xx = 102 give w2 = 100 * 50 / 100 = 50. A
			// range of 0 throws ArithmeticException.
			w2 = (int) Math.floor(((long)(xx-2)) * v / ((long) ma - mi));
		}
		int h2 = yy;
		if (progressBar.getOrientation()==SwingConstants.VERTICAL) {
			h2 = (int) Math.floor(((long)(yy-2)) * v / ((long) ma - mi));
		}
		
		g.setColor(progressBar.getBackground());
     GradientPaint pImage = null;
		// The track gradient runs across the bar's thickness: top to bottom when horizontal, left
		// to right when vertical.
		if (progressBar.getOrientation()==SwingConstants.HORIZONTAL) {
		     pImage = new GradientPaint(
						x, y+1, ColorHelper.colorAddingBrightness(c.getBackground(), -0.05f),
						x, y+yy-1, ColorHelper.colorAddingBrightness(c.getBackground(), 0.05f));
		} else {
			 pImage = new GradientPaint(
							x+1, y, ColorHelper.colorAddingBrightness(c.getBackground(), -0.05f),
							x+xx-1, y, ColorHelper.colorAddingBrightness(c.getBackground(), 0.05f));
		}
		((java.awt.Graphics2D)g).setPaint(pImage);
		g.fillRect(x, y, xx, yy);
		
		g.setColor(progressBar.getForeground());
		if (progressBar.getOrientation()==SwingConstants.HORIZONTAL) {
			int rad = 3;
			g.setColor(c.getForeground().darker());
			// Outline w2 wide, then a gradient fill w2-4 wide starting 2 pixels further right, so
			// an empty bar draws only the degenerate outline.
			g.fillRoundRect(x+1, y+1, w2, yy-2, rad, rad);
		
			pImage = new GradientPaint(
					x+1, y+2, ColorHelper.colorAddingBrightness(c.getForeground(), -0.2f),
					x+1, y+yy-4, ColorHelper.colorAddingBrightness(c.getForeground(), 0.2f));
			((java.awt.Graphics2D)g).setPaint(pImage);
		
			g.fillRoundRect(x+3, y+2, w2-4, yy-4, 1, 1);
			g.setColor(ColorHelper.colorAddingBrightness(c.getForeground(), 0.5f));
			if (w2 > 6) {
				g.drawLine(x+4, y+2, x+w2-3, y+2);
			}
		} else {
			int rad = 3;
			g.setColor(c.getForeground().darker());
			// A vertical bar is anchored at the bottom: its top is y+yy-h2-1 and its height is h2,
			// so it grows upward as the value rises.
			g.fillRoundRect(x+1, y+yy-h2-1, xx-2, h2, rad, rad);
		
			pImage = new GradientPaint(
					x+2, y+1, ColorHelper.colorAddingBrightness(c.getForeground(), -0.2f),
					x+xx-4, y+1, ColorHelper.colorAddingBrightness(c.getForeground(), 0.2f));
			((java.awt.Graphics2D)g).setPaint(pImage);
		
			g.fillRoundRect(x+2, y+yy-h2+1, xx-4, h2-4, 1, 1);
			g.setColor(ColorHelper.colorAddingBrightness(c.getForeground(), 0.5f));
			// The highlight runs up the left edge from near the bottom, only when the bar is
			// taller than 6 pixels.
			if (h2 > 6) {
				g.drawLine(x+2, y+yy-5, x+2, y+yy-h2+2);
			}
		}
		
		int val = getAmountFull(insets, xx, yy);
		if (progressBar.isStringPainted()) {
			paintString(g, x, y, xx, yy, val, insets);
		}
	}	
}
