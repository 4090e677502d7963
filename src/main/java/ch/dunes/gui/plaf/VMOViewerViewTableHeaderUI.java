/*
 * Label delegate that turns on text anti-aliasing and then paints the label through the Graphics
 * returned by VCOGradient.viewerViewTableHeader.
 */
package ch.dunes.gui.plaf;

import ch.dunes.gui.graphics.VCOGradient;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.JComponent;
import javax.swing.plaf.basic.BasicLabelUI;

public class VMOViewerViewTableHeaderUI extends BasicLabelUI
{
    /**
     * Paints the specified component. Replace superclass behavior and enable
     * text anti-aliasing.
     * 
     * @param g The graphics object to paint with.
     * @param c The component to paint to.
     */
    public void paint(Graphics g, JComponent c)
    {
        Graphics2D g2 = (Graphics2D) g;
        // The hint has to be set before the Graphics is handed on; setting it after super.paint
        // would leave the text already drawn without it.
        g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
                RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        super.paint(VCOGradient.viewerViewTableHeader(g2, c), c);
    }
}
