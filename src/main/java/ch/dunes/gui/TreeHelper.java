/*
 * Static helpers that expand or collapse every node of a JTree by walking its TreeModel
 * recursively. Each node's TreePath is built with TreeModelHelper.getPathToRoot, which searches
 * from the root again for every node.
 */
package ch.dunes.gui;

import javax.swing.JTree;
import javax.swing.tree.TreePath;

/**
 * TreeHelper class to help to find some things
 */

public class TreeHelper {

   public TreeHelper() {
   }

   /**
    * Return the root of a tree
    *
    * @param  tree
    * @return      Root object
    */
   public static Object getRoot(JTree tree) {
      return tree.getModel().getRoot();
   }

   /**
    * Explande everything
    *
    * @param  tree Tree having to be expland
    */
   public static void explandAll(JTree tree) {
      explandAll(tree, getRoot(tree) );
   }

   /**
    * Explande everything
    *
    * @param  tree Tree having to be expland
    * @param  node Node to expand
    */
   public static void explandAll(JTree tree, Object node) {
      // Expands each node before its children (pre-order), so every expandPath targets a node
      // whose ancestors are already expanded.
      Object path[] = TreeModelHelper.getPathToRoot(tree.getModel(), node);
      tree.expandPath(new TreePath(path) );
      for(int i=0;i<tree.getModel().getChildCount(node);i++){
         explandAll(tree, tree.getModel().getChild( node, i) );
      }
   }


   /**
    * Collapse everything
    *
    * @param  tree Tree having to be collapsed
    */
   public static void collapseAll(JTree tree) {
      collapseAll(tree, getRoot(tree) );
   }

   /**
    * Collapse everything below a node, the root stays expanded
    *
    * @param  tree Tree having to be collapsed
    * @param  node Node to collapse
    */
   public static void collapseAll(JTree tree, Object node) {
      Object path[] = TreeModelHelper.getPathToRoot(tree.getModel(), node);
      // Collapses children before their parent (post-order), so nested nodes are collapsed too and
      // are not just hidden under a collapsed ancestor.
      for(int i=0;i<tree.getModel().getChildCount(node);i++){
         collapseAll(tree, tree.getModel().getChild( node, i) );
      }
      // The root is compared by reference and left expanded, so its first level stays visible.
      if(node != getRoot(tree) ) {
         tree.collapsePath( new TreePath(path) );
      }
   }
}
