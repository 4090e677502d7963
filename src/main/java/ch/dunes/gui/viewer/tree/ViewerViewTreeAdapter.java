package ch.dunes.gui.viewer.tree;

import java.util.List;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JPopupMenu;

/**
 * An interface used to build a tree hierarchy
 */
public interface ViewerViewTreeAdapter
{
    /**
     * Obtains the children of an object
     * @param source the parent object from which to obtain children
     * @return a List containing the children of source object
     */
    List getChildren(Object source);

    /**
     * Obtains the title of an object
     * @param source the object of which to obtain the title
     * @return a String containing the title of the object
     */
    String getTitle(Object source);

    /**
     * Obtains the icon of an object
     * @param source the object of which to obtain the icon
     * @return an Icon containing the icon of the object
     */
    Icon getIcon(Object source);

    /**
     * Determines if the object is a leaf or a parent
     * @param source the object to be tested
     * @return true if the object is a leaf
     */
    boolean isLeaf(Object source);

    /**
     * Obtains the menu to display when user right click on an object
     * @param source the object on which the menu should be displayed
     * @return A JPopupMenu
     */
    JPopupMenu getContextualMenu(Object source);

    /**
     * Gives the tree path leading to a data object. Both adapters in this package return null for
     * every object.
     */
    ViewerViewTreePath dataPathForObject(Object object);
    
    
    /**
     * Menu items and toolbar this view adds to the viewer. Both adapters in this package return
     * null for each.
     */
    public JComponent[] getViewerMenuItems();
    public JComponent getViewerToolBar();
}
