package ch.dunes.gui.xtest;

import ch.dunes.gui.UIUtils;
import ch.dunes.gui.application.Application;
import ch.dunes.gui.application.ApplicationFrame;
import ch.dunes.gui.application.EditionPane;
import ch.dunes.gui.viewer.ViewerController;
import ch.dunes.gui.viewer.ViewerControllerChangedListener;
import ch.dunes.gui.viewer.ViewerControllerContext;
import ch.dunes.gui.viewer.ViewerPane;
import ch.dunes.gui.viewer.ViewerSelection;
import ch.dunes.gui.viewer.ViewerSelectionListener;
import ch.dunes.gui.viewer.tree.ViewerViewTree;
import ch.dunes.gui.viewer.tree.ViewerViewTreeAdapter;
import ch.dunes.gui.viewer.tree.ViewerViewTreePath;

import java.io.File;
import java.util.Collection;
import java.util.List;
import java.util.Properties;
import java.util.Random;
import java.util.Vector;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JToolBar;
import javax.swing.filechooser.FileSystemView;

/**
 * A sample ApplicationFrame to test the Viewer
 */
public class ExplorerApplicationFrame extends ApplicationFrame
{
    /**
     * Set in createViewer, which runs from createMainComponent. activate and the editing methods
     * assume it is already set.
     */
    ViewerPane viewerPane;

    /**
     * The controller being edited. It is set by startEditing and isEditable and cleared by
     * didEndEdition. saveEditing, revertEditing and cancelEditing dereference it without a check,
     * so they need a non-null controller.
     */
    ViewerController editionController;

    /**
     * A Random generator used to simulate random loading delays
     */    
    Random random = new Random(System.currentTimeMillis());


    /**
     * Creates a new instance of ExplorerApplicationFrame
     * @param app see Application
     * @param root a root object
     */
    public ExplorerApplicationFrame(Application app,Object root)
    {
        super(app,root);
    }


    /**
     * Do nothing...
     * @param prop don't care what is here...
     */
    protected void setupFrame(Properties prop)
    {
        
    }
    
    /**
     * Creates the main component of this ApplicationFrame
     * @return the main component
     */
    protected JComponent createMainComponent()
    {
        // viewerPane stays null until createViewer has run, so this order is required.
        createViewer();
        return viewerPane;
    }

    /**
     * Overriden to activate the viewerPane
     */
    protected void activate()
    {
        viewerPane.activated();
    }
    
    /**
     * Creates the viewerPane
     */
    private void createViewer()
    {
        viewerPane = new ViewerPane(getActionMap());

        // This view gets the pane, so its context menus come from the pane.
        ViewerViewTree fileView = ViewerViewFileChooser.createViewerView("explorer-file",viewerPane);
        fileView.setIcon(UIUtils.getIconImage(this,"File-16x16.gif"));
        viewerPane.registerView(fileView);

        // A directories-only view. Every node is treated as a parent, even one with no
        // subdirectories.
        ViewerViewTree directoryView = new ViewerViewTree("explorer-directory",new ViewerViewTreeAdapter()
        {
            public List getChildren(Object source)
            {
                Vector result = new Vector();
                
                // A null source is the request for the roots. The only root is the file system
                // root "/".
                if (source == null)
                {
                    result.add(new File("/"));
                }
                else if (source instanceof File)
                {
                    File f = (File)source;
                    // Plain files are dropped below. Only subdirectories are kept, in listFiles
                    // order.
                    File[] files = f.listFiles();
                    // listFiles() returns null for unreadable directories
                    if (files != null)
                    {
                        for (int i=0;i<files.length;i++)
                        {
                            if (files[i].isDirectory())
                            {
                                result.add(files[i]);
                            }
                        }
                    }
                }
                
                // simulate waiting ...
                try
                {
                    // The delay is 0 to 999 ms. nextLong()%1000 lies in -999..999 and abs folds
                    // the sign, so -437 becomes 437. An interrupt cuts the delay short and the
                    // listing is still returned.
                    Thread.sleep(Math.abs(random.nextLong()%1000));
                }
                catch (InterruptedException e)
                {
                    
                }

                return result;
            }

            public boolean isLeaf(Object source)
            {
                return false;
            }
            
            public String getTitle(Object source)
            {
                if (source instanceof File)
                {
                    return ((File)source).getName();
                }
                return "not a file";
            }
            
            public Icon getIcon(Object source)
            {
                if (source instanceof File)
                {
                    File file = (File)source;
                    FileSystemView fsv = FileSystemView.getFileSystemView();
                    return fsv.getSystemIcon(file);
                }
                return null;
            }

            public JPopupMenu getContextualMenu(Object source)
            {
                // viewerPane is read when the menu is requested, by which time createViewer has
                // set it.
                return viewerPane.getContextualMenuForObject(source);
            }
            
            public ViewerViewTreePath dataPathForObject(Object object)
            {
                return null;
            }

            public JMenuItem [] getViewerMenuItems()
            {
                return null;
            }
            public JToolBar getViewerToolBar()
            {
                return null;
            }            
            
        });
        directoryView.setIcon(UIUtils.getIconImage(this,"Dir-16x16.gif"));
        viewerPane.registerView(directoryView);
        
        // Any selected File is handled by a Controller_FileElement.
        viewerPane.registerController(File.class,new Controller_FileElement());

        setToolbar("viewer",viewerPane.getToolBar(),4);

        viewerPane.addViewerSelectionListener(new ViewerSelectionListener(){
            public void selectionChanged(ViewerPane pane,ViewerSelection selection)
            {
                // Edit mode follows whether the pane allows editing of the new selection.
                if (pane.isCurrentSelectionEditionAllowed())
                {
                    setEditable(true);
                }
                else
                {
                    setEditable(false);
                }
            }
            public void inspectorSelectionChanged(ViewerPane pane,Object object)
            {
            }
        });
        viewerPane.addViewerControllerChangedListener(new ViewerControllerChangedListener(){
           public void viewerControllerChanged(ViewerPane pane,ViewerController controller)
           {
               // The "controller" toolbar slot is replaced each time the current controller
               // changes.
               setToolbar("controller",controller.getToolBar(),4);
           }
        });
    }    


