/*
 * Turns image bytes stored in a ModuleInfo into Swing icons and caches them back on the same
 * ModuleInfo. Keys are built as "icon:" plus a name, and type icons add a further "type:" prefix,
 * so a type lookup scans every module from the client for a matching data entry. Decoded images
 * are wrapped in LocalIcon, which always reports 16x16 and scales taller images down while
 * painting.
 */
package ch.dunes.vso.app.sdk;

import ch.dunes.model.client.IVSOFactoryClient;
import ch.dunes.model.sdk.ModuleInfo;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.io.ByteArrayInputStream;

import javax.imageio.ImageIO;
import javax.swing.Icon;
import javax.swing.ImageIcon;

public class ModuleInfoHelper
{
    private static final int ICON_SIZE = 16;

    /**
     * Returns the cached value under the key when one is present; otherwise it decodes the stored
     * bytes, and on missing or unreadable data it caches an empty LocalIcon in place of a decoded
     * one.
     */
    public static Icon getModulIconForName(ModuleInfo mi, String key)
    {
        String iconKey = "icon" + ":" + key;
        Object icon = mi.getCache(iconKey);
        if (icon == null) {
            icon = null;
            byte[] data = mi.getData(iconKey);
            if (data != null) {
                try {
                    Image image = ImageIO.read(new ByteArrayInputStream(data));
                    if (image != null) {
                        try {
                            // getHeight returns -1 while the size is not yet known, so this waits
                            // in 100 ms steps; if interrupted it prints the stack trace and wraps
                            // the image anyway.
                            while (image.getHeight(null) == -1)
                                Thread.sleep(100l);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        icon = new LocalIcon(image);
                    }
                } catch (Exception e) {
                    // ignore problems as it is not critical
                }
            }
            if (icon == null)
                icon = new LocalIcon();
            mi.setCache(iconKey, icon);
        }
        // A cached value of another type under the same key yields null rather than a cast
        // failure.
        return icon instanceof Icon ? (Icon) icon : null;
    }

    public static Icon getModuleIcon(ModuleInfo mi)
    {
        return getModulIconForName(mi, "moduleImage");
    }

    public static Icon getIconForType(IVSOFactoryClient client, String type)
    {
        String iconKey = "type" + ":" + type;
        if (client != null) {
            try {
                ModuleInfo[] mis = client.getAllModuleInfo();
                if (mis != null) {
                    for (int i = 0; i < mis.length; i++) {
                        ModuleInfo mi = mis[i];
                        // Example: type "vm" builds "type:vm", and each module is probed for data
                        // under "icon:type:vm"; the first module with such data whose icon
                        // resolves wins, and any exception from the client ends the search with
                        // null.
                        if (mi.getData("icon" + ":" + iconKey) != null) {
                            Icon icon = getModulIconForName(mi, iconKey);
                            if (icon != null)
                                return icon;
                        }
                    }
                }
            } catch (Exception e) {
                // ignore problems as it is not critical
            }
        }
        return null;
    }

    /**
     * Reports a fixed 16x16 size; with no image (the no-argument constructor, or a non-ImageIcon
     * passed in) it paints nothing.
     */
    private static class LocalIcon implements Icon
    {
        private Image _img;

        public LocalIcon(Icon icon)
        {
            if (icon instanceof ImageIcon)
                _img = ((ImageIcon) icon).getImage();
        }

        public LocalIcon(Image image)
        {
            _img = image;
        }

        public LocalIcon()
        {
        }

        @Override
        public int getIconHeight()
        {
            return ICON_SIZE;
        }

        @Override
        public int getIconWidth()
        {
            return ICON_SIZE;
        }

        @Override
        public void paintIcon(Component c, Graphics g, int x, int y)
        {
            if (_img != null) {
                int h = _img.getHeight(c);
                // Polls until the height is known; an interrupt stops the wait, and a still
                // negative height then leaves the factor at 1.
                while (h < 0) {
                    try {
                        Thread.sleep(100l);
                        h = _img.getHeight(c);
                    } catch (InterruptedException e) {
                        break;
                    }
                }
                // Only images taller than 16 are scaled, by height; e.g. 32x48 gives factor 16/48
                // and is drawn 11x16, shifted right by round(2.5) = 3 to center it. Wider images
                // are not narrowed, and smaller ones keep their size and are centered.
                double factor = 1;
                if (h > ICON_SIZE)
                    factor = ICON_SIZE / (double) h;
                int width = (int) Math.round(factor * _img.getWidth(c));
                int height = (int) Math.round(factor * _img.getHeight(c));
                x = width < ICON_SIZE ? Math.round(x + (ICON_SIZE - width) / 2f) : x;
                y = height < ICON_SIZE ? Math.round(y + (ICON_SIZE - height) / 2f) : y;
                ((Graphics2D) g).setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
                g.drawImage(_img, x, y, width, height, c);
            }
        }
    }
}
