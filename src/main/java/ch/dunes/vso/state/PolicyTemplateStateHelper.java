/*
 * Chooses the icon for a policy template: either the plain template icon, or an alternate built
 * from it once at class initialization. The alternate is used when the boolean argument is true
 * and the OperationsUtilities check on the template returns true.
 */
package ch.dunes.vso.state;

import ch.dunes.gui.UIUtils;
import ch.dunes.gui.graphics.VCOIcons;
import ch.dunes.model.OperationsUtilities;
import ch.dunes.model.dunes.PolicyTemplate;
import ch.dunes.vso.gui.ObfuscationHelper;

import javax.swing.Icon;

public class PolicyTemplateStateHelper
{
    private static Icon policyTemplateIcon = UIUtils.getIconImage(ScriptModuleStateHelper.class, VCOIcons.POLICYTEMPLATES.POLICYTEMPLATE);
    private static Icon obfuscatedPolicyTemplateIcon = ObfuscationHelper.createObfuscatedIcon(policyTemplateIcon);

    public static Icon getIcon(PolicyTemplate module, boolean displayObfuscation)
    {
        Icon i = policyTemplateIcon;
        // When the flag is false the short-circuit skips the check, so the template is not
        // examined at all.
        if (displayObfuscation && OperationsUtilities.isObfuscated(module))
            i = obfuscatedPolicyTemplateIcon;
        return i;
    }

}