    /**
     * The ExplorerApplicationFrame does not have an edition title component
     * @return null
     */
    protected JComponent createEditionTitleComponent()
    {
        // explorer frame does not need a title component
        return null;
    }

    /**
     * Enters edition mode for ExplorerApplicationFrame
     * @param editionPane the editionPane which should be used to display the edition 
     * component
     * @throws SecurityException
     */
    protected void startEditing(EditionPane editionPane) throws SecurityException
    {
        // With no current controller, no editor is shown and editionController stays null.
        editionController = viewerPane.getCurrentViewerController();
        if (editionController != null)
        {
            editionPane.setEditionComponent(editionController.getEditorComponent());
            editionController.setEditable(true);
        }
    }

    /**
     * Ask the current edition controller to save
     * @return the result of the edition controller's save
     */
    protected Collection<String> saveEditing()
    {
        return editionController.saveEdition();
    }

    /**
     * Revert the current edition controller
     */
    protected void revertEditing()
    {
        editionController.revertEdition();
    }

    /**
     * Cancel the current edition of ExplorerApplicationFrame
     */
    protected void cancelEditing()
    {
        editionController.cancelEdition();
    }
    
    /**
     * Delegate to the viewerPane to reselect the last selection and forget the edition controller
     */
    protected void didEndEdition()
    {
        viewerPane.setSelection(viewerPane.getSelection());
        // Cleared only after the reselect, so the pane reselects before the controller is
        // forgotten.
        editionController = null;
    }

    /**
     * Determines whether the current object can be edited
     * @return true if the current object is editable
     */
    protected boolean isEditable()
    {
        // This also records the current controller in editionController as a side effect, and
        // startEditing overwrites it again.
        editionController = viewerPane.getCurrentViewerController();
        if (editionController != null)
        {
            return editionController.isEditionAllowed();
        }
        return false;
    }
    
    /**
     * Select an object
     * @param object the object to select
     * @param properties the properties to fill the ViewerControllerContext with
     * @return true if the object could be selected
     */
    protected boolean setSelectedObject(Object object,Properties properties)
    {
        // The selection has no view name, so it targets the object alone, with a context built
        // from properties. This method returns true whether or not the pane finds the object.
        ViewerSelection selection = new ViewerSelection(null,object,new ViewerControllerContext(properties));
        viewerPane.setSelection(selection);

        return true;
    }


    protected boolean setSelectedView(String viewName)
    {
        // The reverse case: the selection names only a view, with no object or context.
        ViewerSelection selection = new ViewerSelection(viewName,null,null);
        viewerPane.setSelection(selection);
        return true;
    }

}
