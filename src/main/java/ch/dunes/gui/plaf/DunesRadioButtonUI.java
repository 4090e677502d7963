/*
 * Draws radio buttons with a custom 10×10 round icon instead of the default one. The icon draws an
 * antialiased circle, thickens its outline when the button has focus, and adds a smaller dot when
 * the button is selected. A single static icon is shared by every button that uses this delegate.
 */
package ch.dunes.gui.plaf;

import ch.dunes.gui.UIUtils;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.geom.Arc2D;

import javax.swing.AbstractButton;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicRadioButtonUI;

/**
 * The Dunes Radio Button UI delegate.
 */
public class DunesRadioButtonUI extends BasicRadioButtonUI {
    /**
     * It is safe to share one instance because the icon keeps no state and reads everything from
     * the component passed to paintIcon.
     */
    private final static VMOCheckIcon icon = new VMOCheckIcon();
    private final static Stroke normalStroke = new BasicStroke();
    private final static Stroke focusedStroke = new BasicStroke(1.3f);

    public static ComponentUI createUI(JComponent c) {
        return new DunesRadioButtonUI();
    }

    public void installUI(JComponent c) {
        super.installUI(c);
    }

    /*
     * (non-Javadoc)
     * @see javax.swing.plaf.basic.BasicRadioButtonUI#getDefaultIcon()
     */
    public Icon getDefaultIcon() {
        return icon;
    }

    // icon for default type

    public static class VMOCheckIcon implements Icon {
        public int getIconHeight() {
            return 10;
        }

        public int getIconWidth() {
            return 10;
        }

        public void paintIcon(Component c, Graphics g, int x, int y) {
            Graphics2D gcheck = (Graphics2D) g;
            // Disabled buttons keep the disabled background fill; enabled ones switch to white.
            // The border colour is the same in both cases.
            Color fillColor = UIUtils.dunesDisabledBackground;
            Color borderColor = UIUtils.dunesControlBorder;
            if (c.isEnabled()) {
                fillColor = Color.white;
                borderColor = UIUtils.dunesControlBorder;
            }

            Object oldAntialiasing = gcheck.getRenderingHint(RenderingHints.KEY_ANTIALIASING);
            gcheck.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

            gcheck.setColor(fillColor);
            // A full 360-degree arc, which is the circle used for both the fill and the outline.
            Arc2D.Double circle = new Arc2D.Double(x, y, getIconWidth(), getIconHeight(), 0, 360, Arc2D.OPEN);
            gcheck.fill(circle);

            if (c.hasFocus()) {
                gcheck.setStroke(focusedStroke);
            }
            gcheck.setColor(borderColor);

            gcheck.draw(circle);
            // Puts the stroke back to the default so that later painting with this Graphics does
            // not inherit the focus stroke.
            gcheck.setStroke(normalStroke);
            // The cast requires the component to be an AbstractButton; any other component throws
            // ClassCastException here.
            if (((AbstractButton) c).isSelected()) {
                int offset = 3;
                int ux = x + offset;
                int uy = y + offset;
                // With offset 3 the dot is 10 - 5 = 5 px wide, starting at x + 3, which leaves a
                // ring about 2 px wide around it.
                int uw = getIconWidth() - (offset * 2 - 1);
                int uh = getIconHeight() - (offset * 2 - 1);

                gcheck.fill(new Arc2D.Double(ux, uy, uw, uh, 0, 360, Arc2D.OPEN));
            }

            // The antialiasing hint is reset to the default when the system property
            // ch.dunes.gui.antialiasing is "true". Otherwise the hint is put back to the value
            // it had before the icon was painted.
            if (Boolean.getBoolean("ch.dunes.gui.antialiasing")) {
                gcheck.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_DEFAULT);
            } else {
                gcheck.setRenderingHint(RenderingHints.KEY_ANTIALIASING, oldAntialiasing);
            }
        }
    }
}
