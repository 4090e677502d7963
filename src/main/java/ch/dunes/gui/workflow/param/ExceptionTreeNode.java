/*
 * A tree node whose user object, and so its label, is a workflow item; it also carries the export
 * name given at construction.
 */
package ch.dunes.gui.workflow.param;

import ch.dunes.model.workflow.WorkflowItem;

import javax.swing.tree.DefaultMutableTreeNode;

public class ExceptionTreeNode extends DefaultMutableTreeNode
{
    WorkflowItem workflowItem ;
    String exportName ;

    public ExceptionTreeNode(WorkflowItem workflowItem,String exportName)
    {
        super(workflowItem);
        this.workflowItem = workflowItem;
        this.exportName = exportName ;
    }
}
