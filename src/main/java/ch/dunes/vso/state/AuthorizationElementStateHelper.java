/*
 * Supplies the one icon shown for authorization elements, loaded at class initialization, and a
 * composite icon type that draws that icon with an optional overlay near its bottom-right corner.
 * getIcon returns the same shared instance whatever element or flag it is given.
 */
package ch.dunes.vso.state;

import ch.dunes.gui.UIUtils;
import ch.dunes.gui.graphics.VCOIcons;
import ch.dunes.model.authorization.AuthorizationElement;

import java.awt.Component;
import java.awt.Graphics;

import javax.swing.Icon;

public class AuthorizationElementStateHelper
{
    private static Icon authorizytionElementIcon = UIUtils.getIconImage(ConfigurationElementStateHelper.class, VCOIcons.AUTHORIZATIONS.AUTHORIZATION);
    static
    {
        UIUtils.getIconImage(ConfigurationElementStateHelper.class, VCOIcons.STATES.ERROR);
    }

    public static Icon getIcon(AuthorizationElement elm, boolean displayObfuscation)
    {
        return authorizytionElementIcon;
    }

    public static class ConfigurationElementCompositeIcon implements Icon {

        Icon baseIcon;
        Icon otherIcon;

        public ConfigurationElementCompositeIcon(Icon plus) {
            // The base is read from the static field when the composite is built; that field is
            // set by the first static initializer, so composites built later share it.
            baseIcon = authorizytionElementIcon;
            otherIcon = plus;
        }

        public int getIconHeight() {
            return baseIcon.getIconHeight();
        }

        public int getIconWidth() {
            return baseIcon.getIconWidth();
        }

        public void paintIcon(Component c, Graphics gr, int x, int y) {
            baseIcon.paintIcon(c,gr,x,y);
            if (otherIcon != null) {
                // The overlay ends 2 pixels past the base's corner: with a 16x16 base and an 8x8
                // overlay at x=0, nx is 0+16-8+2 = 10, so it spans 10 to 17.
                int nx = x + getIconWidth() - otherIcon.getIconWidth()+2;
                int ny = y + getIconHeight() - otherIcon.getIconHeight()+2;
                otherIcon.paintIcon(c, gr, nx, ny);
            }
        }
    }
}
