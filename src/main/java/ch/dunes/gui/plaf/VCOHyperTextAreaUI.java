/*
 * Text pane delegate that turns on text antialiasing on the Graphics before the standard safe
 * painting runs. Because the method is final, subclasses keep this behaviour.
 */
package ch.dunes.gui.plaf;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.plaf.basic.BasicTextPaneUI;

public class VCOHyperTextAreaUI extends BasicTextPaneUI {
	/**
	 * Enables text antialiasing before painting
	 */
	public final void paintSafely( Graphics g )
	{
		Graphics2D g2 = (Graphics2D)g;
		g2.setRenderingHint( RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON );
		super.paintSafely( g );
	}

}
