/*
 * Tree node that carries its DefaultTreeModel, so its own inserts and removals notify the model
 * directly. A child added through insert inherits the parent's model, so only the root needs the
 * two-argument constructor.
 */
package ch.dunes.gui.policy.editor;

import java.util.Vector;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreePath;

public class EditorTreeNode extends DefaultMutableTreeNode {
  private DefaultTreeModel treeModel;

  public EditorTreeNode(DefaultTreeModel t, Object obj) {
    super(obj);
    treeModel = t;
  }

  public EditorTreeNode(Object obj) {
    super(obj);
  }

  public DefaultTreeModel getTreeModel() {
    return treeModel;
  }

  /**
   * newChild must be an EditorTreeNode and this node must already hold a model, or the cast or the
   * notification fails.
   */
  public void insert(final MutableTreeNode newChild, int childIndex) {
    super.insert(newChild, childIndex);
    ((EditorTreeNode) newChild).treeModel = getTreeModel();
    treeModel.nodesWereInserted(this, new int[] { childIndex });
  }

  public void remove(int childIndex) {
    super.remove(childIndex);
    treeModel.nodesWereRemoved(this, new int[] { childIndex }, null);
  }

  /**
   * Builds the path root-first by walking up through parents, all of which must be EditorTreeNode
   * instances.
   */
  public TreePath pathToRoot() {
    Vector<Object> v = new Vector();
    EditorTreeNode node = this;
    while (node != null) {
      v.insertElementAt(node, 0);
      node = (EditorTreeNode) node.getParent();
    }
    return new TreePath(v.toArray());
  }
}
