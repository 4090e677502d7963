/*
 * Non-focusable arrow button, such as a scrollbar arrow, that paints its own face, soft bevel,
 * gray frame and a filled triangle. paint fills the face, using the text highlight colour and a
 * bevel depth of 1 when pressed, then sizes the triangle to a third of the smaller inner side and
 * centres it. paintTriangle draws it line by line in a colour chosen for the pressed, enabled or
 * disabled state, and leaves the graphics translation and colour as it found them.
 */
package ch.dunes.gui.plaf;

import ch.dunes.gui.ColorHelper;
import ch.dunes.gui.UIUtils;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;

import javax.swing.JButton;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.border.Border;

/**
 * UI-Komponente fuer ScrollBalken-Pfeile etc.
 */
public class DunesArrowButton extends JButton implements SwingConstants {
    /**
     * Expected to be NORTH, SOUTH, EAST or WEST from SwingConstants; any other value paints no
     * triangle.
     */
    protected int direction;


    public DunesArrowButton(int direction) {
        super();
        // Clicking does not pull focus, and isFocusable also returns false, so the arrow never
        // takes keyboard focus.
        setRequestFocusEnabled(false);
        setDirection(direction);
    }


    public int getDirection() {
        return direction;
    }

    public void setDirection(int direction) {
        this.direction = direction;
    }


    /**
     * Triangle size is max(min((h-4)/3, (w-4)/3), 2). For example, a 16x16 button gives 4, placed
     * at (6, 6).
     */
    public void paint(Graphics g) {
        int w = getSize().width;
        int h = getSize().height;
        Color origColor;
        boolean isPressed, isEnabled;
        int depth = 0;

        origColor = g.getColor();
        isPressed = getModel().isPressed();
        isEnabled = isEnabled();

        if (!isPressed) {
        	g.setColor(getBackground());
		} else {
			g.setColor(UIManager.getColor("textHighlight"));
			depth = 1;
		}
		g.fillRect(0, 0, w-1, h-1);
        // The bevel takes its colour from the face colour just set, so a pressed button gets a
        // highlight-coloured bevel.
        Border border = UIUtils.getSoftBevelBorder(depth, g.getColor());
        border.paintBorder(this, g, 0, 0, w-1, h-1);
        g.setColor(UIUtils.dunesGrayBorder);
        g.drawRect(0, 0, w-1, h-1);

        // Under 5 pixels in either direction no triangle is drawn, and the caller's colour is
        // restored before returning.
        if (h < 5 || w < 5) {
            g.setColor(origColor);
            return;
        }

        // Seitengroesse berechnen
        int size = Math.max(Math.min((h - 4) / 3, (w - 4) / 3), 2);

        if (isPressed) {
            g.translate(1, 1);
        }

        // Dreieck malen
        paintTriangle(g, (w - size) / 2, (h - size) / 2, size, direction, isEnabled);

        if (isPressed) {
            g.translate(-1, -1);
        }
        g.setColor(origColor);
    }

    /**
     * The size is fixed at 16x16 whatever the direction.
     */
    public Dimension getPreferredSize() {
        return new Dimension(16, 16);
    }

    public Dimension getMinimumSize() {
        return new Dimension(5, 5);
    }

    public Dimension getMaximumSize() {
        return new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE);
    }

    public boolean isFocusable() {
        return false;
    }

    /**
     * Draws one line per row (or column), centred on mid = size/2, with half-width i. For example,
     * NORTH with size 4 and mid 2 gives spans 2..2, 1..3, 0..4 and -1..5, which reach past the
     * size box. SOUTH and EAST run the widths in reverse.
     */
    public void paintTriangle(Graphics g, int x, int y, int size, int direction, boolean isEnabled) {
        Color oldColor = g.getColor();
        boolean isPressed = getModel().isPressed();
        int mid, i, j;

        j = 0;
        // Clamped again because this public method can be called directly with a smaller size.
        size = Math.max(size, 2);
        mid = size / 2;

        g.translate(x, y);
        if (isPressed) {
            g.setColor(UIUtils.dunesHighlightColor);
        } else if (isEnabled) {
            g.setColor(UIUtils.dunesControlBorder);
        } else {
            g.setColor(ColorHelper.colorAddingBrightness(UIUtils.dunesGray50, -0.1f));
        }

        switch (direction) {
        case NORTH:
            for (i = 0; i < size; i++) {
                g.drawLine(mid - i, i, mid + i, i);
            }
            break;

        case SOUTH:
			for (i = 0, j = size-1; j >= 0; i++, j--) {
				g.drawLine(mid - j, i, mid + j, i);
			}
            break;

        case WEST:
            for (i = 0; i < size; i++) {
                g.drawLine(i, mid - i, i, mid + i);
            }
            break;

        case EAST:
            for (i = 0, j = size - 1; j >= 0; i++, j--) {
                g.drawLine(i, mid - j, i, mid + j);
            }
            break;
        }
        g.translate(-x, -y);
        g.setColor(oldColor);
    }
}
