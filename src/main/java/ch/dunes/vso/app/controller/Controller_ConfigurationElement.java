/*
 * Shows and edits one configuration element, the controller's data object, in a tabbed inspector
 * with general, attributes, events and access-rights tabs. initialize builds the widgets once.
 * updateFields copies the element into them, and setEditable unlocks them. updateObject writes
 * name, description and version back after a duplicate-name check. doSave then persists version
 * history, content and access rights, while cancelEdition reloads the element and reverts access
 * rights. Menu and toolbar actions for delete, export, move, duplicate, synchronize, references
 * and version history all act on the current element, and validateActions enables them from its
 * access rights. The controller also serves the attribute view and the log list, turning their
 * selections into viewer navigation.
 */
package ch.dunes.vso.app.controller;

import ch.dunes.gui.ComponentBlinker;
import ch.dunes.gui.ControllerHelper;
import ch.dunes.gui.UIUtils;
import ch.dunes.gui.application.Application;
import ch.dunes.gui.application.ApplicationFrame;
import ch.dunes.gui.inspector.ObjectInspectorPanel;
import ch.dunes.gui.plaf.VMOLightPanelUI;
import ch.dunes.gui.policy.editor.PolicyGenericEditionPanel;
import ch.dunes.gui.version.VersionField;
import ch.dunes.gui.viewer.MenuHelper;
import ch.dunes.gui.viewer.ViewerControllerContext;
import ch.dunes.gui.viewer.ViewerSelection;
import ch.dunes.gui.viewer.ViewerView;
import ch.dunes.gui.viewer.chooser.ViewerViewChooser;
import ch.dunes.gui.viewer.chooser.ViewerViewChooserAdaptor;
import ch.dunes.io.FileHelper;
import ch.dunes.model.Attribute;
import ch.dunes.model.IModelObject;
import ch.dunes.model.IPackageable;
import ch.dunes.model.IParameter;
import ch.dunes.model.IVSOFactory;
import ch.dunes.model.ServerDunesObject;
import ch.dunes.model.ar.AccessRightsHelper;
import ch.dunes.model.client.IVSOFactoryClient;
import ch.dunes.model.client.VSOFactoryClient;
import ch.dunes.model.configuration.ConfigurationElement;
import ch.dunes.model.configuration.ConfigurationElementCategory;
import ch.dunes.model.configuration.ConfigurationElementHelper;
import ch.dunes.model.configuration.XmlConfigurationElementContentWriter;
import ch.dunes.model.dunes.IVersionable;
import ch.dunes.model.dunes.LogEvent;
import ch.dunes.model.dunes.PolicyItemObject;
import ch.dunes.model.dunes.VersionHistory;
import ch.dunes.util.Localizator;
import ch.dunes.util.URI;
import ch.dunes.vso.app.DialogHelper;
import ch.dunes.vso.app.VSOHelper;
import ch.dunes.vso.app.inspector.VSOInspectorFactory;
import ch.dunes.vso.app.ops.OperationsPanel;
import ch.dunes.vso.app.synch.SynchronizerHelper;
import ch.dunes.vso.app.util.ConfigurationElementFileFilter;
import ch.dunes.vso.app.views.ConfigurationViewerView;
import ch.dunes.vso.app.views.VSOViewerHelper;
import ch.dunes.vso.attributes.editor.AttributesView;
import ch.dunes.vso.attributes.editor.AttributesViewDelegate;
import ch.dunes.vso.attributes.editor.AttributesViewListener;
import ch.dunes.vso.gui.ObfuscatorAccessory;
import ch.dunes.vso.list.GenericListPanel;
import ch.dunes.vso.list.ListPanelEvent;
import ch.dunes.vso.list.ListPanelListener;
import ch.dunes.vso.list.VersionHistoryListPanel;
import ch.dunes.vso.log.LogListPanel;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.FileWriter;
import java.util.Collection;
import java.util.List;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.FocusManager;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSeparator;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.UIManager;

/**
 * Also acts as the attribute view's delegate and listener and as the log list's listener. Every
 * widget field stays null until initialize runs.
 */
public class Controller_ConfigurationElement extends AccessRightsOwnerController implements AttributesViewDelegate, AttributesViewListener, ListPanelListener
{
    // ===============================================================
    // Instance 	
    // ===============================================================

