/*
 * Builds a per-plugin DOM id for an inventory detail area. It reads the page attribute named by
 * the pluginName parameter and appends a fixed suffix.
 */
package ch.dunes.web.webview.components;

import org.jboss.logging.Logger;

/**
 * Supports the inventory with a node id automatically derived from the plugin
 * parameter.
 */
public abstract class Inventory extends WidgetComponent
{
    private static final Logger log = Logger.getLogger(Inventory.class);

    ////////////////////////////////////////////////////////////////////////////
    // Abstract methods
    ////////////////////////////////////////////////////////////////////////////

    public abstract String getPluginName();

    ////////////////////////////////////////////////////////////////////////////
    // Methods
    ////////////////////////////////////////////////////////////////////////////

    public String getInventoryDetailId()
    {
        String pluginName = (String)getWebviewPage().getAttribute(
                getPluginName());
        // For an attribute value abc this gives abc_treeDetail. A null attribute value gives
        // null_treeDetail through string concatenation.
        return pluginName + "_treeDetail";
    }
}
