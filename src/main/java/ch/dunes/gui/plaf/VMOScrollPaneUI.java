/*
 * Scroll pane delegate that, before each paint, sets the component's background colour. It then
 * passes the Graphics returned by VCOGradient.panelGradient to the standard BasicScrollPaneUI
 * painting.
 */
package ch.dunes.gui.plaf;

import ch.dunes.gui.graphics.VCOColors;
import ch.dunes.gui.graphics.VCOGradient;

import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.JComponent;
import javax.swing.plaf.basic.BasicScrollPaneUI;

/**
 * @see javax.swing.JScrollPane,
 * javax.swing.plaf.basic.BasicScrollPaneUI
 */
public class VMOScrollPaneUI extends BasicScrollPaneUI
{
    /**
     * Paints the specified component. Override superclass version to fill the
     * background with a simple gradient paint.
     * 
     * @param g The graphics object to paint with.
     * @param c The component to paint to.
     */
    public void paint(Graphics g, JComponent c)
    {
        Graphics2D g2 = (Graphics2D) g;
        // The background is reassigned on every paint, so any background set elsewhere on the pane
        // is overwritten at the next repaint.
        c.setBackground(VCOColors.LIGHTGRADIENTBACKGROUND_COLOR1);
        super.paint(VCOGradient.panelGradient(g2, c), c);
    }
}
