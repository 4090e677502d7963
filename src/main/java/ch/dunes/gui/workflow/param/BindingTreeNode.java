/*
 * A tree node for a binding element, which is also its user object and so supplies its label. The
 * node keeps the direction as INPUT (1) or OUTPUT (2), together with a workflow item.
 */
package ch.dunes.gui.workflow.param;

import ch.dunes.model.workflow.BindingElement;
import ch.dunes.model.workflow.WorkflowItem;

import javax.swing.tree.DefaultMutableTreeNode;

public class BindingTreeNode extends DefaultMutableTreeNode
{
    public static int INPUT = 1 ;
    public static int OUTPUT = 2 ;

    int type ;
    BindingElement bindingElement;
    WorkflowItem workflowItem;

    public BindingTreeNode(int type,BindingElement bindingElement,WorkflowItem workflowItem)
    {
        super(bindingElement);
        this.type = type ;
        this.bindingElement = bindingElement;
        this.workflowItem = workflowItem;
    }
}
