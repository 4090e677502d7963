/*
 * Label delegate that paints the step gradient through a helper, turns on text antialiasing on the
 * Graphics the helper returns, and then lets the standard label painting draw the text and icon.
 */
package ch.dunes.gui.plaf;

import ch.dunes.gui.graphics.VCOGradient;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.JComponent;
import javax.swing.plaf.basic.BasicLabelUI;

public class VCOStepLabelUI extends BasicLabelUI {	
	public void paint(Graphics g, JComponent c) {
		Graphics2D g2 = (Graphics2D)g;
		
		g2=VCOGradient.stepGradient(g2, c);
		g2.setRenderingHint( RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON );
		super.paint(g, c);
	}
}