    private JTabbedPane 	            tabInspector;
    /**
     * Its text is checked for uniqueness in updateObject before it is written to the element.
     */
    private JTextField 		            tfName;
    private JTextArea 		            taDescription;
    /**
     * Holds the version number and a working version history, whose XML doSave copies onto the
     * element's own history.
     */
    private VersionField                vfVersion;
    private JButton                     viewVersionHistoryButton;
    private JLabel 			            lStatus;
    /**
     * Reads its attributes through getAttributes and validates names through isAttributeNameValid.
     */
    private AttributesView	            attributeView;
    /**
     * Built on the first getPopupMenu call and reused afterwards.
     */
    private JPopupMenu                  popupMenu;

    /**
     * Built lazily and holds only the export action.
     */
    private JToolBar                    toolBar;
    /**
     * Shown read-only in every mode, because setEditable never touches it.
     */
    private OperationsPanel 	        operationsPanel;

    /**
     * Cache for getSelectionMenuItems, so every call returns the same components.
     */
    private JComponent[] 	            menuItems; // helper
    /**
     * Events tab, filled per owner in updateFields; selections in it are handled by
     * listPanelDidSelect.
     */
    private LogListPanel                logsView;

    /**
     * Field initializers like this run after super(local, map) has returned, so superclass state
     * is already set when getResourceString is called.
     */
    protected Action action_deleteThis = new AbstractAction(getResourceString("DELETE_MENU"), UIUtils.getIconImage(this, "/ch/dunes/gui/graphics/buttons/deleteSelected_16x16.png"))
    {
        public void actionPerformed(ActionEvent e)
        {
            // deleteThis asks for confirmation before anything is removed.
            deleteThis();
        }
    };

    /**
     * The only action placed on the toolbar; it also heads the popup and selection menus.
     */
    protected Action action_exportConfigurationElement = new AbstractAction(getResourceString("EXPORT_CONFIGURATION_ELEMENT"), UIUtils.getIconImage(this, "/ch/dunes/gui/graphics/buttons/export_16x16.png"))
    {
        public void actionPerformed(ActionEvent e)
        {
            exportElement();
        }
    };

    /**
     * Enabled only when the user may edit the element, as set in validateActions.
     */
    protected Action action_moveElement = new AbstractAction(getResourceString("MOVE_CONFIGURATION_ELEMENT"), UIUtils.getIconImage(this, "/ch/dunes/gui/graphics/buttons/move_16x16.png"))
    {
        public void actionPerformed(ActionEvent e)
        {
            moveElement();
        }
    };

    protected Action action_duplicateElement = new AbstractAction(getResourceString("DUPLICATE_CONFIGURATION_ELEMENT"), UIUtils.getIconImage(this, "/ch/dunes/gui/graphics/buttons/duplicate_16x16.png"))
    {
        public void actionPerformed(ActionEvent e)
        {
            // Duplication is delegated entirely, with the viewer pane and the current element.
            Action_DuplicateConfigurationElement.duplicateConfigurationElement(getViewerPane(), getConfigurationElement());
        }
    };

    protected Action action_showVersionHistory = new AbstractAction(getResourceString("SHOW_VERSION_HISTORY"), UIUtils.getIconImage(this, "/ch/dunes/gui/graphics/buttons/showVersionHistory_16x16.png"))
    {
        public void actionPerformed(ActionEvent e)
        {
            // Creates an empty history on the element first if it has none.
            showVersionHistory();
        }
    };

    protected Action action_synchronize = new AbstractAction( getResourceString("SYNCHRONIZE_MENU"), UIUtils.getIconImage(this, "/ch/dunes/gui/graphics/buttons/synchronize_16x16.png"))
    {
        public void actionPerformed(ActionEvent e)
        {
            // A one-element collection is built because the synchronizer helper works on
            // collections of packageable items.
            Collection<IPackageable> elements = new Vector<IPackageable>();
            ((Collection) elements).add(getConfigurationElement());

            // The element's factory is cast to the client interface. validateActions enables this
            // action only for users with admin rights.
            SynchronizerHelper.synchronizeElements(getViewerPane(), elements, (IVSOFactoryClient) getConfigurationElement().getFactory());
        }
    };

    protected Action action_findReferences = new AbstractAction(getResourceString("FIND_REFERENCES"), UIUtils.getIconImage(this, "/ch/dunes/gui/graphics/buttons/magnify_16x16.png"))
    {
        public void actionPerformed(ActionEvent e)
        {
            // The reference panel is attached to the application's focused frame, not to the
            // inspector's frame.
            ApplicationFrame af = Application.getDefaultApplication().getFocusFrame();
            Object obj = getDataObject();
            // The data object must be an IModelObject, otherwise the cast throws.
            Action_DisplayReferences.displayReferencePanel(af, (IModelObject) obj);
        }
    };

    // ===============================================================
    // Constructor
    // ===============================================================

