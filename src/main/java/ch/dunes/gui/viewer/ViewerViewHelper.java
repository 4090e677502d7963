/*
 * Static factories for the viewer's look: a header panel, a zero-inset border, and the color used
 * for a selected view button. The header's appearance comes from HeaderPanelUI, installed as the
 * panel's UI. Its paint method first fills a vertical multi-color gradient, then draws a
 * translucent white highlight shape on top.
 */
package ch.dunes.gui.viewer;

import ch.dunes.gui.graphics.VCOColors;
import ch.dunes.gui.graphics.VCOGradient;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.geom.GeneralPath;
import java.awt.geom.QuadCurve2D;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.border.Border;
import javax.swing.plaf.basic.BasicPanelUI;

public class ViewerViewHelper {

    public static JPanel createHeaderPanel() {
        JPanel header = new JPanel(new BorderLayout());
        header.setUI(new HeaderPanelUI());
        header.setOpaque(true);
        header.setBorder((Border) null);
        return (header);
    }

    public static Color getButtonSelectedViewColor() {
        return (VCOColors.LEFTAREADROPDOWNBORDER);
    }

    public static Border createViewerBorder() {
        return (new ViewerBorder());
    }

    /**
     * Zero insets, so the wrapped content gets all the space. It reports itself opaque although it
     * draws nothing.
     */
    public static class ViewerBorder implements Border {

        private Insets _insets = new Insets(0, 0, 0, 0);

        public boolean isBorderOpaque() {
            return (true);
        }

        public Insets getBorderInsets(Component c) {
            return (_insets);
        }

        /**
         * Paints nothing; only sets the default antialiasing hint when the
         * "ch.dunes.gui.antialiasing" system property is true.
         */
        public void paintBorder(Component c, Graphics graphics, int x, int y, int w, int h) {
            if (Boolean.getBoolean("ch.dunes.gui.antialiasing")) {
                ((Graphics2D) graphics).setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_DEFAULT);
            }
        }
    }

    public static class HeaderPanelUI extends BasicPanelUI {

        /**
         * Five colors paired with five limits, given as percentages of height (0, 2.89, 62.09,
         * 97.21, 100). gradientCenters has four entries, one for each band between neighbouring
         * limits; VCOGradient decides how they are used.
         */
        private Color[] gradientColors = new Color[] { VCOColors.LEFTAREABACKGROUND_SELECTED_COLOR1, VCOColors.LEFTAREABACKGROUND_SELECTED_COLOR2,
                VCOColors.LEFTAREABACKGROUND_SELECTED_COLOR3, VCOColors.LEFTAREABACKGROUND_SELECTED_COLOR4, VCOColors.LEFTAREABACKGROUND_SELECTED_COLOR5 };
        private double[] gradientLimits = new double[] { 0, (double) 289 / (double) 100, (double) 6209 / (double) 100, (double) 9721 / (double) 100, (double) 100 };
        private double[] gradientCenters = new double[] { (double) 50, (double) 7030 / (double) 100, (double) 6038 / (double) 100, (double) 50 };

        public void paint(Graphics g, JComponent c) {
            // VCOGradient returns the graphics object that is then used for the highlight, so the
            // highlight must be drawn on the returned g.
            g = VCOGradient.VerticalGradient((Graphics2D) g, c, gradientColors, gradientLimits, gradientCenters);
            ((Graphics2D) g).setPaint(new Color(255, 255, 255, 64));
            // Highlight corners, as fractions of the component size: A at the left edge, 8% down;
            // B at 40% of the width, same height as A; C at 70% of the width, 92% down; D at the
            // left edge, level with C. For a 200x50 header this gives A(0,4), B(80,4), C(140,46),
            // D(0,46).
            float ptAX = 0;
            float ptAY = (float) c.getHeight() * ((float) 8 / (float) 100);
            float ptBX = ptAX + (float)c.getWidth()/(float)100*(float)40;
            float ptBY = ptAY;
            float ptCX = ptAX + (float)c.getWidth()/(float)100*(float)70;
            float ptCY = (float)c.getHeight() * ((float)92/(float)100);
            float ptDX = ptAX;
            float ptDY = ptCY;
            // control point of the curved edge between B and C
            float ptBCX = ptBX+((ptCX-ptBX)*((float)20/(float)100));
            // In the 200x50 example the control point is (92, 29.2): 20% of the way across and 60%
            // of the way down from B toward C, which bows that edge.
            float ptBCY = ptBY+((ptCY-ptBY)*((float)60/(float)100));
            GeneralPath path = new GeneralPath(GeneralPath.WIND_EVEN_ODD);
            // AB, CD and DA each use an endpoint as their control point, so they are straight
            // lines; only BC curves. The four segments are appended with connect true into one
            // outline, which is filled in white at alpha 64 of 255.
            QuadCurve2D.Double AB = new QuadCurve2D.Double(ptAX, ptAY, ptAX, ptAY, ptBX, ptBY);
            QuadCurve2D.Double BC = new QuadCurve2D.Double(ptBX, ptBY, ptBCX, ptBCY, ptCX, ptCY);
            QuadCurve2D.Double CD = new QuadCurve2D.Double(ptCX, ptCY, ptCX, ptCY, ptDX, ptDY);
            QuadCurve2D.Double DA = new QuadCurve2D.Double(ptDX, ptDY, ptDX, ptDY, ptAX, ptAY);
            path.append(AB, true);
            path.append(BC, true);
            path.append(CD, true);
            path.append(DA, true);
            ((Graphics2D) g).fill(path);
        }
    }

}
