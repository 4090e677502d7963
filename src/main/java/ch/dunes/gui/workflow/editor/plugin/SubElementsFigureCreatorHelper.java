/*
 * Builds a sub-elements figure that embeds one linked workflow inside a host workflow. The linked
 * workflow can come as a full Workflow model or as a WorkflowData summary. Both overloads wrap a
 * single WorkflowItemSubElement in a WorkflowItemSubElements container. They copy the linked
 * workflow's id, name and description onto it and turn each of its in and out parameters into a
 * binding element. The container is tied to the host workflow before the figure is made. A private
 * name matcher looks up a host attribute or input parameter by name and type.
 */
package ch.dunes.gui.workflow.editor.plugin;

import ch.dunes.gui.workflow.WorkflowItemSubElementsFigure;
import ch.dunes.model.Attribute;
import ch.dunes.model.dunes.ScriptModuleParameter;
import ch.dunes.model.webcontrol.WorkflowData;
import ch.dunes.model.webcontrol.WorkflowParameterData;
import ch.dunes.model.workflow.BindingElement;
import ch.dunes.model.workflow.Workflow;
import ch.dunes.model.workflow.WorkflowItemSubElement;
import ch.dunes.model.workflow.WorkflowItemSubElements;

import java.util.Collection;
import java.util.Iterator;
import java.util.Vector;

public class SubElementsFigureCreatorHelper
{

    public static final String DnDWorkflowId = "DnD_Workflow_ID"; // NOI18N

    /**
     * Equal names or a suffix either way match, ignoring case, but a prefix alone does not. For
     * example "sourceVm" against "vm" is true, while "vmSource" against "vm" is false.
     */
    private static boolean isMatchingName(String param, String workflowParam)
    {
        if (param.equalsIgnoreCase(workflowParam)) { return true; }
        if (param.toLowerCase().endsWith(workflowParam.toLowerCase()))
        {
            return true;
        }
        if (workflowParam.toLowerCase().endsWith(param.toLowerCase()))
        {
            return true;
        }
        return false;
    }

    /**
     * Returns the first attribute, then the first input parameter, whose name matches and whose
     * type string equals the given type. A null name matches nothing; type must not be null.
     */
    private static String findBestMatchingParameter(Workflow wf, String name, String type)
    {
        Collection col = wf.getAttributes();
        Iterator iter = col.iterator();
        while (iter.hasNext())
        {
            Attribute att = (Attribute) iter.next();
            boolean nameok = false;
            if (name != null && isMatchingName(name, att.getName()))
            {
                nameok = true;
            }
            else
            {
                nameok = false;
            }
            if (nameok && type.equals(att.getTypeAsString()))
            {
                return att.getName();
            }
        }
        col = wf.getParameters();
        iter = col.iterator();
        while (iter.hasNext())
        {
            ScriptModuleParameter att = (ScriptModuleParameter) iter.next();
            boolean nameok = false;
            if (name != null && isMatchingName(name, att.getName()))
            {
                nameok = true;
            }
            else
            {
                nameok = false;
            }
            if (nameok && type.equals(att.getType()))
            {
                return att.getName();
            }
        }
        return null;
    }