    public Controller_ConfigurationElement(Localizator local, ActionMap map)
    {
        // Only hands the localizator and action map up; widgets are created later in initialize.
        super(local, map);
    }

    // ===============================================================
    // Initializations
    // ===============================================================

    public void initialize()
    {
        // Tabs are added in a fixed order: general 0, attributes 1, events 2, access rights 3.
        // selectViewer, getSelectionContext and setSriptingTabEnabled use these indices, so
        // reordering the tabs breaks saved-context restore.
        tabInspector = UIUtils.getTabbedPane();
        tabInspector.setBackground(UIManager.getColor("title-background"));
        tabInspector.setOpaque(false);
        tabInspector.setBorder(null);

        JPanel general = createGeneralPanel();
        tabInspector.add(getResourceString("GENERAL_TAB"), general);

        JPanel attributesPane = new JPanel(new BorderLayout());
        attributesPane.setUI( new VMOLightPanelUI() );

        attributeView = new AttributesView(false);
        // This controller supplies the attribute list and name validation as delegate, and
        // receives add, modify and remove callbacks as listener.
        attributeView.setDelegate(this);
        attributeView.addAttributesViewListener(this);
        // Attribute links and per-attribute read/write editing are turned off for configuration
        // attributes.
        attributeView.setAllowAttributeLink(false);
        attributeView.setAllowReadWriteEdition(false);
        attributesPane.add(attributeView);

        logsView = new LogListPanel();
        logsView.addListPanelListener(this);

        tabInspector.add(getResourceString("ATTRIBUTES_TAB_2"), attributesPane);
        tabInspector.add(getResourceString("EVENTS_TAB"), logsView);
        // The access-rights editor comes from the superclass, which also saves and reverts it.
        tabInspector.add(getResourceString("ACCESS_RIGHTS_TAB"), getAccessRightsEditor());
    }

    private JPanel createGeneralPanel()
    {
        // Rows are laid out with GridBagLayout, with pos as the row counter: name 0, version 1,
        // allowed operations 2, description 3, filler separator 4.
        JPanel generalPanel = new JPanel(new BorderLayout());
        generalPanel.setOpaque(true);
        generalPanel.setUI( new VMOLightPanelUI() );

        JPanel centerPanel = new JPanel();
        GridBagConstraints c = new GridBagConstraints();
        GridBagLayout layout = new GridBagLayout();


        centerPanel.setLayout(layout);
        centerPanel.setOpaque(false);
        c.fill = GridBagConstraints.HORIZONTAL;


        int pos = 0;

        c.insets = new Insets(4, 2, 4, 2);
        c.weighty = 0.0;

        // The helper places the label and field in row pos; the post-increment moves the next
        // component down one row.
        tfName = ControllerHelper.createTextField(centerPanel, pos++, getResourceString("NAME_FIELD"), layout, c, null);

        vfVersion = new VersionField();

        // create button for version history
        viewVersionHistoryButton = UIUtils.getActionButton(action_showVersionHistory);

        // The version field gets the history button as an extra component beside it.
        ControllerHelper.placeSpecialComponents(centerPanel, pos++, getResourceString("VERSION_FIELD"), vfVersion, layout, c, viewVersionHistoryButton);

        operationsPanel = new OperationsPanel(0);
        operationsPanel.setEditable(false);
        operationsPanel.setShowHeader(false);
        ControllerHelper.placeSpecialComponents(centerPanel, pos++, getResourceString("ALLOWED_OPERATIONS_FIELD"), operationsPanel, layout, c, null);

        taDescription = ControllerHelper.createTextArea(centerPanel, pos++, getResourceString("DESCRIPTION"), layout, c, null);

        // This separator carries weighty 1.0 while every row above has 0.0, so it takes all spare
        // height and keeps the rows at the top. Its gridwidth of 4 spans the full row.
        JSeparator lower = new JSeparator();
        c.weightx = 1.0;
        c.gridx = 0;
        c.gridwidth = 4;
        c.fill = GridBagConstraints.NONE;
        c.weighty = 1.0;
        c.gridy = pos++;
        layout.setConstraints(lower, c);
        centerPanel.add(lower);

        generalPanel.add(centerPanel, BorderLayout.CENTER);

        return generalPanel;
    }

    /**
     * Switches tab index 1 (attributes) on or off. When it is disabled while selected, selection
     * falls back to tab 0 so it never rests on a disabled tab.
     */
    private void setSriptingTabEnabled(boolean flag)
    {
        int scriptingIndex = 1;
        tabInspector.setEnabledAt(1, flag);
        if (!flag && tabInspector.getSelectedIndex() == scriptingIndex) tabInspector.setSelectedIndex(0);
    }

