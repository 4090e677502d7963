/*
 * Finds the path from a TreeModel's root down to a given node by depth-first search, comparing
 * nodes with equals. getPathToRoot handles the case where the node is the root itself.
 * _getPathToRoot extends a partial path one level at a time and returns null when the node is not
 * found below it.
 */
package ch.dunes.gui;

import javax.swing.tree.TreeModel;

/**
 * Class offer useful method for  tree
 *
 */

public class TreeModelHelper {

   /**
    * Return an array of Object traversal node to the root
    *
    * @param  model
    * @param  node
    * @return      List of node traversal to the root
    */
   public static Object[] getPathToRoot( TreeModel model, Object node){
      Object path[];
      Object nodeOld = model.getRoot();
      path = new Object[1];
      path[0] = nodeOld;
      if(nodeOld.equals(node)) { 
         return path;
      }
      return _getPathToRoot( path, model, node);
   }

   /**
    * Copies the path into an array one slot longer and tries each child of the last node in that
    * slot. The first match by equals wins, so duplicate nodes resolve to the earliest one in
    * depth-first order. Example: for root R, child A and grandchild B, searching for B builds
    * [R,A], then [R,A,B].
    */
   private static Object[] _getPathToRoot( Object path[], TreeModel model, Object node)  {
      Object newPath[] = new Object[path.length+1];
      Object anObj = path[ path.length - 1 ];
      int counter = 0;
      for(int i=0;i<path.length;i++){
         newPath[i] = path[i];
      }
      // A leaf ends this branch with null, so the caller moves on to its next child.
      if(model.isLeaf(anObj) ) {
         // no more child leaf covered
         return  null;
      }else{
         Object child;
         int nbChild = model.getChildCount(anObj);
         int valid = 0;
         Object[] returnPath;
         for( int i=0; i < nbChild; i++ ) {
            child = model.getChild( anObj, i );
            newPath[newPath.length-1] = child;
            if(child.equals(node)) {
               return newPath;
            }else{
               // The recursive call copies newPath, so later children can overwrite the last slot
               // here without changing a path already returned.
               returnPath = _getPathToRoot( newPath, model, node);
               if(returnPath!=null) {
                  return returnPath;
               }
            }
         }
      }
      return null;
   }
   
   /**
    * Utility class
    */

   private TreeModelHelper() {}
}
