/*
 * Returns the action icon for a script module, or an alternate built from it once at class load
 * when the module reports itself locked. The boolean argument does not affect the choice.
 */
package ch.dunes.vso.state;

import ch.dunes.gui.UIUtils;
import ch.dunes.gui.graphics.VCOIcons;
import ch.dunes.model.dunes.ScriptModule;
import ch.dunes.vso.gui.ObfuscationHelper;

import javax.swing.Icon;

public class ScriptModuleStateHelper
{
    private static Icon scriptModuleIcon = UIUtils.getIconImage(ScriptModuleStateHelper.class,
                                                                VCOIcons.ACTIONS.ACTION);
    private static Icon obfuscatedScriptModuleIcon = ObfuscationHelper.createObfuscatedIcon(scriptModuleIcon);

    public static Icon getIcon(ScriptModule module, boolean displayObfuscation)
    {
        Icon i = scriptModuleIcon;
        if (module.isLocked())
            i = obfuscatedScriptModuleIcon;
        return i;
    }
}
