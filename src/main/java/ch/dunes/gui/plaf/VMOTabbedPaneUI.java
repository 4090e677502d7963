/*
 * Tabbed pane delegate that lets BasicTabbedPaneUI paint the tabs first and then calls
 * VCOGradient.tabbedGradient with the same Graphics.
 */
package ch.dunes.gui.plaf;

import ch.dunes.gui.graphics.VCOGradient;

import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.JComponent;
import javax.swing.plaf.basic.BasicTabbedPaneUI;

/**
 * @see javax.swing.JTabbedPane,
 * javax.swing.plaf.basic.BasicTabbedPaneUI
 */
public class VMOTabbedPaneUI extends BasicTabbedPaneUI
{
    /**
     * Paints the specified component. Override superclass version and add a
     * tabbed gradient.
     * 
     * @param g The graphics object to paint with.
     * @param c The component to paint to.
     */
    public void paint(Graphics g, JComponent c)
    {
        super.paint(g, c);
        Graphics2D g2 = (Graphics2D) g;
        // This runs after super.paint, so whatever tabbedGradient draws lands on top of the
        // standard tab painting; reversing the order would let the tabs cover it.
        VCOGradient.tabbedGradient(g2, c);
    }
}
