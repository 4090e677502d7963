/*
 * Provides the viewer controller for File objects: it builds an inspector panel with a single name
 * field and fills that field from the current data object's name on each refresh. A contextual
 * menu offers a "move" action, and the toolbar holds an edit button. Both are built lazily on
 * first request. The move action opens a chooser over the file system in which only directories
 * can be picked. Saving, updating and resource locking only log or do nothing.
 */
package ch.dunes.gui.xtest;

import ch.dunes.gui.ControllerHelper;
import ch.dunes.gui.RolloverButton;
import ch.dunes.gui.UIUtils;
import ch.dunes.gui.viewer.VetoableEditionException;
import ch.dunes.gui.viewer.ViewerControllerContext;
import ch.dunes.gui.viewer.chooser.ViewerViewChooser;
import ch.dunes.gui.viewer.chooser.ViewerViewChooserAdaptor;
import ch.dunes.gui.viewer.defaults.DefaultViewerController;
import ch.dunes.gui.viewer.tree.ViewerViewTree;
import ch.dunes.util.Localizator;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.io.File;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.JToolBar;

import org.apache.log4j.Logger;

public class Controller_FileElement extends DefaultViewerController
{
    /**
     * Resolves UI labels such as "NAME" from the Explorer resource bundle, loaded through this
     * class's class loader.
     */
    private static Localizator _localizator = new Localizator(
		Controller_FileElement.class.getClassLoader(),
		"ch.dunes.gui.xtest.Explorer");

    private JPanel inspector;
    private JTextField tfName;

    private JPopupMenu popupMenu;
    private JToolBar toolBar;

    public Controller_FileElement()
    {
    }

    @Override
    public void initialize()
    {
	// Must run before updateFields, setEditable or getEditorComponent, because those use tfName
	// and inspector, which stay null until this builds them.
	createInspectorPanel();
    }

    /**
     * The action exists from construction, but it is only placed in a menu when getPopupMenu first
     * calls createPopupMenu.
     */
    private Action action_move = new AbstractAction("move")
    {
        public void actionPerformed(ActionEvent e)
        {
            moveFolder();
        }
    };

    private void createPopupMenu()
    {
        popupMenu = UIUtils.getContextualMenu();
        popupMenu.add(UIUtils.getMenuItem(action_move,null));
    }

    private void createToolBar()
    {
	toolBar = UIUtils.createToolBar();

	// The button wraps the action that the inherited getActionNamed finds under "cmd.frame.edit".
	toolBar.add( new RolloverButton( getActionNamed( "cmd.frame.edit" ) ) );
    }

    private void createInspectorPanel()
    {
	createKeyInspectorPanel();
    }

    private void createKeyInspectorPanel()
    {
	inspector = new JPanel( new BorderLayout() );
	inspector.setBackground( UIUtils.dunesGray50 );
	JPanel centerPanel = new JPanel();
	GridBagConstraints c = new GridBagConstraints();
	GridBagLayout layout = new GridBagLayout();
	centerPanel.setLayout( layout );
	centerPanel.setOpaque( false );
	
	c.fill = GridBagConstraints.HORIZONTAL;
	// pos counts grid rows: the name field takes row 0 and the separator takes row 1.
	int pos = 0;
	c.insets = new Insets( 4, 2, 4, 2 );
	c.weighty = 0.0d;
	
	tfName = ControllerHelper.createTextField( 
	    centerPanel, pos++, 
	    _localizator.getResourceString( "NAME" ), layout, c, null);
	
	JSeparator lower = new JSeparator();
	c.weightx = 1.0;
	c.gridx = 0;
	c.gridwidth = 4;
	c.fill = GridBagConstraints.NONE;
	// Giving the last row all the vertical weight makes it absorb spare height, so the name field
	// stays at the top of the panel.
	c.weighty = 1.0;
	c.gridy = pos++;
	layout.setConstraints( lower, c );
	centerPanel.add( lower );	
	inspector.add( centerPanel, BorderLayout.CENTER );
    }

    public JPopupMenu getPopupMenu()
    {
	// Built once; later calls return the same menu instance.
	if ( popupMenu == null )
	{
	    createPopupMenu();
	}
	return popupMenu;
    }

    public JToolBar getToolBar()
    {
	if ( toolBar == null )
	{
	    createToolBar();
	}
	return toolBar;
    }

    public void updateFields()
    {
	// Assumes the data object is a File or null; null clears the field to an empty string.
	File k = (File) getDataObject();
	if ( k != null )
	{
	    tfName.setText(k.getName());
	}
	else
	{
	    tfName.setText("");
	}
    }

    public void setEditable(boolean flag)
    {
	UIUtils.setComponentState(tfName,flag);
    }

    public JComponent getEditorComponent()
    {
	return inspector;
    }

    public boolean isEditionAllowed()
    {
	return true;
    }

    public ViewerControllerContext getSelectionContext()
    {
	return null;
    }

    public void setSelectedContext(ViewerControllerContext context)
    {

    }

    public String updateObject(Object data)
    {
        Logger.getLogger(getClass()).info("updateObject : " + data);
	return null;
    }

    public void doSave()
    {
        Logger.getLogger(getClass()).info("doSave");
    }

    public void refresh()
    {
	updateFields();
    }

    public void validateActions()
    {
    }
    
    private void moveFolder()
    {
        Frame parent = UIUtils.getParentFrame(getEditorComponent());
        // Passing no ViewerPane makes the chooser tree's contextual menu come back null.
        ViewerViewTree chooserTree = ViewerViewFileChooser.createViewerView("chooser",null);
        
        ViewerViewChooser.showChooser(parent,chooserTree,new ViewerViewChooserAdaptor()
        {
            public boolean isSelectable(ViewerViewChooser chooser,Object object)
            {
                // Only existing directories can be selected; any object that is not a File is
                // rejected.
                boolean selectable = false;
                if (object instanceof File)
                {
                    File f = (File)object;
                    selectable = f.isDirectory();
                }
                return selectable;
            }
        },
        null);
        
    }
    
    public JMenuItem [] getSelectionMenuItems()
    {
        return null;
    }
    
    
    public void tryLockResource() throws VetoableEditionException {
    }

    public void unlockResource() {
    }
    
    /**
     * Locking is never enforced: tryLockResource and unlockResource do nothing and this always
     * reports unlocked.
     */
    public boolean isResourceLocked() {
        return false;
    }
    
}
