/*
 * Chooses the icon for a web view. A view that reports itself locked gets a composite that draws
 * the web view icon with the running-state overlay near its bottom-right corner; any other view
 * gets the plain web view icon. Both are built once at class initialization, and the boolean
 * argument does not affect the choice.
 */
package ch.dunes.vso.state;

import ch.dunes.gui.UIUtils;
import ch.dunes.gui.graphics.VCOIcons;
import ch.dunes.model.webview.WebView;

import java.awt.Component;
import java.awt.Graphics;

import javax.swing.Icon;

public class WebViewStateHelper
{
    private static Icon webViewIcon = UIUtils.getIconImage(ScriptModuleStateHelper.class, VCOIcons.WEBVIEWS.WEBVIEW);
    private static Icon obfuscatedWebViewIconIcon = new WebViewCompositeIcon(UIUtils.getIconImage(PolicyStateHelper.class, VCOIcons.STATES.RUNNING));

    public static Icon getIcon(WebView wv, boolean displayObfuscation)
    {
        Icon i = webViewIcon;
        if (wv.isLocked())
            i = obfuscatedWebViewIconIcon;
        return i;
    }

    public static class WebViewCompositeIcon implements Icon
    {

        Icon baseIcon;
        Icon otherIcon;

        public WebViewCompositeIcon(Icon plus)
        {
            // Each composite asks UIUtils for the web view icon itself rather than reusing the
            // static webViewIcon field.
            baseIcon = UIUtils.getIconImage(this, VCOIcons.WEBVIEWS.WEBVIEW);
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
                // With a 16x16 base and an 8x8 overlay at x=0, nx is 0+16-8+2 = 10, so the overlay
                // reaches 2 pixels past the right edge.
                int nx = x + getIconWidth() - otherIcon.getIconWidth() + 2;
                int ny = y + getIconHeight() - otherIcon.getIconHeight() + 2;
                otherIcon.paintIcon(c, gr, nx, ny);
            }
        }
    }
}
