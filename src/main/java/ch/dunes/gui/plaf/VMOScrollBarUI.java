/*
 * Swing scroll bar delegate that swaps the arrow buttons for VMOBasicArrowButton instances and
 * paints its own thumb and track. Swing calls createUI once per scroll bar. The BasicScrollBarUI
 * machinery then calls the create and configure hooks during installation, and calls paintThumb
 * and paintTrack on every repaint. The thumb is drawn as a flat fill with a bevelled edge and,
 * when it is long enough, three grip stripes in its middle. The track is a flat fill plus the
 * superclass's highlight on the pressed side.
 */
package ch.dunes.gui.plaf;

import ch.dunes.gui.ColorHelper;
import ch.dunes.gui.UIUtils;
import ch.dunes.gui.graphics.VCOColors;

import java.awt.Adjustable;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JScrollBar;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicScrollBarUI;

/**
 * @see javax.swing.JScrollBar, javax.swing.plaf.basic.BasicScrollBarUI
 */
public class VMOScrollBarUI extends BasicScrollBarUI
{
    /**
     * Returns an instance of the UI delegate for the specified component.
     * 
     * @param c The component we are supplying the UI delegate for.
     */
    public static ComponentUI createUI(JComponent c)
    {
        // Each call returns a new delegate, so every scroll bar keeps its own thumb, track and
        // highlight state in the inherited fields.
        return new VMOScrollBarUI();
    }

    /**
     * Creates a decrease button.
     * 
     * @param orientation The orientation of the scroll bar this button is
     * installed in.
     */
    protected JButton createDecreaseButton(int orientation)
    {
        // The orientation value supplied by the superclass is passed on unchanged, so each arrow
        // button knows which scroll bar axis it belongs to.
        JButton b = new VMOBasicArrowButton(orientation);
        b.setBorderPainted(true);
        return b;
    }

    /**
     * Creates an increase button.
     * 
     * @param orientation The orientation of the scroll bar this button is
     * installed in.
     */
    protected JButton createIncreaseButton(int orientation)
    {
        // Built the same way as the decrease button; only the orientation value passed in differs.
        JButton b = new VMOBasicArrowButton(orientation);
        b.setBorderPainted(true);
        return b;
    }

    /**
     * Configures the scrollbar's colors.
     */
    protected void configureScrollBarColors()
    {
        thumbHighlightColor = Color.blue;
        thumbLightShadowColor = Color.red;
        thumbDarkShadowColor = Color.yellow;
        thumbColor = Color.orange;
        trackColor = ColorHelper.colorAddingBrightness(
                UIUtils.dunesGray50, -0.1f);
        // The inherited paintDecreaseHighlight and paintIncreaseHighlight fill with
        // trackHighlightColor, so this decides the colour shown while the track is pressed beside
        // the thumb.
        trackHighlightColor = UIUtils.dunesBlueSelection;
    }

