/*
 * Draws the operations allowed on an element as a row of up to three small icons, for view, edit
 * and forward, built from a letter string returned by the verifier. The images are loaded once for
 * all instances. Each slot keeps a fixed position, so rows stay aligned when some icons are
 * missing.
 */
package ch.dunes.vso.app.util;

import ch.dunes.gui.UIUtils;
import ch.dunes.model.IOperationsVerifier;
import ch.dunes.util.Localizator;
import ch.dunes.vso.app.views.PackageViewerView;

import java.awt.Component;
import java.awt.Graphics;

import javax.swing.Icon;
import javax.swing.ImageIcon;

public class OperationsDisplayHelper
{
    private static Localizator _localizator = new Localizator(PackageViewerView.class.getClassLoader(),
                                                                    "ch/dunes/vso/app/resources/VSO");

    /**
     * A null verifier yields no icon at all rather than an empty one.
     */
    public static Icon getDisplayableIcon(IOperationsVerifier op)
    {
        if (op != null)
        {
            return (new OperationsIcon(op.getAllowedOperations()));
        }
        return (null);
    }

    public static class OperationsIcon
        implements Icon
    {
        private static Icon viewIcon, editIcon, forwardIcon;
        private String allowed;
        private int width = 0;
        private int height = 0;

        static
        {
            ImageIcon i = UIUtils.getIconImage(OperationsDisplayHelper.class, "/ch/dunes/gui/graphics/buttons/show_16x16.png");
            viewIcon = new ImageIcon(UIUtils.getImageFittingSize(i.getImage(), 12));
            i = UIUtils.getIconImage(OperationsDisplayHelper.class, "/ch/dunes/gui/graphics/buttons/edit_16x16.png");
            editIcon = new ImageIcon(UIUtils.getImageFittingSize(i.getImage(), 12));
            i = UIUtils.getIconImage(OperationsDisplayHelper.class, "/ch/dunes/gui/graphics/buttons/export_16x16.png");
            forwardIcon = new ImageIcon(UIUtils.getImageFittingSize(i.getImage(), 12));
        }

        OperationsIcon(String s)
        {
            allowed = s;
            // The width counts all three slots and both 4-pixel gaps, whichever operations are
            // allowed; if the fitted icons are 12 pixels wide, that is 12+4+12+4+12 = 44.
            width = viewIcon.getIconWidth() + 4 + editIcon.getIconWidth() + 4 + forwardIcon.getIconWidth();
            height = 16;
        }

        public void paintIcon(Component c, Graphics g, int x, int y)
        {
            boolean all = false;
            // null means every operation is allowed, so all icons are displayed
            if (allowed == null)
                all = true;

            int pos = 0;

            // Letters are matched case-insensitively anywhere in the string: "VE" shows view and
            // edit and leaves the forward slot blank.
            if (all || allowed.toLowerCase().indexOf('v') != -1)
            {
                viewIcon.paintIcon(c, g, x + pos, y + 1);
            }

            // The position advances even when an icon is skipped, which keeps the slots in place.
            pos += viewIcon.getIconWidth() + 4;

            if (all || allowed.toLowerCase().indexOf('e') != -1)
            {
                editIcon.paintIcon(c, g, x + pos, y + 2);
            }

            pos += editIcon.getIconWidth() + 4;

            if (all || allowed.toLowerCase().indexOf('f') != -1)
            {
                forwardIcon.paintIcon(c, g, x + pos, y + 2);
            }
        }

        public int getIconWidth()
        {
            return (width);
        }

        public int getIconHeight()
        {
            return (height);
        }
    }
}
