/*
 * Returns the workflow element icon, or an alternate built from it once at class load when the
 * workflow reports itself locked; the boolean argument plays no part.
 */
package ch.dunes.vso.state;

import ch.dunes.gui.UIUtils;
import ch.dunes.gui.graphics.VCOIcons;
import ch.dunes.model.workflow.Workflow;
import ch.dunes.vso.gui.ObfuscationHelper;

import javax.swing.Icon;

public class WorkflowStateHelper
{

    private static Icon workflowIcon = UIUtils.getIconImage(ScriptModuleStateHelper.class, VCOIcons.WORKFLOWS.ELEMENT);
    private static Icon obfuscatedWorkflowIcon = ObfuscationHelper.createObfuscatedIcon(workflowIcon);

    public static Icon getIcon(Workflow wf, boolean displayObfuscation)
    {
        Icon i = workflowIcon;
        if (wf.isLocked())
            i = obfuscatedWorkflowIcon;
        return i;
    }
}