    /**
     * Returns null when linked is null. Otherwise the figure holds exactly one sub-element
     * pointing at linked by id.
     */
    public static WorkflowItemSubElementsFigure createFigureFromWorkflow(Workflow workflow, Workflow linked)
    {

        WorkflowItemSubElementsFigure figure = null;

        if (linked != null)
        {
            linked.getWorkflowContent();

            // add to a new SubElement
            WorkflowItemSubElements wises = new WorkflowItemSubElements();
            WorkflowItemSubElement element = new WorkflowItemSubElement();
            element.setLinkedWorkflowId(linked.getId());
            element.setDisplayName(linked.getName());
            element.setDescription(linked.getDescription());

            wises.addWfItemSubElement(element);

            // Each binding keeps the linked parameter's name, type and description. Its export
            // name stays null, so no host attribute is bound yet.
            Vector inBinding = new Vector();
            Collection linkedInParameters = linked.getParameters();
            if (linkedInParameters != null)
            {
                Iterator iter = linkedInParameters.iterator();
                while (iter.hasNext())
                {
                    ScriptModuleParameter param = (ScriptModuleParameter) iter.next();
                    String exportName = null;
                    BindingElement be = new BindingElement(param.getName(), exportName, param.getType());
                    be.setDescription(param.getDescription());
                    inBinding.add(be);
                }
            }
            // The bindings are always set, even when empty, so a linked workflow without
            // parameters still gets non-null binding vectors.
            element.setInBinding(inBinding);

            Vector outBinding = new Vector();
            Collection linkedOutParameters = linked.getOutParameters();
            if (linkedOutParameters != null)
            {
                Iterator iter = linkedOutParameters.iterator();
                while (iter.hasNext())
                {
                    ScriptModuleParameter param = (ScriptModuleParameter) iter.next();
                    String exportName = null;
                    BindingElement be = new BindingElement(param.getName(), exportName, param.getType());
                    be.setDescription(param.getDescription());
                    outBinding.add(be);
                }
            }
            element.setOutBinding(outBinding);

            wises.setDisplayName(linked.getName());
            // The container, not the sub-element, holds the host workflow; its display name
            // repeats the linked workflow's name.
            wises.setWorkflow(workflow);

            figure = new WorkflowItemSubElementsFigure(wises);
        }
        return figure;
    }

    /**
     * Same shape as the Workflow overload, but it works from a WorkflowData summary and stores the
     * server location and run credentials on the sub-element.
     */
    public static WorkflowItemSubElementsFigure createFigureFromWorkflow(Workflow workflow, WorkflowData linked,
            String serverUri, String runningUserName, String runningPassword)
    {

        WorkflowItemSubElementsFigure figure = null;

        if (linked != null)
        {
            // add to a new SubElement
            WorkflowItemSubElements wises = new WorkflowItemSubElements();
            WorkflowItemSubElement element = new WorkflowItemSubElement();
            element.setLinkedWorkflowId(linked.getId());
            element.setDisplayName(linked.getName());
            element.setDescription(linked.getDescription());
            // These three values are copied onto the element unchanged, one per call.
            element.setServerUri(serverUri);
            element.setRunningUserName(runningUserName);
            element.setRunningPassword(runningPassword);

            wises.addWfItemSubElement(element);

            Vector inBinding = new Vector();
            WorkflowParameterData[] linkedInParameters = linked.getInParameters();
            if (linkedInParameters != null)
            {
                for (int i = 0; i < linkedInParameters.length; i++)
                {
                    WorkflowParameterData param = linkedInParameters[i];
                    String exportName = null;
                    // WorkflowParameterData bindings get no description, unlike those built from
                    // ScriptModuleParameter.
                    BindingElement be = new BindingElement(param.getName(), exportName, param.getType());
                    inBinding.add(be);
                }
            }
            element.setInBinding(inBinding);

            Vector outBinding = new Vector();
            WorkflowParameterData[] linkedOutParameters = linked.getOutParameters();
            if (linkedOutParameters != null)
            {
                for (int i = 0; i < linkedOutParameters.length; i++)
                {
                    WorkflowParameterData param = linkedOutParameters[i];
                    String exportName = null;
                    BindingElement be = new BindingElement(param.getName(), exportName, param.getType());
                    outBinding.add(be);
                }
            }
            // A null parameter array gives an empty binding vector, the same as in the other
            // overload.
            element.setOutBinding(outBinding);

            wises.setDisplayName(linked.getName());
            wises.setWorkflow(workflow);

            figure = new WorkflowItemSubElementsFigure(wises);
        }
        return figure;
    }
}