    // ===============================================================
    // Updates
    // ===============================================================

    public ConfigurationElement getConfigurationElement()
    {
        // A null data object passes through as null; any other type throws ClassCastException.
        return (ConfigurationElement) getDataObject();
    }

    // ===============================================================
    // Methods for the ViewerController implementation
    // ===============================================================

    public JComponent getEditorComponent()
    {
        // The same tab pane serves as both editor and inspector.
        return tabInspector;
    }

    public JComponent getInspector()
    {
        // Both branches yield the tab pane, so the inspector looks the same with or without edit
        // permission.
        JComponent result = null;
        if (!isEditionAllowed())
            result = tabInspector;
        else
            result = tabInspector;

        return result;
    }

    private ObjectInspectorPanel getSimpleInspector()
    {
        Object obj = getDataObject();
        if (obj != null)
        {
            // The panel is looked up by the runtime class of the data object; with no data object
            // the result is null.
            return VSOInspectorFactory.getSharedFactory().getObjectInspectorPanelForClass(obj.getClass());
        }
        return null;
    }

    private void refreshSimpleInspector()
    {
        // Does nothing when there is no data object.
        ObjectInspectorPanel inspector = getSimpleInspector();
        if (inspector != null)
        {
            final Object obj = getDataObject();
            inspector.setValue(obj);
        }
    }

    public void startEdition()
    {
        // Starting an edit only unlocks the widgets; the element is not touched until
        // updateObject.
        this.setEditable(true);

    }

    public boolean validateContent()
    {
        // No checks here; the name check runs in updateObject.
        return true;
    }

    public void doSave()
    {
        // Ends attribute editing first so pending table edits reach the element before it is
        // saved.
        attributeView.endEdition();
        ConfigurationElement element = getConfigurationElement();

        // Saving has two independent phases. A version-history failure is only printed and does
        // not stop the content save below.
        try //update version history
        {
            IVSOFactory factory = (IVSOFactory) element.getFactory();
            IVersionable versionable = element;
            VersionHistory versionHistory = vfVersion.getVersionHistory();

            // The XML of the field's working history is copied into the element's own history
            // object, and the factory then persists that object.
            versionable.getVersionHistory().setXmlContent(versionHistory.getXmlContent());
            factory.updateVersionHistory(versionable.getVersionHistory());
        }
        catch (Exception e)//version history couldn't be saved
        {
            e.printStackTrace();
        }

        try {
            // The status is set to OK before saveContent, so the saved content carries it.
            updateConfigurationElementStatus();
            element.saveContent();
            element.getConfigurationElementContent().getXmlContent();
            // Access rights are saved last. Any exception in this block skips the remaining steps
            // and is reported through the viewer pane.
            saveAccessRights();
        } catch (Exception e)
        {
            getViewerPane().errorHandler(e);
        }
    }

    private void updateConfigurationElementStatus()
    {
        // Every successful save path marks the element OK.
        getConfigurationElement().setConfigStatus(ConfigurationElement.CONFIG_STATUS_OK);
    }

    public boolean isEditionAllowed()
    {
        // factory stays null when there is no element and is passed on that way.
        VSOFactoryClient factory = null;
        if(getConfigurationElement() != null)
        {
            factory = (VSOFactoryClient)getConfigurationElement().getFactory();
        }

        // Edit rights are checked before administrator mode; both are required.
        if (!AccessRightsHelper.canEdit(getConfigurationElement()))
        {
            return false;
        }

        return VSOHelper.isAdministratorMode(factory);
    }

    public void cancelEdition()
    {
        // Drops in-memory changes by invalidating the element and reloading its content, then
        // reverts edits in the access-rights editor.
        final ConfigurationElement element = getConfigurationElement();
        element.invalidate();
        element.loadContent();
        revertAccessRights();
    }

    public void updateFields()
    {
        // With no element every field keeps its previous contents.
        final ConfigurationElement element = getConfigurationElement();
        VSOFactoryClient factory = null;
        if(element != null)
        {
            factory = (VSOFactoryClient) element.getFactory();
        }

        if (element != null)
        {
            // Requests the content XML, discarding the result, before the widgets are filled.
            element.getConfigurationElementContent().getXmlContent();

            tfName.setText(element.getName());
            taDescription.setText(element.getDescription());
            vfVersion.setFactory((VSOFactoryClient) element.getFactory());
            vfVersion.setVersion(element.getVersion(), false);
            // The field receives the element's own history object; doSave later copies the field's
            // history XML back.
            vfVersion.setVersionHistory(element.getVersionHistory());
            vfVersion.setElement(element);

            // Reloading pulls attributes through getAttributes.
            attributeView.reloadAll();
            logsView.loadForOwner(element);
        }
    }

