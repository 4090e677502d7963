/*
 * Picks a file-type icon for a resource element by matching prefixes of its MIME type, and falls
 * back to a generic resource icon. All icons are loaded once at class initialization and shared;
 * the boolean argument plays no part.
 */
package ch.dunes.vso.state;

import ch.dunes.gui.UIUtils;
import ch.dunes.gui.graphics.VCOIcons;
import ch.dunes.model.resource.ResourceElement;

import javax.swing.Icon;

public class ResourceElementStateHelper
{

    private static Icon resourceElementIcon;
    private static Icon icon_text = UIUtils.getIconImage(ResourceElementStateHelper.class, VCOIcons.FILETYPE.TEXT);
    private static Icon icon_css = UIUtils.getIconImage(ResourceElementStateHelper.class, VCOIcons.FILETYPE.CSS);
    private static Icon icon_image = UIUtils.getIconImage(ResourceElementStateHelper.class, VCOIcons.FILETYPE.IMAGE);
    private static Icon icon_xml = UIUtils.getIconImage(ResourceElementStateHelper.class, VCOIcons.FILETYPE.XML);
    private static Icon icon_html = UIUtils.getIconImage(ResourceElementStateHelper.class, VCOIcons.FILETYPE.HTML);
    private static Icon icon_binary = UIUtils.getIconImage(ResourceElementStateHelper.class, VCOIcons.FILETYPE.BINARY);
    static
    {
        // Assigned in the static block, which runs after the field initializers above because they
        // come before it in the text.
        resourceElementIcon = UIUtils.getIconImage(ScriptModuleStateHelper.class, VCOIcons.RESOURCES.RESOURCE);
    }

    public static Icon getIcon(ResourceElement elm, boolean displayObfuscation)
    {
        // The MIME type must be non-null, since startsWith is called on it. Major types are tested
        // in the order image, application, text, so "application/xml" yields the binary icon, not
        // the XML one.
        if (elm.getMimeType().startsWith("image/"))
            return icon_image;
        else if (elm.getMimeType().startsWith("application/"))
            return icon_binary;
        else if (elm.getMimeType().startsWith("text/"))
        {
            // Prefix tests also match types with parameters, so "text/css; charset=UTF-8" gets the
            // CSS icon. Any other text subtype, such as "text/plain", gets the plain text icon.
            if (elm.getMimeType().startsWith("text/css"))
           {
               return icon_css;
           }
           else if (elm.getMimeType().startsWith("text/xml"))
           {
               return icon_xml;
           }
           else if (elm.getMimeType().startsWith("text/html"))
           {
               return icon_html;
           }
           else
           return icon_text;
        }
        else
        {
            // Any other major type, for example "audio/mpeg", lands here.
            return resourceElementIcon;
        }
    }
}
