/*
 * Password field delegate whose background painting restyles the field on every paint. It sets
 * foreground and background colours by editability, the field font, and a preferred height of 20.
 * It then turns on text antialiasing and paints the field gradient.
 */
package ch.dunes.gui.plaf;

import ch.dunes.gui.graphics.VCOColors;
import ch.dunes.gui.graphics.VCOFonts;
import ch.dunes.gui.graphics.VCOGradient;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.plaf.basic.BasicPasswordFieldUI;
import javax.swing.text.JTextComponent;

public class VCOPasswordFieldUI extends BasicPasswordFieldUI {
	boolean isEditable = true;
	int height = 20;
	private static final long serialVersionUID = 1L;
	protected void paintBackground(Graphics g)
	{
		JTextComponent c = super.getComponent();
		Graphics2D g2 = (Graphics2D)g;
		// Editability is read again on each paint, so toggling it changes the colours and the
		// gradient on the next repaint.
		isEditable = c.isEditable();
		if ( isEditable )
		{
			c.setForeground( VCOColors.FIELDTEXT_EDITABLE );
			c.setBackground( VCOColors.FIELDBACKGROUND_EDITABLE_COLOR2 );
		}else{
			c.setForeground( VCOColors.FIELDTEXT_UNEDITABLE );
			c.setBackground(	VCOColors.FIELDBACKGROUND_UNEDITABLE_COLOR2 );
		}
		c.setFont( VCOFonts.FIELD );
		// Keeps the current preferred width and forces the preferred height to the height field,
		// which is 20.
		c.setPreferredSize( new Dimension(c.getPreferredSize().width,height) );
		g2.setRenderingHint( RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON );
		VCOGradient.fieldGradient( g2, c, isEditable);
	}
}
