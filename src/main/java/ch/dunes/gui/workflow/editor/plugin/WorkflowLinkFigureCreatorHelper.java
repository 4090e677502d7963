/*
 * Builds a link figure that calls a linked workflow from a host workflow. For each in and out
 * parameter of the linked workflow it creates a binding element, and it pre-fills the export name
 * with the best match found by NameMatcherHelper in the host workflow. The resulting
 * WorkflowItemLink also carries the linked workflow itself, its name and description, and the host
 * workflow.
 */
package ch.dunes.gui.workflow.editor.plugin;

import ch.dunes.gui.workflow.WorkflowLinkFigure;
import ch.dunes.model.dunes.ScriptModuleParameter;
import ch.dunes.model.workflow.BindingElement;
import ch.dunes.model.workflow.Workflow;
import ch.dunes.model.workflow.WorkflowItemLink;

import java.util.Collection;
import java.util.Iterator;
import java.util.Vector;

public class WorkflowLinkFigureCreatorHelper
{

    public static final String DnDWorkflowId = "DnD_Workflow_ID"; // NOI18N

    public WorkflowLinkFigureCreatorHelper()
    {}

    /**
     * Returns null when linked is null. Otherwise the figure's bindings follow the order of the
     * linked workflow's in and out parameter collections.
     */
    public static WorkflowLinkFigure createFigureFromWorkflow(Workflow workflow, Workflow linked)
    {

        WorkflowLinkFigure figure = null;

        if (linked != null)
        {
            linked.getWorkflowContent();

            WorkflowItemLink itemLink = new WorkflowItemLink();
            itemLink.setLinkedWorkflow(linked);

            Vector inBinding = new Vector();
            Collection linkedInParameters = linked.getParameters();
            if (linkedInParameters != null)
            {
                Iterator iter = linkedInParameters.iterator();
                while (iter.hasNext())
                {
                    ScriptModuleParameter param = (ScriptModuleParameter) iter.next();
                    String exportName = null;
                    // Without a host workflow the export name stays null and the binding is left
                    // unbound.
                    if (workflow != null)
                    {
                        // Inputs are matched against host attributes and host input parameters
                        // (checkOutput false). For example, linked input "vmName" of the same type
                        // binds to a host attribute "vm".
                        exportName = NameMatcherHelper.findBestMatchingParameter(workflow, param.getName(), param
                                .getType(), false);
                    }
                    BindingElement be = new BindingElement(param.getName(), exportName, param.getType());
                    be.setDescription(param.getDescription());
                    inBinding.add(be);
                }
            }
            itemLink.setInBinding(inBinding);

            Vector outBinding = new Vector();
            Collection linkedOutParameters = linked.getOutParameters();
            if (linkedOutParameters != null)
            {
                Iterator iter = linkedOutParameters.iterator();
                while (iter.hasNext())
                {
                    ScriptModuleParameter param = (ScriptModuleParameter) iter.next();
                    String exportName = null;
                    if (workflow != null)
                    {
                        // Outputs are matched against host attributes and host out parameters
                        // instead (checkOutput true).
                        exportName = NameMatcherHelper.findBestMatchingParameter(workflow, param.getName(), param
                                .getType(), true);
                    }
                    BindingElement be = new BindingElement(param.getName(), exportName, param.getType());
                    be.setDescription(param.getDescription());
                    outBinding.add(be);
                }
            }
            itemLink.setOutBinding(outBinding);
            itemLink.setDisplayName(linked.getName());
            itemLink.setDescription(linked.getDescription());
            itemLink.setWorkflow(workflow);

            // The item link is fully filled in before the figure wraps it.
            figure = new WorkflowLinkFigure(itemLink);
        }
        return figure;
    }
}