    /**
     * Returns null on success. On a duplicate name it blinks the field, returns the resource key
     * and leaves the element unchanged. If the name check itself throws, the error is reported and
     * returned, and the element is left unchanged too.
     */
    public String updateObject(Object modelObject)
    {
        // Example: if another element already uses the typed name, the field blinks,
        // "NAME_ALREADY_EXISTS" comes back, and the setters below never run.
        final ConfigurationElement element = getConfigurationElement();

        String newName = tfName.getText();

        // Check if the name is valid then set
        try
        {
            // The check gets the element itself as well as the factory and the new name.
            if (ConfigurationElementHelper.nameAlreadyExists(newName, (IVSOFactory) element.getFactory(), element))
            {
                ComponentBlinker.doBlinking(tfName, getResourceString("NAME_ALREADY_EXISTS"));
                return "NAME_ALREADY_EXISTS";
            }
        } catch (Exception e)
        {
            getViewerPane().errorHandler(e);
            // The error string is never null, so callers can tell this failure from success.
            return e.toString();
        }

        // Name, description and version are written together, and only after the check passes.
        element.setName(tfName.getText());
        element.setDescription(taDescription.getText());
        element.setVersion(vfVersion.getVersion());

        return null;
    }

    // ===============================================================
    // Implementation
    // ===============================================================

    public JComponent getInitialFocusOwner()
    {
        // Focus goes to the name field when editing starts.
        return tfName;
    }

    public void setEditable(boolean flag)
    {
        // The superclass state comes first, then the attribute view, name, description and version
        // field.
        super.setEditable(flag);
        attributeView.setEditable(flag);
        UIUtils.setComponentState(tfName, flag);
        UIUtils.setComponentState(taDescription, flag);
        vfVersion.setEnabled(flag);
    }

    private void deleteThis()
    {
        // A return of -1 from the confirmation dialog cancels the deletion with nothing changed.
        final ConfigurationElement element = getConfigurationElement();
        Frame f = UIUtils.getParentFrame(tabInspector);
        int ret = DialogHelper.confirmeDelete(f, getResourceString("POLICY_TEMPLATE"));
        if (ret == -1) return;

        final VSOFactoryClient factory = (VSOFactoryClient) element.getFactory();
        final ConfigurationElementCategory cat = element.getConfigurationElementCategory();

        try
        {
            // The server deletion runs first. Only if it succeeds is the element removed from its
            // category's local list, the viewer selection deleted, and list panels notified. A
            // failure leaves everything as it was.
            factory.deleteConfigurationElement(element);
            cat.getConfigurationElements().remove(element);
            getViewerPane().deleteCurrentSelection();
            GenericListPanel.notifyObjectDeleted(element);
        } catch (Exception e)
        {
            getViewerPane().errorHandler(e);
        }
    }

    private void exportElement()
    {
        // The stored last save location is prepended as-is to build the suggested file name.
        String filePath = Application.getDefaultApplication().getPreference("LAST_SAVE_LOCATION");

        // Example: a preference of "exports/" and element name "db" suggest "exports/db.vsoconf".
        // With no preference the suggestion is "db.vsoconf". Because the preference is joined by
        // plain concatenation, it must end with a separator to form a path.
        String fileName = "";
        if (filePath != null)
            fileName += filePath;
        fileName += getConfigurationElement().getName();
        fileName += ".";
        fileName += "vsoconf";

        // With a null path JFileChooser opens in the user's default directory.
        JFileChooser chooser = new JFileChooser(filePath);
        chooser.setSelectedFile(new File(fileName));
        chooser.addChoosableFileFilter(new ConfigurationElementFileFilter());

        // The accessory collects an owner string that is passed along to the export.
        ObfuscatorAccessory ownerChooser = new ObfuscatorAccessory(getResourceString("OBFUSCATOR_OWNER_FIELD"), getResourceString("OBFUSCATOR_OWNER_TEXT"));
        chooser.setAccessory(ownerChooser);

        // The parent frame is cast to JFrame, so the inspector must be inside one.
        JFrame parentFrame = (JFrame) UIUtils.getParentFrame(tabInspector);
        int returnVal = chooser.showSaveDialog(parentFrame);
        if (returnVal == JFileChooser.APPROVE_OPTION)
        {
            String owner = ownerChooser.getString();

            File f = chooser.getSelectedFile();

            String fName = f.getAbsolutePath();
            // Example: "a.txt" becomes "a.txt.vsoconf", while "a.vsoconf" is kept.
            if (!fName.endsWith(".vsoconf"))
            {
                fName += ".";
                fName += "vsoconf";
            }
            // Only an existing file triggers the overwrite prompt; -1 aborts before anything is
            // written.
            if (new File(fName).exists())
            {
                int ret = DialogHelper.confirmeOverwrite(parentFrame);
                if (ret == -1) return;
            }
            exportConfigurationElement(fName, owner);
            // The chosen file's directory becomes the next export's starting location.
            String dir = FileHelper.getDirectory(fName);
            Application.getDefaultApplication().setPreference("LAST_SAVE_LOCATION", dir);
        }
    }

