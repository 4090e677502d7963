/*
 * A Swing border that paints one line, of a given color and thickness, on a single side of a
 * component chosen by a SwingConstants side value. paintBorder and getBorderInsets read the same
 * position, so the line is drawn inside the inset that the border reserves.
 */
package ch.dunes.gui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.SystemColor;

import javax.swing.SwingConstants;
import javax.swing.border.Border;

/**
 * SoloLineBorder
 * Class that actually provides a 'half' line border. Possible ways to set any of the
 * four parts are NORTH,WEST,SOUTH,EAST (SwingConstants is implemented)
 *
 */

public class SoloLineBorder implements Border,SwingConstants{
    private Color borderColor = SystemColor.control;
    private int tickness = 1;
    private int position = NORTH;

    /**
     * Creates a border with the specified position, the shadow color and a tickness of 1.
     *
     * @param position position of the bar
     */
    public SoloLineBorder( int position ) {
        this(position, SystemColor.controlShadow, 1);
    }

    /**
     * Creates a border with the specified position and color and a tickness of 1.
     *
     * @param position position of the bar
     * @param borderColor the color for the border
     */
    public SoloLineBorder( int position, Color borderColor ) {
        this(position, borderColor, 1);
    }

    /**
     * Creates a border with the specified position, color and tickness.
     *
     * @param position position of the bar
     * @param borderColor the color for the border
     * @param tickness the tickness of the border
     */
    public SoloLineBorder( int position, Color borderColor, int tickness ) {
        this.position = position;
        this.borderColor = borderColor;
        this.tickness = tickness;
    }

    public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
        Color oldColor = g.getColor();
        int i;
        g.setColor(borderColor);
        // Draws one 1-pixel line per unit of thickness, each a step further inward from the chosen
        // edge. Example: SOUTH with thickness 2 and height 20 draws rows 19 and 18 relative to y.
        for(i = 0; i < tickness; i++)  {
            if (position == NORTH)
                g.drawLine(x, y+i, x + width - 1, y+i);
            else if (position == SOUTH)
                g.drawLine(x, y + height - (i+1) , x + width - 1, y + height - (i+1) );
            else if (position == WEST)
                g.drawLine(x+i, y, x+i, y + height - 1);
            else if (position == EAST)
                g.drawLine(x + width - 1 - i, y, x + width - 1 - i, y + height - 1);
        }
        // Restores the caller's color so later painting with the same Graphics is unaffected.
        g.setColor(oldColor);
    }

    public Insets getBorderInsets(Component c)       {
        // Any position other than NORTH, SOUTH or EAST reserves space on the left, as WEST does.
        if (position == NORTH)
            return new Insets(tickness,0,0,0);
        else if (position == SOUTH)
            return new Insets(0,0,tickness,0);    
        else if (position == EAST)
            return new Insets(0,0,0,tickness);
        else
            return new Insets(0,tickness,0,0);
    }

    public boolean isBorderOpaque() {
        // Reports the border as not opaque, since only one side is painted and the rest of the
        // border area is left to the component.
        return false;
    }
}