    /**
     * Paints the thumb. We replace default behavior to allow direct manipulation
     * of color of the thumb.
     * 
     * @param g The graphics object to paint with.
     * @param c The component to paint to.
     * @param r The thumb rectangle.
     */
    protected void paintThumb(Graphics g, JComponent c, Rectangle r)
    {
        Graphics2D g2 = (Graphics2D) g;

        // An empty rectangle or a disabled bar paints no thumb at all, so only the track shows.
        if (!r.isEmpty() && scrollbar.isEnabled())
        {
            int w = r.width;
            int h = r.height;
            // Translating to the thumb's corner makes every following coordinate relative to the
            // thumb. The matching translate back at the end must stay, or later painting with this
            // Graphics would be offset.
            g.translate(r.x, r.y);
            g2.setColor(VCOColors.SCROLLBARTHUMB);
            // The fill stops one pixel short on the right and bottom edges. The border lines drawn
            // below cover columns 0 to w-1 and rows 0 to h-1.
            g2.fillRect(0, 0, w - 1, h - 1);
            int stripeSpace = 4;
            int borderSpace = 4;
            JScrollBar sb = (JScrollBar) c;
            // Grip stripes run across the thumb: horizontal lines for a vertical bar, vertical
            // lines for a horizontal bar.
            if (sb.getOrientation() == Adjustable.VERTICAL)
            {
                // For a vertical thumb of height 40 and width 15, x is 16 and y is 24. The stripes
                // then sit at rows 16, 20 and 24 and run from column 4 to column 11.
                int x = h / 2 - stripeSpace;
                int y = h / 2 + stripeSpace;
                g.setColor(VCOColors.SCROLLBARBORDER_SHADOW);

                // Stripes need a length of more than three stripe spacings, that is more than 12
                // px; a shorter thumb gets only its border.
                if (h > stripeSpace * 3)
                {
                    g.drawLine(borderSpace, x, w - borderSpace, x);
                    g.drawLine(borderSpace, y, w - borderSpace, y);
                    g.drawLine(borderSpace, h / 2, w - borderSpace, h / 2);
                }

                g.setColor(VCOColors.SCROLLBARBORDER_HIGHLIGHT);

                if (h > stripeSpace * 3)
                {
                    // Each stripe gets a highlight line one pixel after its shadow line, which
                    // gives an engraved look.
                    g.drawLine(borderSpace, x + 1, w - borderSpace, x + 1);
                    g.drawLine(borderSpace, y + 1, w - borderSpace, y + 1);
                    g.drawLine(
                            borderSpace, h / 2 + 1, w - borderSpace, h / 2 + 1);
                }
            }
            else
            {
                // horizontal
                int x = w / 2 - stripeSpace;
                // This is the vertical layout with the axes swapped, so x and y are column
                // positions here; a width of 40 puts the stripes at columns 16, 20 and 24.
                int y = w / 2 + stripeSpace;
                g.setColor(VCOColors.SCROLLBARBORDER_SHADOW);

                if (w > stripeSpace * 3)
                {
                    g.drawLine(x, borderSpace, x, h - borderSpace);
                    g.drawLine(y, borderSpace, y, h - borderSpace);
                    g.drawLine(w / 2, borderSpace, w / 2, h - borderSpace);
                }

                g.setColor(VCOColors.SCROLLBARBORDER_HIGHLIGHT);

                if (w > stripeSpace * 3)
                {
                    g.drawLine(x + 1, borderSpace, x + 1, h - borderSpace);
                    g.drawLine(y + 1, borderSpace, y + 1, h - borderSpace);
                    g.drawLine(
                            w / 2 + 1, borderSpace, w / 2 + 1, h - borderSpace);
                }
            }

            // The border is a bevel: the outer colour on the top and left edges, the highlight one
            // pixel inside them, and the shadow on the right and bottom edges.
            g.setColor(VCOColors.SCROLLBARBORDER_EXTERNAL);
            g.drawLine(0, 0, 0, h - 1);
            g.drawLine(0, 0, w - 1, 0);
            g.setColor((VCOColors.SCROLLBARBORDER_HIGHLIGHT));
            g.drawLine(1, 1, 1, h - 2);
            g.drawLine(1, 1, w - 2, 1);
            g.setColor((VCOColors.SCROLLBARBORDER_SHADOW));
            g.drawLine(w - 1, 1, w - 1, h - 1);
            g.drawLine(1, h - 1, w - 1, h - 1);
            g.translate(-r.x, -r.y);
        }
    }

    /**
     * Paints the track. We replace default behavior to allow direct
     * manipulation of color of the track.
     * 
     * @param g The graphics object to paint with.
     * @param c The component to paint to.
     * @param r The track rectangle.
     */
    protected void paintTrack(Graphics g, JComponent c, Rectangle r)
    {
        // The whole track rectangle is filled with the scroll bar background colour from VCOColors
        // rather than trackColor.
        g.setColor(VCOColors.SCROLLBARBACKGROUND);
        g.fillRect(r.x, r.y, r.width, r.height);

        // The superclass maintains trackHighlight. The pressed side of the track is painted over
        // the fill just made, and any other value leaves the plain fill.
        if (trackHighlight == DECREASE_HIGHLIGHT)
        {
            paintDecreaseHighlight(g);
        }
        else if (trackHighlight == INCREASE_HIGHLIGHT)
        {
            paintIncreaseHighlight(g);
        }
    }
}
