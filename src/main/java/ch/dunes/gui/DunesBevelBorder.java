/*
 * Paints a one-pixel bevel: two edges in a highlight colour and two in a shadow colour, swapped
 * between raised and lowered. Colours given to the constructor take precedence. Otherwise they are
 * derived from the component background through ColorHelper and the UIUtils brightness and
 * darkness factors, so the border follows the background. On buttons the press state, not the
 * stored type, picks the bevel.
 */
package ch.dunes.gui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.AbstractButton;
import javax.swing.ButtonModel;
import javax.swing.border.AbstractBorder;

public class DunesBevelBorder extends AbstractBorder {
    public final static int RAISED = 0;

    public final static int LOWERED = 1;

    /**
     * Only RAISED and LOWERED paint anything; any other value draws no border on non-button
     * components.
     */
    protected int bevelType;

    protected Color highlightColor, shadowColor;

    public DunesBevelBorder(int bevelType) {
        this.bevelType = bevelType;
    }

    public DunesBevelBorder(int bevelType, Color highlightColor,
            Color shadowColor) {
        this(bevelType);
        this.highlightColor = highlightColor;
        this.shadowColor = shadowColor;
    }

    public Insets getBorderInsets(Component c) {
        return new Insets(1, 1, 1, 1);
    }

    /**
     * Fills the caller's Insets with 1 on every side instead of allocating, matching the other
     * overload.
     */
    public Insets getBorderInsets(Component c, Insets insets) {
        insets.bottom = 1;
        insets.right = 1;
        insets.top = 1;
        insets.left = 1;
        return insets;
    }

    /**
     * Computed on each call, so a background change shows at the next paint.
     */
    public Color getHighlightColor(Component c) {
        if (highlightColor != null)
            return highlightColor;
        else
            return ColorHelper.colorAddingBrightness(c.getBackground(),
                    UIUtils.dunesBrightnessFactor);
    }

    public Color getShadowColor(Component c) {
        if (shadowColor != null)
            return shadowColor;
        else
            return ColorHelper.colorAddingBrightness(c.getBackground(),
                    UIUtils.dunesDarknessFactor);
    }

    /**
     * Every pixel of the one-pixel frame is painted in both bevel types.
     */
    public boolean isBorderOpaque() {
        return true;
    }

    public DunesBevelBorder() {
        this(RAISED);
    }

    public void paintBorder(Component c, Graphics g, int x, int y, int width,
            int height) {
        int type = bevelType;
        if (c instanceof AbstractButton) {
            ButtonModel model = ((AbstractButton) c).getModel();
            // A button is drawn lowered only while it is pressed and armed, so dragging the
            // pointer off a pressed button shows it raised again.
            type = (model.isPressed() && model.isArmed()) ? LOWERED : RAISED;
        }
        if (type == RAISED) {
            paintRaisedBevel(c, g, x, y, width, height);
        } else if (type == LOWERED) {
            paintLoweredBevel(c, g, x, y, width, height);
        }
    }

    protected void paintRaisedBevel(Component c, Graphics g, int x, int y,
            int width, int height) {
        Color oldColor = g.getColor();
        int h = height;
        int w = width;

        // Translating lets the lines use zero-based coordinates; the translation and colour are
        // undone at the end, so the Graphics goes back as received.
        g.translate(x, y);

        g.setColor(getHighlightColor(c));
        // Highlight on the top and left and shadow on the bottom and right give the raised look;
        // with width 10 and height 5, the shadow covers row 4 and column 9.
        g.drawLine(0, 0, 0, h - 2);
        g.drawLine(1, 0, w - 2, 0);

        g.setColor(getShadowColor(c));
        g.drawLine(0, h - 1, w - 1, h - 1);
        g.drawLine(w - 1, 0, w - 1, h - 2);

        g.translate(-x, -y);
        g.setColor(oldColor);
    }

    protected void paintLoweredBevel(Component c, Graphics g, int x, int y,
            int width, int height) {
        Color oldColor = g.getColor();
        int h = height;
        int w = width;

        g.translate(x, y);

        // The colours are reversed from the raised bevel, with shadow on the top and left, so the
        // area looks pressed in.
        g.setColor(getShadowColor(c));
        g.drawLine(0, 0, 0, h - 1);
        g.drawLine(1, 0, w - 1, 0);

        g.setColor(getHighlightColor(c));
        g.drawLine(1, h - 1, w - 1, h - 1);
        g.drawLine(w - 1, 1, w - 1, h - 2);
        g.translate(-x, -y);
        g.setColor(oldColor);
    }
}