    private void exportConfigurationElement(String path, String obfuscator)
    {
        try
        {
            XmlConfigurationElementContentWriter writer = new XmlConfigurationElementContentWriter(true);

            // Content is reloaded before serializing, so the file reflects the stored state rather
            // than unsaved edits.
            getConfigurationElement().loadContent();

            String xml = writer.getXmlContentFromConfigurationElement(getConfigurationElement());
            // FileWriter uses the platform default encoding. The finally block closes the file
            // even when the write fails.
            FileWriter fWriter =new FileWriter(path);
            try
            {
                fWriter.write(xml);
            }
            finally
            {
                fWriter.close();
            }
        }
        catch (Exception e)
        {
            // Load, serialization and I/O failures are all reported through the viewer pane and
            // not rethrown.
            getViewerPane().errorHandler(e);
        }
    }

    public void validateActions()
    {
        // Delete, move, duplicate and access-rights editing need the edit right, and synchronize
        // needs the admin right. Export, references and version history are never disabled here.
        action_deleteThis.setEnabled(AccessRightsHelper.canEdit(getConfigurationElement()));
        action_moveElement.setEnabled(AccessRightsHelper.canEdit(getConfigurationElement()));
        action_duplicateElement.setEnabled(AccessRightsHelper.canEdit(getConfigurationElement()));
        action_synchronize.setEnabled(AccessRightsHelper.canAdmin(getConfigurationElement()));
        action_editAccessRights.setEnabled(AccessRightsHelper.canEdit(getConfigurationElement()));
    }

    public void navigateElement(Object element)
    {
        // Navigation just changes the viewer selection to the given object.
        VSOViewerHelper.setSelectedObject(getViewerPane(), element);
    }

    public Object resetPolicyItem(PolicyGenericEditionPanel editionPanel, PolicyItemObject pi)
    {
        // Configuration elements have no policy items, so null is returned for any input.
        return null;
    }

    // ===============================================================
    // Move Configuration Element
    // ===============================================================

    private void moveElement()
    {
        // Flow: let the user pick a target category, recheck it, then move the element locally and
        // on the server, refresh both categories and reselect the element.
        ConfigurationElement element = getConfigurationElement();
        // The focused window parents the chooser and any refusal dialog.
        final Window win = FocusManager.getCurrentManager().getFocusedWindow();

        VSOFactoryClient factory = (VSOFactoryClient) element.getFactory();
        final ConfigurationElementCategory oldParent = element.getConfigurationElementCategory();
        try
        {
            // The chooser tree is rooted at the factory's server object.
            ServerDunesObject root = factory.getServerObject();
            ViewerView view = ConfigurationViewerView.createChooserView(root);

            // only editable categories other than the current parent can be chosen
            ViewerViewChooserAdaptor adaptor = new ViewerViewChooserAdaptor()
            {
                public boolean isSelectable(ViewerViewChooser chooser, Object object)
                {
                    if (object instanceof ConfigurationElementCategory)
                    {
                        ConfigurationElementCategory cat = (ConfigurationElementCategory) object;
                        // Compared by reference, so only the current parent instance itself is
                        // excluded.
                        if (cat != oldParent)
                        {
                            return AccessRightsHelper.canEdit(cat);
                        }
                    }
                    return false;
                }
                                                                   
            };
            // The current parent is preselected; a null result means the user cancelled.
            ConfigurationElementCategory targetCategory = (ConfigurationElementCategory) ViewerViewChooser.showChooser(win, view, adaptor, oldParent);
            if (targetCategory == null) return;

            // The target is checked again with canBeMoved, besides the chooser's own filter.
            if (canBeMoved(element, targetCategory))
            {
                // The element leaves the old category's local list before its category reference
                // changes, and the change is then persisted. The target is invalidated so it
                // reloads with the element, and both categories are reported modified so their
                // views refresh.
                element.getConfigurationElementCategory().getConfigurationElements().remove(element);
                element.setConfigurationElementCategory(targetCategory);
                factory.updateConfigurationElementOnly(element);
                targetCategory.invalidate();
                getViewerPane().didModifyObject(oldParent);
                getViewerPane().didModifyObject(targetCategory);

                // The selection is reset to the moved element in its new place.
                ViewerSelection selection = new ViewerSelection(null, element, null);
                getViewerPane().setSelection(selection);
            }
            else
            {
                DialogHelper.notAllowed(win, getResourceString("CONFIGURATION_ELEMENT_CANNOT_BE_MOVED"));
            }
        }
        catch (Exception e)
        {
            getViewerPane().errorHandler(e);
        }
    }

