/*
 * A tree node that wraps a type qualifier value as its user object and hands it back, typed,
 * through getTypeQualifierValue.
 */
package ch.dunes.gui.workflow.param;

import ch.dunes.model.type.TypeQualifierValue;

import javax.swing.tree.DefaultMutableTreeNode;

public class TypeQualifierValueTreeNode extends DefaultMutableTreeNode
{
    public TypeQualifierValueTreeNode(TypeQualifierValue value)
    {
        super(value);

    }

    public TypeQualifierValue getTypeQualifierValue()
    {
        return (TypeQualifierValue)getUserObject() ;
    }

}
