/*
 * Renders every node of the policy editor tree with one shared label, taking each node's text,
 * icon and enabled state from the editor component that the factory returns for the node's user
 * object. For each paint it points that editor at the node being drawn, reads what it needs, then
 * points it back. Enabled nodes use the normal item font and a colour that depends on selection.
 * Disabled nodes get their own font and colour.
 */
package ch.dunes.gui.policy.editor;

import ch.dunes.gui.graphics.VCOColors;
import ch.dunes.gui.graphics.VCOFonts;
import ch.dunes.gui.plaf.VMOLabelUI;

import java.awt.Component;

import javax.swing.JTree;
import javax.swing.tree.DefaultTreeCellRenderer;

public class TreeNodeRenderer extends DefaultTreeCellRenderer {

  private EditorComponentFactory editorFactory;

  public TreeNodeRenderer() {
    super();        
    editorFactory = EditorComponentFactory.getDefault();
    setBackgroundNonSelectionColor(VCOColors.TREEBACKGROUND_UNSELECTED);
    setBackgroundSelectionColor(VCOColors.TREEBACKGROUND_SELECTED);
    setBorderSelectionColor(VCOColors.TREEBORDER_SELECTED);
    setTextSelectionColor(VCOColors.TREETEXT_SELECTED);
    setFont(VCOFonts.TREEITEM);
    this.setUI(new VMOLabelUI());
  }
  
  public Component getTreeCellRendererComponent(JTree tree, Object value, 
    boolean sel, boolean expanded, boolean leaf, int row, boolean hasFocus) {
    
    // The superclass sets default text, icon and colours for this cell, and the lines below
    // overwrite them.
    super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
    
    // Every value passed to this renderer must be an EditorTreeNode, or this cast throws
    // ClassCastException.
    Object userObject = ((EditorTreeNode)value).getUserObject();
    
    EditorComponent ec = editorFactory.getEditorForObject(userObject);
    // Records which node the shared editor was working on, so the painted node can be swapped in
    // and later undone.
    EditorTreeNode editedNode = ec.getEditedTreeNode();
    ec.setEditedTreeNode((EditorTreeNode)value);
    // The text starts with one space, which keeps a gap between the icon and the title.
    setText(" " + ec.getTreeTitle());
    setIcon(ec.getTreeIcon());
    boolean nodeEnable = ec.isNodeEnable();
    // The shared editor goes back to the node it edits, so painting never changes what it saves.
    if (editedNode != null && editedNode != value) {
      ec.setEditedTreeNode(editedNode);
    }
    
    if (nodeEnable) {
    	setFont(VCOFonts.TREEITEM);
    	setForeground(sel ? getTextSelectionColor() : getTextNonSelectionColor());
    }  
    else {
    	setFont(VCOFonts.TREEITEM_DISABLED);
    	setForeground(VCOColors.TREETEXT_DISABLED);
    }  
    
    
    // The selection border and background are set again on every call.
    setBorderSelectionColor(VCOColors.TREEBORDER_SELECTED);
    setBackgroundSelectionColor(VCOColors.TREEBACKGROUND_SELECTED);
        
    return this;
  }
}