    private boolean canBeMoved(ConfigurationElement moving, ConfigurationElementCategory target)
    {
        // A target that already lists the element is refused.
        if (target.getConfigurationElements().contains(moving))
        {
            return false;
        }
        else
        {
            if (target == null)
            {
                VSOFactoryClient factory = (VSOFactoryClient) moving.getFactory();
                ServerDunesObject root = null;
                try
                {
                    root = factory.getServerObject();
                }
                catch (Exception ex) { root = null; }
                if (root != null)
                {
                    return AccessRightsHelper.canEdit(root);
                }
                else
                {
                    return false;
                }
            }
            else
            {
                // Otherwise the decision rests on edit rights for the target category.
                return  AccessRightsHelper.canEdit(target);
            }
        }
    }

    public void showVersionHistory()
    {
        // A missing history is replaced by an empty one stored on the element, so later calls
        // reuse it. The dialog is parented to the inspector's frame.
        VersionHistoryListPanel versionHistoryListPanel = new VersionHistoryListPanel();
        if (getConfigurationElement().getVersionHistory() == null)
        {
            getConfigurationElement().setVersionHistory(new VersionHistory(""));
        }
        versionHistoryListPanel.setElements(getConfigurationElement().getVersionHistory().getVersionHistoryItems());
        versionHistoryListPanel.showMeInDialog((JFrame) UIUtils.getParentFrame(getInspector()));
    }

    public void selectViewer(String name)
    {
        int result = 0;
        // Names map to tab indices: "attribute" 1, "general" 0, "permission" 3. Any other name
        // leaves the selection unchanged, and the events tab has no name.
        if (name.equals("attribute"))
        {
            tabInspector.setSelectedIndex(1);
        }
        else if (name.equals("general"))
        {
            tabInspector.setSelectedIndex(0);
        }
        else if (name.equals("permission"))
        {
            tabInspector.setSelectedIndex(3);
        }
    }

    public void selectSubElement(String context, Object toSelect)
    {
        // Only the context is used, as a tab name; the object to select is not passed on.
        selectViewer(context);
    }

    /**
     * Any index other than 0, 1 and 3 falls back to "general".
     */
    public ViewerControllerContext getSelectionContext()
    {
        // Example: with the events tab (index 2) selected, "general" is reported, so restoring the
        // context opens the general tab.
        int index = tabInspector.getSelectedIndex();

        String tabName = "general";
        switch (index)            {
        case 0:
            tabName = "general";
            break;
		case 1:
            tabName = "attribute";
            break;
		case 3:
            tabName = "permission";
            break;
        default:
            break;
        }
        // Stored under the "tab" key, which setSelectedContext reads back.
        return new ViewerControllerContext("tab", tabName);
    }

    public void setSelectedContext(ViewerControllerContext context)
    {
        // The tab entry is applied first. A "key" entry then forces the attributes tab and selects
        // the attribute with that name; navigateConfigurationElement builds such contexts.
        String tabName = context.getStringValue("tab");
        if (tabName != null)
        {
            selectViewer(tabName);
        }
        String keyValue = context.getStringValue("key");
        if (keyValue != null)
        {
            selectViewer("attribute");
            attributeView.setSelectedAttributeNamed(keyValue);
        }
    }

    public JToolBar getToolBar()
    {
        // Created on the first call; later calls return the same toolbar.
        if (toolBar == null)
        {
            toolBar = UIUtils.createToolBar();
            toolBar.add(createToolBarButton(action_exportConfigurationElement));
        }
        return toolBar;
    }

