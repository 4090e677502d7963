/*
 * Panel delegate that fills the whole component with VCOGradient.defaultGradient and then draws
 * one-pixel edge lines: a highlight along the top and shadows along the bottom and right. The left
 * edge gets no line.
 */
package ch.dunes.gui.plaf;

import ch.dunes.gui.graphics.VCOColors;
import ch.dunes.gui.graphics.VCOGradient;

import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.JComponent;
import javax.swing.plaf.PanelUI;

/**
 * UI delegate for viewer view.
 */
public class VMOViewerViewUI extends PanelUI
{
    /**
     * Paints the specified component. Override superclass behavior to paint a
     * default gradient on background of the viewer view.
     * 
     * @param g The graphics object to paint with.
     * @param c The component to paint to.
     */
    public void paint(Graphics g, JComponent c)
    {
        VCOGradient.defaultGradient((Graphics2D) g, c);
        g.setColor(VCOColors.GLOBALBORDER_HIGHLIGHT);
        g.drawLine(0, 0, c.getWidth(), 0);
        g.setColor(VCOColors.GLOBALBORDER_SHADOW);
        // The lines use getHeight() - 1 and getWidth() - 1 because the last visible row and column
        // are one less than the size. The top line's end point at getWidth() lies one past the
        // last column.
        g.drawLine(0, c.getHeight() - 1, c.getWidth(), c.getHeight() - 1);
        // right line for viewer view panel
        g.setColor(VCOColors.GLOBALBORDER_SHADOW);
        g.drawLine(c.getWidth() - 1, 0, c.getWidth() - 1, c.getHeight() - 1);
    }
}
