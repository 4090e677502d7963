/*
 * Supplies the icon shown for configuration elements and builds a second, composite icon that
 * draws a state overlay on it near the bottom-right corner. getIcon returns the plain shared icon
 * for every element and flag value, and the composite is kept in a static field.
 */
package ch.dunes.vso.state;

import ch.dunes.gui.UIUtils;
import ch.dunes.gui.graphics.VCOIcons;
import ch.dunes.model.configuration.ConfigurationElement;

import java.awt.Component;
import java.awt.Graphics;

import javax.swing.Icon;

public class ConfigurationElementStateHelper
{
    private static Icon configurationElementIcon = UIUtils.getIconImage(ConfigurationElementStateHelper.class, VCOIcons.CONFIGURATION.ELEMENT);
    private static Icon warningConfigurationElementIconIcon;
    /**
     * This block must stay after the configurationElementIcon initializer. Static initializers run
     * in text order and the composite constructor copies that field, so moving the block up would
     * leave the composite's base null.
     */
    static
    {
        Icon warningIcon = UIUtils.getIconImage(ConfigurationElementStateHelper.class, VCOIcons.STATES.ERROR);
        warningConfigurationElementIconIcon = new ConfigurationElementCompositeIcon(warningIcon);
    }

    public static Icon getIcon(ConfigurationElement elm, boolean displayObfuscation)
    {
        return configurationElementIcon;
    }

    public static class ConfigurationElementCompositeIcon implements Icon {

        Icon baseIcon;
        Icon otherIcon;

        public ConfigurationElementCompositeIcon(Icon plus) {
            baseIcon = configurationElementIcon;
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
                // With a 16x16 base and an 8x8 overlay at x=0, nx is 0+16-8+2 = 10, so the overlay
                // reaches 2 pixels past the base's right edge.
                int nx = x + getIconWidth() - otherIcon.getIconWidth()+2;
                int ny = y + getIconHeight() - otherIcon.getIconHeight()+2;
                otherIcon.paintIcon(c, gr, nx, ny);
            }
        }
    }
}
