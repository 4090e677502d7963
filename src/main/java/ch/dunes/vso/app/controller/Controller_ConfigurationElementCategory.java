/*
 * Swing controller for one configuration element category in the viewer. initialize builds a
 * two-tab inspector: a general tab with name and description fields, and an access-rights tab from
 * the superclass. The editing cycle runs through startEdition, updateFields, updateObject, doSave
 * and cancelEdition, and initialize must run before any of them because it creates the fields.
 * Seven Action objects drive the category operations: creating, importing, adding a subcategory,
 * moving, deleting, synchronizing and access-rights editing. The toolbar, popup and selection menu
 * share these Action objects, so the enabled states that validateActions sets from the user's
 * rights apply to all three at once.
 */
package ch.dunes.vso.app.controller;

import ch.dunes.gui.ControllerHelper;
import ch.dunes.gui.StringChooser;
import ch.dunes.gui.UIUtils;
import ch.dunes.gui.application.Application;
import ch.dunes.gui.plaf.VMOLightPanelUI;
import ch.dunes.gui.viewer.MenuHelper;
import ch.dunes.gui.viewer.ViewerControllerContext;
import ch.dunes.gui.viewer.ViewerSelection;
import ch.dunes.gui.viewer.ViewerView;
import ch.dunes.gui.viewer.chooser.ViewerViewChooser;
import ch.dunes.gui.viewer.chooser.ViewerViewChooserAdaptor;
import ch.dunes.io.ByteArrayHelper;
import ch.dunes.io.FileHelper;
import ch.dunes.model.Attribute;
import ch.dunes.model.IPackageable;
import ch.dunes.model.IVSOFactory;
import ch.dunes.model.ServerDunesObject;
import ch.dunes.model.URIGenerator;
import ch.dunes.model.ar.AccessRightsHelper;
import ch.dunes.model.client.IVSOFactoryClient;
import ch.dunes.model.client.VSOFactoryClient;
import ch.dunes.model.configuration.ConfigurationElement;
import ch.dunes.model.configuration.ConfigurationElementCategory;
import ch.dunes.model.configuration.ConfigurationElementHelper;
import ch.dunes.model.configuration.XmlConfigurationElementContentReader;
import ch.dunes.model.dunes.VersionHistory;
import ch.dunes.model.pkg.PackageHelper;
import ch.dunes.model.type.ConvertorContext;
import ch.dunes.util.Localizator;
import ch.dunes.util.URI;
import ch.dunes.vso.app.DialogHelper;
import ch.dunes.vso.app.synch.SynchronizerHelper;
import ch.dunes.vso.app.util.ConfigurationElementFileFilter;
import ch.dunes.vso.app.views.ConfigurationViewerView;
import ch.dunes.vso.list.GenericListPanel;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.Collection;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.FocusManager;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSeparator;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.UIManager;

/**
 * Members such as getAccessRightsEditor, saveAccessRights, revertAccessRights,
 * action_editAccessRights, getEditAction, getViewerPane and getDataObject come from the
 * superclass.
 */
