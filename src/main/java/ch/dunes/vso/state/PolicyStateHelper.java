/*
 * Maps a policy's state string to a localized label with a small cell icon, and to a status icon
 * that is the policy icon with a state overlay. getPolicyCellState returns an icon and text pair.
 * getPolicyIcon picks among composite icons built at class initialization, and it looks at the
 * policy's items only when error reporting is requested. The label comes from the shared "State"
 * resource bundle, with the raw state string used as the key.
 */
package ch.dunes.vso.state;

import ch.dunes.gui.UIUtils;
import ch.dunes.gui.graphics.VCOIcons;
import ch.dunes.model.dunes.Policy;
import ch.dunes.model.dunes.PolicyItem;
import ch.dunes.model.dunes.PolicyItemObject;
import ch.dunes.util.Localizator;

import java.awt.Component;
import java.awt.Graphics;
import java.util.Collection;
import java.util.Iterator;

import javax.swing.Icon;

public class PolicyStateHelper
{
    /**
     * Loaded through this class's class loader; state values such as "started" or "unknown" are
     * used directly as resource keys.
     */
    private static Localizator _stateLocalizator = new Localizator(PolicyStateHelper.class.getClassLoader(),
                                                                   "ch/dunes/vso/resources/State");
    private static Icon emptyIcon = UIUtils.getIconImage(PolicyStateHelper.class, VCOIcons.EMPTY);

    private static Icon startedIcon = UIUtils.getIconImage(PolicyStateHelper.class,
                                                           "/ch/dunes/vso/app/resources/images/State-started-16x16.png");
    private static Icon suspendedIcon = UIUtils.getIconImage(PolicyStateHelper.class,
                                                             "/ch/dunes/vso/app/resources/images/State-suspended-16x16.png");
    /**
     * Each composite asks UIUtils for the policy base icon in its constructor; a null overlay
     * draws the base alone.
     */
    static Icon neutralIcon = new PolicyCompositeIcon(null);
    static Icon runningIcon = new PolicyCompositeIcon(UIUtils.getIconImage(PolicyStateHelper.class, VCOIcons.STATES.RUNNING));
    static Icon warningIcon = new PolicyCompositeIcon(UIUtils.getIconImage(PolicyStateHelper.class, VCOIcons.STATES.WARNING));
    static Icon errorIcon = new PolicyCompositeIcon(UIUtils.getIconImage(PolicyStateHelper.class, VCOIcons.STATES.ERROR));

    public static Object[] getPolicyCellState(Policy pol)
    {
        String state = pol.getState();
        // A missing state is looked up under the key "unknown" rather than passed on as null.
        if (state == null)
            state = "unknown";
        // Only "started" gets a visible icon; every other state, including "unknown", keeps the
        // empty placeholder.
        Icon i = emptyIcon;
        if (state.equals("started"))
            i = startedIcon;
        String text = _stateLocalizator.getResourceString(state);
        return new Object[] { i, text };
    }

    /**
     * A null state counts as not "started". "started" takes priority over error reporting.
     * Otherwise, when reportErrors is true, the first object item with a null getObject() yields
     * the warning icon. No items, or reportErrors false, gives the neutral icon.
     */
    public static Icon getPolicyIcon(Policy pol, boolean reportErrors)
    {
        if ("started".equals(pol.getState()))
            return runningIcon;
        else if (reportErrors)
        {
            // getPolicyItems must return a non-null collection here. The raw iterator yields
            // Objects that are cast to PolicyItem, so any other element type throws
            // ClassCastException.
            Collection items = pol.getPolicyItems();
            Iterator iter = items.iterator();
            while (iter.hasNext())
            {
                PolicyItem pi = (PolicyItem)iter.next();
                // Items that are not object items are passed over and never change the result.
                if (pi instanceof PolicyItemObject)
                {
                    PolicyItemObject pio = (PolicyItemObject)pi;
                    if (pio.getObject() == null)
                    {
                        return warningIcon;
                    }
                }
            }
        }
        return neutralIcon;
    }

    public static class PolicyCompositeIcon implements Icon
    {

        Icon baseIcon;
        Icon otherIcon;

        public PolicyCompositeIcon(Icon plus)
        {
            baseIcon = UIUtils.getIconImage(this, VCOIcons.POLICIES.POLICY);
            otherIcon = plus;
        }

        public int getIconHeight()
        {
            return baseIcon.getIconHeight();
        }

        public int getIconWidth()
        {
            return baseIcon.getIconWidth();
        }

        public void paintIcon(Component c, Graphics gr, int x, int y)
        {
            baseIcon.paintIcon(c, gr, x, y);
            if (otherIcon != null)
            {
                // With a 16x16 base and an 8x8 overlay at x=0, nx is 0+16-8+2 = 10, placing the
                // overlay at the bottom-right corner with 2 pixels past the edge.
                int nx = x + getIconWidth() - otherIcon.getIconWidth() + 2;
                int ny = y + getIconHeight() - otherIcon.getIconHeight() + 2;
                otherIcon.paintIcon(c, gr, nx, ny);
            }
        }
    }
}
