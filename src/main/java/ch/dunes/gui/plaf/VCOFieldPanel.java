/*
 * Panel delegate that sets the editable field colour as the panel's background and then paints the
 * field gradient over the whole panel.
 */
package ch.dunes.gui.plaf;

import ch.dunes.gui.graphics.VCOColors;
import ch.dunes.gui.graphics.VCOGradient;

import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.JComponent;
import javax.swing.plaf.PanelUI;

public class VCOFieldPanel extends PanelUI {
	/**
	 * This flag is passed to the gradient, and nothing in this class changes it from true.
	 */
	boolean isEditable = true;

	public void paint( Graphics g, JComponent c ) {
		Graphics2D g2 = (Graphics2D)g;
		// use the editable field color as panel background
		c.setBackground( VCOColors.FIELDBACKGROUND_EDITABLE_COLOR2 );
		VCOGradient.fieldGradient(g2,c,isEditable);		
	}
}