public class
    Controller_ConfigurationElementCategory
    extends AccessRightsOwnerController
{

    /**
     * The inspector TabbedPane.
     */
    private JTabbedPane tabInspector;

    /**
     * Name.
     */
    private JTextField tfName;

    /**
     * Description TextArea.
     */
    private JTextArea taDescription;

    /**
     * Stays null until the first call to getPopupMenu, which builds it once and reuses it
     * afterwards.
     */
    private JPopupMenu popupMenu;

    /**
     * Built on the first call to getToolBar and cached.
     */
    private JToolBar toolBar;

    /**
     * Built on the first call to getSelectionMenuItems and cached; its items wrap the same Action
     * instances as the popup and toolbar.
     */
    private JComponent[] menuItems;

    /**
     * Enabled by validateActions through allowsDelete; deleteThis checks allowsDelete again, so a
     * disabled state is not the only guard.
     */
    protected Action action_deleteThis =
        new AbstractAction(getResourceString("DELETE_MENU"),
            UIUtils.getIconImage(this, "/ch/dunes/gui/graphics/buttons/deleteSelected_16x16.png"))
        {

            public void actionPerformed(ActionEvent e)
            {
                deleteThis();
            }
        };

    /**
     * Enabled only when the user may edit this category; calls the protected
     * newConfigurationElement.
     */
    protected Action action_newConfigurationElement =
        new AbstractAction(getResourceString("ADD_CONFIGURATION_ELEMENT"),
            UIUtils.getIconImage(this, "/ch/dunes/gui/graphics/buttons/newConfigElement_16x16.png"))
        {

            public void actionPerformed(ActionEvent e)
            {
                newConfigurationElement();
            }
        };

    /**
     * Enabled with edit rights; calls the public no-argument import, which lets the user pick
     * several files.
     */
    protected Action action_importConfigurationElement =
        new AbstractAction(getResourceString("IMPORT_CONFIGURATION_ELEMENT"),
            UIUtils.getIconImage(this, "/ch/dunes/gui/graphics/buttons/import_16x16.png"))
        {

            public void actionPerformed(ActionEvent e)
            {
                importConfigurationElement();
            }
        };

    /**
     * Enabled with edit rights; adds a direct subcategory under this category.
     */
    protected Action action_addConfigurationElementCategory =
        new AbstractAction(getResourceString("ADD_CONFIGURATION_ELEMENT_CATEGORY"),
            UIUtils.getIconImage(this, "/ch/dunes/gui/graphics/buttons/newConfigCategory_16x16.png"))
        {

            public void actionPerformed(ActionEvent e)
            {
                addConfigurationElementCategory();
            }
        };

    /**
     * Enabled with edit rights; lets the user choose a new parent for this category, or the root
     * level.
     */
    protected Action action_moveConfigurationElementCategory =
        new AbstractAction(getResourceString("MOVE_CONFIGURATION_ELEMENT_CATEGORY"),
            UIUtils.getIconImage(this, "/ch/dunes/gui/graphics/buttons/move_16x16.png"))
        {

            public void actionPerformed(ActionEvent e)
            {
                moveConfigurationElementCategory();
            }
        };

    /**
     * Needs admin rights rather than edit rights; gathers the elements of the whole subtree before
     * synchronizing.
     */
    protected Action action_synchronize =
        new AbstractAction(getResourceString("SYNCHRONIZE_MENU"),
            UIUtils.getIconImage(this, "/ch/dunes/gui/graphics/buttons/synchronize_16x16.png"))
        {

            public void actionPerformed(ActionEvent e)
            {
                // Collects configuration elements from this category and every nested subcategory,
                // then passes the whole set to SynchronizerHelper. The factory is cast to
                // IVSOFactoryClient, so the cast fails for any other factory type.
                Collection<IPackageable> elements =
                    new Vector<IPackageable>();
                addCategory(elements, getConfigurationElementCategory());
                SynchronizerHelper.synchronizeElements(getViewerPane(),
                    elements, (IVSOFactoryClient) getConfigurationElementCategory().getFactory());
            }

            // Recursive depth-first walk that adds elements only, never categories. Example: a
            // category holding elements A and B, plus a subcategory S holding C, gives A, B and C.
            public void addCategory(Collection<IPackageable> elements,
                                    ConfigurationElementCategory cat)
            {
                elements.addAll(cat.getConfigurationElements());
                Collection<ConfigurationElementCategory> subs = cat.getConfigurationElementCategorys();
                for (ConfigurationElementCategory cat2 : subs)
                {
                    addCategory(elements, cat2);
                }
            }
        };

    /**
     * Constructor for Controller_ConfigurationElementCategory.
     * 
     * @param local
     */
    public Controller_ConfigurationElementCategory(Localizator local,
            ActionMap map)
    {
        // Only passes the localizator and action map on. The UI components are created later by
        // initialize, not here.
        super(local, map);
    }

    /**
     * Builds the inspector tabs. getEditorComponent and getInspector both return this tabbed pane,
     * so it must exist before either is used.
     */
    public void initialize()
    {
        tabInspector = UIUtils.getTabbedPane();

        // The background comes from the look-and-feel key title-background, but the pane is then
        // made non-opaque.
        tabInspector.setBackground(UIManager.getColor("title-background"));
        tabInspector.setOpaque(false);
        tabInspector.setBorder(null);

        JPanel general = createGeneralPanel();
        tabInspector.add(getResourceString("GENERAL_TAB"), general);

        tabInspector.add(getResourceString("ACCESS_RIGHTS_TAB"),
            getAccessRightsEditor());
    }

    /**
     * Lays out the name and description rows with GridBagLayout through ControllerHelper. A final
     * separator row takes up the spare vertical space so the fields stay at the top.
     */
    private JPanel createGeneralPanel()
    {

        JPanel generalPanel = new JPanel(new BorderLayout());
        generalPanel.setUI(new VMOLightPanelUI());
        generalPanel.setOpaque(true);

        // center panel

        JPanel centerPanel = new JPanel();
        GridBagConstraints c = new GridBagConstraints();
        GridBagLayout layout = new GridBagLayout();

        centerPanel.setLayout(layout);
        centerPanel.setOpaque(false);

        // Common constraints

        c.fill = GridBagConstraints.HORIZONTAL;

        // Row counter: the name takes row 0, the description row 1 and the filler separator row 2.
        int pos = 0;

        // These insets and weighty 0 are shared by both field rows, since the same constraints
        // object is passed to each helper call.
        c.insets = new Insets(4, 2, 4, 2);
        c.weighty = 0.0;

        // Name

        tfName =
            ControllerHelper.createTextField(centerPanel,
                pos++,
                getResourceString("NAME_FIELD"),
                layout,
                c,
                null);

        // Description

        taDescription =
            ControllerHelper.createTextArea(centerPanel,
                pos++,
                getResourceString("DESCRIPTION"),
                layout,
                c,
                null);

        // glue component

        JSeparator lower = new JSeparator();

        // The changes from here on affect only the separator. Fill NONE with weighty 1.0 makes it
        // absorb the extra height without stretching, and gridwidth 4 spans it across the row.
        c.weightx = 1.0;
        c.gridx = 0;
        c.gridwidth = 4;
        c.fill = GridBagConstraints.NONE;
        c.weighty = 1.0;
        c.gridy = pos++;

        layout.setConstraints(lower, c);

        centerPanel.add(lower);

        // Position the components

        generalPanel.add(centerPanel, BorderLayout.CENTER);

        return generalPanel;
    }

    /**
     * Casts the controller's data object. A null data object gives null, which updateFields and
     * validateActions check for; any other type throws ClassCastException.
     */
    public ConfigurationElementCategory getConfigurationElementCategory()
    {
        return (ConfigurationElementCategory) getDataObject();
    }

    /**
     * The editor and the inspector are the same component, so editing happens in place inside the
     * inspector tabs.
     */
    public JComponent getEditorComponent()
    {
        return tabInspector;
    }

    public JComponent getInspector()
    {
        return tabInspector;
    }

    /**
     * Only unlocks the fields; the fields keep whatever text updateFields last put in them.
     */
    public void startEdition()
    {
        setEditable(true);
    }

    /**
     * No checks are made, so any name is accepted, including an empty one or a duplicate.
     */
    public boolean validateContent()
    {

        return true;
    }

    /**
     * Sends the category object as it is, so the field values must have been written into it
     * through updateObject before this call for the edits to be stored. Access rights are saved
     * only after the category update succeeds; any exception goes to the viewer's error handler
     * and skips the rights save.
     */
    public void doSave()
    {

        ConfigurationElementCategory cec = getConfigurationElementCategory();

        try
        {

            ((IVSOFactory) cec.getFactory()).updateConfigurationElementCategory(cec);
            saveAccessRights();
        }
        catch (Exception e)
        {
            getViewerPane().errorHandler(e);
        }
    }

    public boolean isEditionAllowed() 
    {
        // Editing is allowed or refused by the edit right on the category, the same check most
        // actions use.
        return AccessRightsHelper.canEdit(getConfigurationElementCategory());
    }

    /**
     * Copies model values into the fields. With no data object the fields keep their previous
     * text.
     */
    public void updateFields()
    {
        ConfigurationElementCategory cec = getConfigurationElementCategory();

        if (cec != null)
        {
            tfName.setText(cec.getName());
            taDescription.setText(cec.getDescription());
        }
    }

    /**
     * Writes both fields into the given object without any validation and always returns null.
     */
    public String updateObject(Object modelObject)
    {
        ConfigurationElementCategory cec =
            (ConfigurationElementCategory) modelObject;

        cec.setName(tfName.getText());
        cec.setDescription(taDescription.getText());

        return null;
    }

    public JComponent getInitialFocusOwner()
    {

        // The name field gets the initial focus when the editor opens.
        return tfName;
    }

    /**
     * The superclass state is updated first, then both text fields are locked or unlocked to
     * match.
     */
    public void setEditable(boolean flag)
    {

        super.setEditable(flag);
        UIUtils.setComponentState(tfName, flag);
        UIUtils.setComponentState(taDescription, flag);
    }

    // Action methods

    private void deleteThis()
    {
        // Deletion flow: check allowsDelete, ask for confirmation only when the category still
        // holds content, delete on the server, then remove it from the local lists and update the
        // selection and the list panels.
        ConfigurationElementCategory cec =
            getConfigurationElementCategory();

        Frame f = UIUtils.getParentFrame(tabInspector);
        // Starts at a value other than -1, so an empty category is deleted without a prompt. A
        // dialog result of -1 cancels the deletion.
        int ret = 1;

        // Returns without any dialog when deletion is not allowed, for example when the category
        // is not empty and the preference forbids that.
        if(!allowsDelete())
        {
            return;
        }
        
        // A prompt is shown if either the element list or the subcategory list is non-empty.
        if (cec.getConfigurationElements().size() > 0 || cec.getConfigurationElementCategorys().size() > 0)
        {
            ret =
                DialogHelper.confirmeDelete(f,
                    getResourceString("CONFIGURATION_ELEMENT_CATEGORY"));
        }

        if (ret != -1)
        {
            VSOFactoryClient factory = (VSOFactoryClient) cec.getFactory();

            try
            {
                // The server delete runs first. If it throws, the local parent and root lists are
                // left unchanged and the error is shown by the handler.
                factory.deleteConfigurationElementCategory(cec);

                if (cec.getParentConfigurationElementCategory() != null)
                {
                    cec.getParentConfigurationElementCategory().getConfigurationElementCategorys().remove(cec);
                }
                // Removes the category from the server object's root list whether or not it was a
                // root category; removing an entry that is not in the list leaves the list as it
                // was.
                factory.getServerObject().getRootConfigurationElementCategorys().remove(cec);

                getViewerPane().deleteCurrentSelection();
		
		// Notifies list panels of the deletion after the viewer selection has been removed.
		GenericListPanel.notifyObjectDeleted(cec);
            }
            catch (Exception e)
            {
                getViewerPane().errorHandler(e);
            }
        }
    }

    /**
     * Synchronize needs admin rights, delete goes through allowsDelete, and every other action
     * needs edit rights. With no category the enabled states are left as they were.
     */
    public void validateActions()
    {
        if (getConfigurationElementCategory() != null)
        {
            action_deleteThis.setEnabled(allowsDelete());
            action_newConfigurationElement.setEnabled(AccessRightsHelper.canEdit(getConfigurationElementCategory()));
            action_moveConfigurationElementCategory.setEnabled(AccessRightsHelper.canEdit(getConfigurationElementCategory()));
            action_addConfigurationElementCategory.setEnabled(AccessRightsHelper.canEdit(getConfigurationElementCategory()));
            action_synchronize.setEnabled(AccessRightsHelper.canAdmin(getConfigurationElementCategory()));
            action_importConfigurationElement.setEnabled(AccessRightsHelper.canEdit(getConfigurationElementCategory()));
            action_editAccessRights.setEnabled(AccessRightsHelper.canEdit(getConfigurationElementCategory()));
        }
    }

    /**
     * Example: with the ALLOWS_DELETE_NON_EMPTY_CATEGORY preference off, a category holding two
     * elements gives false without checking rights. With the preference on, the result is the edit
     * right alone.
     */
    private boolean allowsDelete()
    {
	boolean deleteIt = false;
	
        if(Application.getDefaultApplication().getBooleanPreference("ALLOWS_DELETE_NON_EMPTY_CATEGORY"))
        {
            deleteIt = true;
        }
        else
        {
            deleteIt = getConfigurationElementCategory().getConfigurationElements().size() == 0 
            	&& getConfigurationElementCategory().getConfigurationElementCategorys().size() == 0;
        }
        if(deleteIt)
        {
            deleteIt = AccessRightsHelper.canEdit(getConfigurationElementCategory());
        }
        return deleteIt;
    }
    
    /**
     * Only the access rights are reverted; the name and description fields are not reset here.
     */
    public void cancelEdition()
    {
        revertAccessRights();
    }

    /**
     * Creates a new ConfigurationElement.
     */
    protected void newConfigurationElement()
    {
        // The parent frame is cast to JFrame, so a parent Frame of another subclass makes the cast
        // fail.
        JFrame frame = (JFrame) UIUtils.getParentFrame(tabInspector);
        ConfigurationElementCategory rootCategory =  getConfigurationElementCategory();

        VSOFactoryClient factory =
            (VSOFactoryClient) getConfigurationElementCategory().getFactory();

        // A null result ends the action; otherwise the name is checked against the existing
        // elements.
        String choice =
            StringChooser.chooseString(frame,
                getResourceString("CONFIGURATION_ELEMENT_NAME_TITLE"),
                getResourceString("NAME_FIELD"),
                getResourceString("NEW_CONFIGURATION_ELEMENT"));

        if (choice != null)
        {
            // check if exist
            Collection col =  rootCategory.getConfigurationElements();
            
            Iterator iter = col.iterator();
            
            while(iter.hasNext())
            {
                ConfigurationElement ce = (ConfigurationElement) iter.next();
                    
                if (ce.getName().equals(choice))
                {
                    DialogHelper.elementAlreadyExist(frame);
                    return;
                }
            }
            
            try
            {
		// Built with null arguments and filled in locally. The object returned by the factory
		// replaces it before it is added to the category and the selection.
		ConfigurationElement element = new ConfigurationElement(null, null);
                
                element.setName(choice);
                element.setConfigurationElementCategory(getConfigurationElementCategory());
                element.setConfigStatus(ConfigurationElement.CONFIG_STATUS_OK);
                element = factory.insertConfigurationElement(element);

                getConfigurationElementCategory().getConfigurationElements().add(element);
                getViewerPane().insertObjectInSelection(element, true);

                // When the AUTO_EDIT_NEW_CREATED preference is set, the focused frame goes
                // straight into edit mode for the new element.
                if (Application.getDefaultApplication().getBooleanPreference("AUTO_EDIT_NEW_CREATED"))
                {
                    Application.getDefaultApplication().getFocusFrame().startEdition();
                }
            }
            catch (Exception ex)
            {
                // Failures here are only printed to standard error; no dialog is shown, unlike the
                // other actions, which use errorHandler.
                ex.printStackTrace();
            }
        }
    }

    /**
     * The file chooser opens at the LAST_SAVE_LOCATION preference, allows several files to be
     * selected, and each file is imported in turn. Afterwards the directory of the last file
     * becomes the new saved location.
     */
    public void importConfigurationElement()
    {
        JFrame frame = (JFrame) UIUtils.getParentFrame(tabInspector);
        String filePath = Application.getDefaultApplication()
                                    .getPreference("LAST_SAVE_LOCATION");
        JFileChooser chooser = new JFileChooser(filePath);
        
        chooser.addChoosableFileFilter(new ConfigurationElementFileFilter());
        chooser.setMultiSelectionEnabled(true);
        int returnVal = chooser.showOpenDialog(frame);

        if(returnVal == JFileChooser.APPROVE_OPTION)
        {
            File[] f = chooser.getSelectedFiles();
            String fName = null;
            ConfigurationElement element = null;
            for(int i = 0; i < f.length; i++)
            {
                File file = f[i];
                fName = file.getAbsolutePath();
                // Each file is imported on its own. The overload catches its own errors and
                // returns null, so a bad file does not stop the files after it.
                element = importConfigurationElement(fName);
            }
            
            String dir = FileHelper.getDirectory(fName);
            
            Application.getDefaultApplication()
            .setPreference("LAST_SAVE_LOCATION", dir);
        }
    }
    
    /**
     * Reads the file, parses it as configuration element XML, checks the version against the
     * server when the element has an id, sets the status from missing attributes, imports through
     * the factory and selects the result. Returns null on a parse error, a refused or cancelled
     * version check, or any exception.
     */
    private ConfigurationElement importConfigurationElement(String path)
    {
        JFrame frame = (JFrame) UIUtils.getParentFrame(tabInspector);
        VSOFactoryClient factory =
            (VSOFactoryClient) getConfigurationElementCategory().getFactory();

        
        try
        {
            // The whole file is copied into memory before parsing; the input stream is closed in
            // the finally block even if copying fails.
            FileInputStream in = new FileInputStream(path);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try
            {
                ByteArrayHelper.fillOutputStream(in, out, 128);
            }
            finally
            {
                in.close();
            }
            XmlConfigurationElementContentReader reader =
                new XmlConfigurationElementContentReader();
            // new String without a charset decodes the bytes with the platform default charset.
            ConfigurationElement confElm = (ConfigurationElement) reader.readFromXml(new String(out.toByteArray()));

            // A parse error shows an import error dialog and stops before anything reaches the
            // server.
            if (reader.hasError())
            {
                DialogHelper.importFileError(frame, "Not a valid configuration file");
                return null;
            }
            
            // The element is attached to this category before the version check and the import.
            confElm.setConfigurationElementCategory(getConfigurationElementCategory());
            
            // check version
            boolean doIt = true;
	    // The version is checked only for elements that carry an id; an element without an id
	    // skips this block and is imported directly.
	    if (confElm.getId() != null) {
		URI uri = URIGenerator.toUri(confElm);
		ConfigurationElement old = (ConfigurationElement)URIGenerator.fromUri(uri, factory, ConvertorContext.REMOTE_CONTEXT);
		// The cached category of the existing server copy is invalidated so it reloads after the
		// import.
		if (old != null)
		    old.getConfigurationElementCategory().invalidate();

		// A status of 0 asks the user to confirm with both versions shown, -1 refuses the import
		// as an older version, and any other value imports without asking.
		int check = PackageHelper.getImportStatus(factory, uri, confElm.getVersion());
		
		if (check == 0)
		{
		    String message = "Server version : " + old.getVersion() + 
		    "\nFile version : " + confElm.getVersion();
		    int ret = DialogHelper.confirmeImport(frame, message);
		    if(ret == -1)
		    {
			doIt = false;
		    }
		}
		else if (check == -1)
		{
		    DialogHelper.importedVersionSamller(frame);
		    return null;
		}
	    }

	    if (!doIt)
		    return null;
	    
            
            // The attributes reported missing decide the status. Example: two missing attributes
            // give status 0, none gives 1.
            Collection<Attribute> missing = ConfigurationElementHelper.computeMissingAttributes(confElm);
            
            int status = missing.size() > 0 ? 0 : 1;
            
            confElm.setConfigStatus(status);
            
            // The XML text is captured before the factory call and written back into the returned
            // element's content afterwards, so the returned object holds the file's XML.
            String xml = confElm.getConfigurationElementContent().getXmlContent();
            
            confElm = factory.importConfigurationElement(
		confElm, confElm.getConfigurationElementContent(), new VersionHistory(null), null);
	    
            confElm.getConfigurationElementContent().setXmlContent(xml);
            
	    // The element is added only if the category does not already hold it, which avoids a
	    // duplicate entry when re-importing.
	    if(!getConfigurationElementCategory().getConfigurationElements().contains(confElm))
	    {
		getConfigurationElementCategory().getConfigurationElements().add(confElm);
		confElm.setConfigurationElementCategory(getConfigurationElementCategory());
	    }
            
            // The element is invalidated before the category is marked modified and the new
            // element selected.
            confElm.invalidate();
            
            getViewerPane().didModifyObject(getConfigurationElementCategory());
            ViewerSelection sel = new ViewerSelection(null, confElm, null);
            getViewerPane().setSelection(sel);
            
            return confElm;
        }
        catch (Exception e)
        {
            getViewerPane().errorHandler(e);
            return null;
        }
    }

    /**
     * Same flow as creating an element: ask for a name, reject a name already used by a direct
     * subcategory with exact, case-sensitive equals, then insert through the factory and select
     * the result.
     */
    private void addConfigurationElementCategory()
    {
        Frame f = UIUtils.getParentFrame(tabInspector);

        String choice =
            StringChooser.chooseString(f,
                getResourceString("CATEGORY_NAME_TITLE"),
                getResourceString("NAME_FIELD"),
                getResourceString("NEW_CATEGORY"));

        if (choice != null)
        {
            // check if it exist
            ConfigurationElementCategory currentCategory =  getConfigurationElementCategory();
            Collection col = currentCategory.getConfigurationElementCategorys();
            Iterator iter = col.iterator();
            
            while(iter.hasNext())
            {
                ConfigurationElementCategory cec = (ConfigurationElementCategory) iter.next();
                    
                if (cec.getName().equals(choice))
                {
                    DialogHelper.elementAlreadyExist(f);
                    return;
                }
            }
            
            VSOFactoryClient factory =
                (VSOFactoryClient) currentCategory.getFactory();

            // The parent link is set before the insert, so the server receives the category
            // already placed under the current one.
            ConfigurationElementCategory newCategory =
                new ConfigurationElementCategory(factory, null);
            newCategory.setParentConfigurationElementCategory(currentCategory);
            newCategory.setName(choice);

            try
            {
                newCategory =
                    factory.insertConfigurationElementCategory(newCategory);

                // The object returned by the insert is added only if the list does not already
                // hold it, so it appears once.
                if(!currentCategory.getConfigurationElementCategorys().contains(newCategory))
                {
                    currentCategory.getConfigurationElementCategorys()
                        .add(newCategory);
                }

                getViewerPane().insertObjectInSelection(newCategory, true);
            }
            catch (Exception e)
            {
                getViewerPane().errorHandler(e);
            }
        }
    }

    /**
     * Checks in order: a category cannot move onto itself; a null target means the root level,
     * which is refused when the category is already there and allowed otherwise; the target cannot
     * already be its direct parent; the target cannot lie in the moving category's subtree; the
     * user needs edit rights on the target. Example: A contains B, which contains C, so moving A
     * into C fails at the subtree check.
     */
    private boolean canBeMoved(ConfigurationElementCategory moving,
                               ConfigurationElementCategory target)
    {

        if (moving == target)
        {

            return false;
        }
        if (target == null && moving.getParentConfigurationElementCategory() == null)
        {

            return false;
        }
        if (target == null)
        {

            return true;
        }
        if (target.getConfigurationElementCategorys().contains(moving))
        {

            return false;
        }
        // The arguments are swapped on purpose: the overload searches the moving category's
        // subtree for the target.
        if (!canBeMoved(target, moving.getConfigurationElementCategorys()))
        {

            return false;
        }
        if (target == null)
        {
            VSOFactoryClient factory = (VSOFactoryClient) moving.getFactory();
            ServerDunesObject root = null;

            try
            {
                root = factory.getServerObject();
            }
            catch (Exception ex)
            {
            }

            if (root != null)
            {

                return (AccessRightsHelper.canEdit(root));
            }

              return false;
        }

        return AccessRightsHelper.canEdit(target);
    }

    /**
     * Depth-first search that returns false as soon as the given category is found at any depth of
     * the nested collections, and true once the whole tree has been searched without a match.
     */
    private boolean
        canBeMoved(ConfigurationElementCategory moving,
                   Collection<ConfigurationElementCategory> categories)
    {

        for (ConfigurationElementCategory category: categories)
        {

            if (category == moving)
            {

                return false;
            }
            if (!canBeMoved(moving, category.getConfigurationElementCategorys()))
            {

                return false;
            }
        }

        return true;
    }

    /**
     * Shows a chooser over the server's category tree, checks the choice with canBeMoved, detaches
     * the category from its old parent or from the root list, sets the new parent, updates it on
     * the server, then refreshes the views and reselects it.
     */
    private void moveConfigurationElementCategory()
    {
        ConfigurationElementCategory
            movingCategory =
            getConfigurationElementCategory();
        Window win = FocusManager.getCurrentManager().getFocusedWindow();
        VSOFactoryClient factory =
            (VSOFactoryClient) movingCategory.getFactory();
        // Declared final because the chooser adaptor reads it. It is also passed as the chooser's
        // initial selection.
        final ConfigurationElementCategory
            oldParent = movingCategory.getParentConfigurationElementCategory();

        try
        {

            ServerDunesObject root = factory.getServerObject();
            ViewerView view =
                ConfigurationViewerView.createChooserView(root);

            ViewerViewChooserAdaptor adaptor =
                new ViewerViewChooserAdaptor()
            {

                public boolean
                    isSelectable(ViewerViewChooser chooser, Object object)
                {

                    if (object instanceof ConfigurationElementCategory)
                    {

                        ConfigurationElementCategory
                            cat =
                            (ConfigurationElementCategory)object;
                        // The current parent cannot be chosen. Any other category the user may
                        // edit can be, including the moving one, which canBeMoved rejects
                        // afterwards.
                        if (cat != oldParent)
                        {

                            return (AccessRightsHelper.canEdit(cat));
                        }
                    }
                    else if (object instanceof ServerDunesObject)
                    {
                        // Picking the server object itself means moving the category to the root
                        // level, which requires edit rights on the server object.
                        ServerDunesObject
                            sdo =
                            (ServerDunesObject)object;

                        return AccessRightsHelper.canEdit(sdo);
                    }

                    return false;
                }
            };
            Object
                result =
                ViewerViewChooser.showChooser(win, view, adaptor, oldParent);

            // A null result means the chooser was cancelled, and nothing changes.
            if (result == null)
            {

                return;
            }

            ConfigurationElementCategory
                targetCategory =
                null;

            // A ServerDunesObject result leaves targetCategory null, which canBeMoved and the code
            // below treat as the root level.
            if (result instanceof ConfigurationElementCategory)
            {
                targetCategory =
                    (ConfigurationElementCategory)result;
            }

            if (canBeMoved(movingCategory, targetCategory))
            {
                // The category is detached from whichever list held it: the old parent's
                // subcategories, or the server's root list.
                if (movingCategory.getParentConfigurationElementCategory() != null)
                {
                    movingCategory.getParentConfigurationElementCategory().getConfigurationElementCategorys()
                        .remove(movingCategory);
                }
                else
                {
                    factory.getServerObject().getRootConfigurationElementCategorys().remove(movingCategory);
                }
                // The local tree is changed first, then the server update is sent.
                movingCategory.setParentConfigurationElementCategory(targetCategory);
                factory.updateConfigurationElementCategory(movingCategory);

		// Whichever container received the category, the target category or the server root, is
		// invalidated.
		if (targetCategory != null)
		    targetCategory.invalidate();
		else
		    factory.getServerObject().invalidate();

                // When the category had a parent, both the old parent and the new container are
                // refreshed. When it came from the root level, only the root is refreshed.
                if(oldParent != null)
                {
                    getViewerPane().didModifyObject(oldParent);
                    getViewerPane().didModifyObject(targetCategory != null ? targetCategory : root);
                }
                else
                {
                    getViewerPane().didModifyObject(root);
                }

                ViewerSelection sel = new ViewerSelection(null, movingCategory ,null);
                getViewerPane().setSelection(sel);
            }
            else
            {
                DialogHelper.notAllowed(win,
                    getResourceString("CATEGORY_CANNOT_BE_MOVED"));
            }
        }
        catch (Exception e)
        {
            getViewerPane().errorHandler(e);
        }
    }

    /**
     * This controller keeps no selection context, so this returns null and setSelectedContext
     * ignores its argument.
     */
    public ViewerControllerContext getSelectionContext()
    {
        return null;
    }

    public void setSelectedContext(ViewerControllerContext context)
    {
    }

    /**
     * @return ToolBar
     */
    public JToolBar getToolBar()
    {
        // The toolbar holds only the import and new-element buttons; the other actions are reached
        // through the menus.
        if (toolBar == null)
        {
            toolBar = UIUtils.createToolBar();

            toolBar.add(createToolBarButton(action_importConfigurationElement));
            toolBar.add(createToolBarButton(action_newConfigurationElement));
        }

        return toolBar;
    }
    
    public JPopupMenu getPopupMenu() 
    {
        
        // Built once with the same Action instances as the toolbar, in groups split by separators:
        // element creation, category structure, delete, synchronize, then rights and edit.
        if (popupMenu == null)
        {
            popupMenu = UIUtils.getContextualMenu();
            popupMenu.add(UIUtils.getMenuItem(action_importConfigurationElement, null));
            popupMenu.add(UIUtils.getMenuItem(action_newConfigurationElement,
                    null));
            popupMenu.add(UIUtils.getMenuSeparator());
            popupMenu.add(UIUtils.getMenuItem(action_addConfigurationElementCategory, null));
            popupMenu.add(UIUtils.getMenuItem(action_moveConfigurationElementCategory, null));
            popupMenu.add(UIUtils.getMenuSeparator());
            popupMenu.add(UIUtils.getMenuItem(action_deleteThis, null));
            popupMenu.add(UIUtils.getMenuSeparator());
            popupMenu.add(UIUtils.getMenuItem(action_synchronize, null));
            popupMenu.add(UIUtils.getMenuSeparator());
            popupMenu.add(UIUtils.getMenuItem(action_editAccessRights, null));
            popupMenu.add(UIUtils.getMenuItem(getEditAction(), null));
        }

        return popupMenu;
    }

    /**
     * @return JComponent[]
     */
    public JComponent[] getSelectionMenuItems()
    {
        
        // Mirrors the popup layout; the "sep" entries sit where the popup has separators.
        if (menuItems == null)
        {
            menuItems =
                MenuHelper.createMenuItems(new Object[] {
                    action_importConfigurationElement,
                    action_newConfigurationElement, "sep",
                    action_addConfigurationElementCategory,
                    action_moveConfigurationElementCategory,
                    "sep",
                    action_deleteThis, "sep",
                    action_synchronize, "sep",
                    action_editAccessRights, getEditAction()
                    });
        }

        return menuItems;
    }
    
}
