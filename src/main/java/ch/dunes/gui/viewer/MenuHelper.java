/*
 * Turns a mixed list of actions, ready-made menu items and other objects into an array of menu
 * components, keeping the given order.
 */
package ch.dunes.gui.viewer;

import ch.dunes.gui.UIUtils;

import java.util.Vector;

import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JMenuItem;

public class MenuHelper {

    public static JComponent[] createMenuItems(Object... objArray) {
        Vector actions = new Vector();
        for (Object object : objArray) {
            if (object instanceof Action) {
                actions.add(UIUtils.getMenuItem((Action) object, null));
            }
            else if (object instanceof JMenuItem) {
                actions.add((JMenuItem) object);
            }
            else {
                // Any other object, null included, becomes a separator, so null entries can serve
                // as dividers.
                actions.add(UIUtils.getMenuSeparator());
            }
        }
        JComponent[] ret = new JComponent[actions.size()];
        actions.copyInto(ret);
        return (ret);
    }
}
