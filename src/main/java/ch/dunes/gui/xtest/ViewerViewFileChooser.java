package ch.dunes.gui.xtest;

import ch.dunes.gui.viewer.ViewerPane;
import ch.dunes.gui.viewer.tree.ViewerViewTree;
import ch.dunes.gui.viewer.tree.ViewerViewTreeAdapter;
import ch.dunes.gui.viewer.tree.ViewerViewTreePath;

import java.io.File;
import java.util.List;
import java.util.Random;
import java.util.Vector;

import javax.swing.Icon;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JToolBar;
import javax.swing.filechooser.FileSystemView;

/**
 * Implements a simple ViewerViewTreeAdaptor to browse the file system using a ViewerViewTree
 */
public class ViewerViewFileChooser implements ViewerViewTreeAdapter
{
    /**
     * A Random generator used to simulate random loading delays
     */
    private Random random = new Random(System.currentTimeMillis());
    
    /**
     * Null when the view was created without a pane, as the move chooser is. Context menus are
     * then null.
     */
    private ViewerPane viewerPane;

    /**
     * Obtains the children of an object
     * @param source the parent object from which to obtain children
     * @return a List containing the children of source object
     */
    public List getChildren(Object source)
    {
        Vector result = new Vector();
        
        if (source == null)
        {
            // A null source is the request for the roots. The only root is "/".
            result.add(new File("/"));
        }
        else if (source instanceof File)
        {
            File f = (File)source;
            // Unlike the directory view, plain files are listed as well, in listFiles order.
            File[] files = f.listFiles();
            // listFiles() returns null for unreadable directories
            if (files != null)
            {
                for (int i=0;i<files.length;i++)
                {
                    result.add(files[i]);
                }
            }
        }
        
        // simulate waiting ...
        try
        {
            // The delay is 0 to 999 ms, with the sign folded by abs. An interrupt cuts the delay
            // short and the listing is still returned.
            Thread.sleep(Math.abs(random.nextLong()%1000));
        }
        catch (InterruptedException e)
        {
            
        }

        return result;
    }

    /**
     * Obtains the title of an object
     * @param source the object of which to obtain the title
     * @return a String containing the title of the object
     */
    public String getTitle(Object source)
    {
        if (source instanceof File)
        {
            return ((File)source).getName();
        }
        return "not a file";
    }

    public boolean isLeaf(Object source)
    {
        if (source instanceof File)
        {
            // Plain files are leaves. Directories, and paths for which isFile is false, are
            // parents.
            return ((File)source).isFile();
        }
        // Objects that are not Files have no children.
        return true;
    }


    /**
     * Obtains the icon of an object
     * @param source the object of which to obtain the icon
     * @return an Icon containing the icon of the object
     */
    public Icon getIcon(Object source)
    {
        if (source instanceof File)
        {
            File file = (File)source;
            FileSystemView fsv = FileSystemView.getFileSystemView();
            // getSystemIcon is only asked about paths that exist. Missing files get a null icon.
            if (file.exists())
            {
                return fsv.getSystemIcon(file);
            }
        }
        return null;
    }

    /**
     * Obtains the menu to display when user right click on an object
     * @param source the object on which the menu should be displayed
     * @return A JPopupMenu
     */
    public JPopupMenu getContextualMenu(Object source)
    {
        if (viewerPane != null)
        {
            return viewerPane.getContextualMenuForObject(source);
        }
        return null;
    }
    
    /**
     * Gets a ViewerViewTreePath for an object
     * @param object the object for which to return a path
     * @return always null
     */
    public ViewerViewTreePath dataPathForObject(Object object)
    {
        return null;
    }

    
    /**
     * viewerPane may be null. Each call makes its own adapter with its own delay generator.
     */
    public static ViewerViewTree createViewerView(String name, ViewerPane viewerPane)
    {
        ViewerViewFileChooser adaptor = new ViewerViewFileChooser();
        adaptor.viewerPane = viewerPane;
        return new ViewerViewTree(name,adaptor);
    }
    
    
    public JMenuItem [] getViewerMenuItems()
    {
        return null;
    }
    public JToolBar getViewerToolBar()
    {
        return null;
    }
}