    public JPopupMenu getPopupMenu()
    {
        // Built once. The items share the Action objects, so enabling changes made in
        // validateActions show up here.
        if (popupMenu == null)
        {
            popupMenu = UIUtils.getContextualMenu();
            popupMenu.add(UIUtils.getMenuItem(action_exportConfigurationElement, null));
            popupMenu.add(UIUtils.getMenuItem(action_moveElement, null));
            popupMenu.add(UIUtils.getMenuItem(action_duplicateElement, null));
            popupMenu.add(UIUtils.getMenuSeparator());
            popupMenu.add(UIUtils.getMenuItem(action_findReferences, null));
            popupMenu.add(UIUtils.getMenuItem(action_showVersionHistory, null));
            popupMenu.add(UIUtils.getMenuSeparator());
            popupMenu.add(UIUtils.getMenuItem(action_deleteThis, null));
            popupMenu.add(UIUtils.getMenuSeparator());
            popupMenu.add(UIUtils.getMenuItem(action_synchronize, null));
            popupMenu.add(UIUtils.getMenuSeparator());
            popupMenu.add(UIUtils.getMenuItem(action_editAccessRights, null));
            // The edit action is supplied by the superclass.
            popupMenu.add(UIUtils.getMenuItem(getEditAction(), null));
        }
        return popupMenu;
    }

    public JComponent[] getSelectionMenuItems()
    {
        if (menuItems == null)
        {
            // Same actions and grouping as the popup menu; each "sep" string marks a separator for
            // MenuHelper.
            menuItems = MenuHelper.createMenuItems(
                new Object[] {
                    action_exportConfigurationElement, action_moveElement, action_duplicateElement,
                    "sep", action_findReferences, action_showVersionHistory,
                    "sep", action_deleteThis,
                    "sep", action_synchronize,
                    "sep", action_editAccessRights, getEditAction()
                });
        }
        return menuItems;
    }

    // ===============================================================
    // >>>>>>>> AttributesViewDelegate Interface
    // ===============================================================

    public List<? extends Attribute> getAttributes(AttributesView view)
    {
        // Returns null when there is no element; otherwise the element's attribute list through a
        // raw cast.
        if (getConfigurationElement() != null)
        {
            return (List) getConfigurationElement().getAttributes();
        }
        return null;
    }

    public IVSOFactoryClient getFactory(AttributesView view)
    {
        // The factory of the current element, cast to the client interface.
        return (IVSOFactoryClient) getConfigurationElement().getFactory();
    }

    public boolean isAttributeNameValid(IParameter original, String newName)
    {
        if (getConfigurationElement() != null)
        {
            // Validity comes from the element's own duplicate check; with no element every name is
            // accepted.
            return getConfigurationElement().checkDuplicateAttributeName(original, newName);
        }
        return true;
    }


    // ===============================================================
    // >>>>>>>> AttributesViewListener Interface
    // ===============================================================

    public void didAddAttribute(AttributesView view,Attribute attrib)
    {

    }

    /**
     * Attribute add, modify and remove callbacks need no handling in this controller.
     */
    public void didModifyAttribute(AttributesView view, Attribute attrib, Attribute oldValue)
    {

    }

    public void didRemoveAttribute(AttributesView view, Attribute[] attrib)
    {

    }

    public boolean navigateConfigurationElement(AttributesView view, ConfigurationElement element, String key)
    {
        if (element != null)
        {
            // The selection carries the attribute name under "key", which setSelectedContext turns
            // into opening the attributes tab and selecting that attribute.
            final ViewerSelection selection = new ViewerSelection("configuration", element, new ViewerControllerContext("key", key));
            getViewerPane().setSelection(selection);
            return true;
        }
        // A null element is not navigated and returns false.
        return false;
    }

    // ===============================================================
    // ListPanelListener Interface
    // ===============================================================

    public void listPanelSelectionChanged(ListPanelEvent e){}

    public void listPanelDidSelect(ListPanelEvent e)
    {
        // Selections are ignored while the focus frame is in edit mode, so the viewer selection
        // stays on the edited object.
        if(Application.getDefaultApplication().getFocusFrame().isEditing())
        {
            return;
        }
        
        final Object target = e.getElement();

        // For a log event, the originator URI is parsed and its id looked up as a workflow token,
        // which is selected if found. A null or empty URI does nothing.
        if (target instanceof LogEvent)
        {
            try
            {
                IModelObject mo = (IModelObject) getDataObject();
                String uriString = ((LogEvent) target).getOriginatorUri();
                if (uriString != null && uriString.length() > 0)
                {
                    URI uri = new URI(uriString);
                    Object pol = ((VSOFactoryClient) mo.getFactory()).getWorkflowTokenForId(uri.getId());
                    if (pol != null)
                    {
                        VSOViewerHelper.setSelectedObject(getViewerPane(), pol);
                    }
                }
            }
            catch (Exception e1)
            {
               // URI parsing and lookup failures go to the viewer pane's error handler.
               getViewerPane().errorHandler(e1);
            }
        }
        else
            if (target != null)
            {
                // Any other non-null element is selected directly in the viewer.
                VSOViewerHelper.setSelectedObject(getViewerPane(), target);
            }
    }
}
