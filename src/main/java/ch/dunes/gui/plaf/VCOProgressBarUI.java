/*
 * Progress bar delegate that paints a three-colour gradient background across the bar. It then
 * paints either an indeterminate box with its own two-stage gradient or the standard determinate
 * fill. Selection text colours can be overridden per instance, and a null override falls back to
 * the inherited colour.
 */
package ch.dunes.gui.plaf;

import ch.dunes.gui.graphics.VCOColors;
import ch.dunes.gui.graphics.VCOGradient;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.JComponent;
import javax.swing.JProgressBar;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicProgressBarUI;

public class VCOProgressBarUI extends BasicProgressBarUI {
	private Color localSelectionForeground = null;
	private Color localSelectionBackground = null;

	public static ComponentUI createUI(JComponent c) {
		return new VCOProgressBarUI();
	}


	/**
	 * Passing null restores the inherited colour, because the getter below treats null as unset.
	 */
	public void setSelectionForeground(Color fg ) {
		localSelectionForeground = fg;
	}
	/**
	 * Method to paint text over the progress bar in any color
	 * 
	 */
	protected Color getSelectionForeground() {
		if (localSelectionForeground == null) {
			return ( super.getSelectionForeground() );
		} 
		else {
			return (this.localSelectionForeground);
		}
	}

	public void setSelectionBackground( Color bg) {
		localSelectionBackground = bg;
	}
	/**
	 * Method to paint text over the progress bar in any color
	 * 
	 */
	protected Color getSelectionBackground() {
		if (localSelectionBackground == null) 
		{
			return (super.getSelectionBackground());
		} 
		else 
		{
			return (localSelectionBackground);
		}
	}


	public void paint(Graphics g, JComponent c) {
		Graphics2D g2 = (Graphics2D) g;

		// Three colours with stops at 0, 50 and 100 and two weights of 50 are passed to the
		// gradient helper. The helper chosen is the opposite of the bar's orientation.
		Color[] gradientcolors = {VCOColors.POPUP.PROGRESSBAR_BACKCOLOR1,VCOColors.POPUP.PROGRESSBAR_BACKCOLOR2,VCOColors.POPUP.PROGRESSBAR_BACKCOLOR3};
		double[] range = {0.0, 50.0, 100.0}; 
		double[] rgw = {50.0, 50.0}; 
		boolean vertical = progressBar.getOrientation() == JProgressBar.VERTICAL;
		
		if (!vertical) 
			VCOGradient.VerticalGradient(g2,c, gradientcolors, range, rgw);
		else
			VCOGradient.HorizontalGradient(g2, c, gradientcolors, range, rgw); 	
		if (progressBar.isIndeterminate()) {
			paintIndeterminate(g,c);
		} else {
			paintDeterminate(g,c);
		}
	}

	public void paintIndeterminate(Graphics g,JComponent c) {
		Graphics2D g2 = (Graphics2D)g;

		Color color1;
		Color color2;
		Color color3;			

		color1 = VCOColors.POPUP.PROGRESSBAR_FORECOLOR1;
		color2 = VCOColors.POPUP.PROGRESSBAR_FORECOLOR2;
		color3 = VCOColors.POPUP.PROGRESSBAR_FORECOLOR3;
		boolean vertical = progressBar.getOrientation() == JProgressBar.VERTICAL;
		int barRectWidth = progressBar.getWidth();
		int barRectHeight = progressBar.getHeight()-1;

		// getBox fills and returns the bouncing box's bounds, or null, in which case nothing is
		// painted.
		boxRect = getBox(boxRect);

		if (boxRect != null) {			
			// A horizontal bar gets two fills: the top half goes from colour 1 to colour 2 and the
			// bottom from colour 2 to colour 3. Both gradients are anchored to the component
			// height, not the box. A vertical bar gets a single diagonal gradient, inset 2 pixels
			// on the left and 1 on the right.
			if (!vertical) {
				g2.setPaint(new GradientPaint(c.getX(), c.getY(), 
						color1, c.getX(), c.getHeight()/2, color2));
				g.fillRect(boxRect.x, boxRect.y, boxRect.width, boxRect.height/2);
				g2.setPaint(new GradientPaint(c.getX(), c.getHeight()/2, 
						color2, c.getX(), c.getHeight(), color3));
				g.fillRect(boxRect.x, boxRect.y + boxRect.height/2, boxRect.width, boxRect.height - boxRect.height/2);
			} else {
				g2.setPaint(new GradientPaint(boxRect.x+2, boxRect.y, 
						color1, boxRect.width-3, boxRect.height, color2));
				g.fillRect(boxRect.x+2, boxRect.y, boxRect.width-3, boxRect.height);
			}
			if ( progressBar.isStringPainted()) 
			{
				if (!vertical) {
					paintString(g, -1, -1, 
								barRectWidth, barRectHeight, 
								0, null);
				} else {
					paintString(g, 1, 1, 
								barRectWidth, barRectHeight, 
								0, null); 
				}
			}
		}
	}


	/**
	 * Determinate painting is passed to the basic delegate unchanged.
	 */
	public void paintDeterminate(Graphics g,JComponent c) {

		super.paintDeterminate(g,c);

	}

}
