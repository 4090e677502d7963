/*
 * A tree node for a workflow parameter or attribute, which is also its user object. The node keeps
 * the direction as INPUT (1) or OUTPUT (2), the same values as BindingTreeNode, or NEUTRAL (0) for
 * an attribute.
 */
package ch.dunes.gui.workflow.param;

import ch.dunes.model.IParameter;

import javax.swing.tree.DefaultMutableTreeNode;

public class ParameterTreeNode extends DefaultMutableTreeNode
{
    public static int NEUTRAL = 0 ;
    public static int INPUT = 1 ;
    public static int OUTPUT = 2 ;

    int type ;
    IParameter parameter;

    public ParameterTreeNode(int type,IParameter parameter)
    {
        super(parameter);
        this.type = type ;
        this.parameter = parameter;
    }

    public IParameter getParameter()
    {
        return parameter;
    }
}
