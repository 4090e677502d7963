/*
 * Drives the inspector for the root object's configuration elements: a tabbed pane with a
 * configuration-element list and an access-rights editor. initialize must run before updateFields.
 * updateFields gives the root's factory to the list and reloads whichever tab is selected, and
 * switching tabs reloads too. Selecting a list entry moves the viewer's selection to that object,
 * and log events are resolved through their originator URI. One action, offered on the toolbar,
 * the popup menu and the selection menu, creates a new top-level category after a duplicate-name
 * check. Save and cancel act only on the access rights, through saveAccessRights and
 * revertAccessRights.
 */
package ch.dunes.vso.app.controller;

import ch.dunes.gui.StringChooser;
import ch.dunes.gui.UIUtils;
import ch.dunes.gui.application.Application;
import ch.dunes.gui.viewer.MenuHelper;
import ch.dunes.gui.viewer.ViewerControllerContext;
import ch.dunes.model.ServerDunesObject;
import ch.dunes.model.URIGenerator;
import ch.dunes.model.ar.AccessRightsHelper;
import ch.dunes.model.client.VSOFactoryClient;
import ch.dunes.model.configuration.ConfigurationElementCategory;
import ch.dunes.model.dunes.LogEvent;
import ch.dunes.model.type.ConvertorContext;
import ch.dunes.util.Localizator;
import ch.dunes.util.URI;
import ch.dunes.vso.app.DialogHelper;
import ch.dunes.vso.app.views.VSOViewerHelper;
import ch.dunes.vso.list.ConfigurationElementFinderListPanel;
import ch.dunes.vso.list.GenericListPanel;
import ch.dunes.vso.list.ListPanelEvent;
import ch.dunes.vso.list.ListPanelListener;

import java.awt.Component;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.util.Collection;
import java.util.Iterator;
import java.util.NoSuchElementException;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.JComponent;
import javax.swing.JPopupMenu;
import javax.swing.JTabbedPane;
import javax.swing.JToolBar;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class Controller_Root_ConfigurationElement extends AccessRightsOwnerController implements ListPanelListener {

    /**
     * Created in initialize; getInspector and getEditorComponent return null before that.
     */
    private JTabbedPane tabInspector;
    private ConfigurationElementFinderListPanel configurationElementList;
    private JPopupMenu popupMenu;
    private JComponent[] menuItems;
    private JToolBar toolBar;

    public Controller_Root_ConfigurationElement(Localizator local, ActionMap map) {
        super(local, map);
    }

    public void initialize() {
        tabInspector = UIUtils.getTabbedPane();
        tabInspector.setBackground(UIManager.getColor("title-background"));
        tabInspector.setOpaque(false);
        tabInspector.setBorder(null);

        configurationElementList = new ConfigurationElementFinderListPanel();
        configurationElementList.addListPanelListener(this);
        tabInspector.add(getResourceString("CONFIGURATIONS"), configurationElementList);

        tabInspector.add(getResourceString("ACCESS_RIGHTS_TAB"), getAccessRightsEditor());

        // A listener on the model fires on every change of selected index, so each switch of tab
        // restarts the newly shown list panel.
        tabInspector.getModel().addChangeListener(new ChangeListener() {

            public void stateChanged(ChangeEvent e) {
                reloadTab();
            }
        });
    }

    /**
     * Only GenericListPanel tabs get startup called; the access-rights tab is left as it is. This
     * runs after every tab switch and at the end of each updateFields.
     */
    protected void reloadTab() {
        Component cmp = tabInspector.getSelectedComponent();
        if (cmp instanceof GenericListPanel) {
            ((GenericListPanel) cmp).startup();
        }
    }

    /**
     * With a root, the list receives the root's factory; without one, its elements are cleared
     * with null. In both cases the current tab is reloaded afterwards, so a visible list panel
     * starts up again with the new state.
     */
    public void updateFields() {
        ServerDunesObject root = getRootObject();

        if (root != null) {
            configurationElementList.setVSOFactory((VSOFactoryClient) root.getFactory());
        } else {
            configurationElementList.setElements(null);
        }
        reloadTab();
    }

    public JComponent getInspector() {
        return tabInspector;
    }

    /**
     * Prompts for a name, with the localized NEW_CATEGORY text as the default; a null choice does
     * nothing.
     */
    private void addConfigurationElementCategory() {
        Frame f = UIUtils.getParentFrame(tabInspector);
        String choice = StringChooser.chooseString(f, getResourceString("CATEGORY_NAME_TITLE"), getResourceString("NAME_FIELD"), getResourceString("NEW_CATEGORY"));
        if (choice != null) {
            ServerDunesObject root = getRootObject();
            // The action is disabled when there is no data object, so root is non-null whenever
            // this runs through the action.
            Collection col = root.getRootConfigurationElementCategorys();
            Iterator iter = col.iterator();
            while (iter.hasNext()) {
                ConfigurationElementCategory cat = (ConfigurationElementCategory) iter.next();
                // String equals makes the duplicate check case-sensitive: "Mail" and "mail" can
                // both exist. On a match a dialog is shown and nothing is created.
                if (cat.getName().equals(choice)) {
                    DialogHelper.elementAlreadyExist(f);
                    return;
                }
            }

            VSOFactoryClient factory = (VSOFactoryClient) root.getFactory();
            // The category is built locally with a null second argument and then replaced by the
            // object the server returns from the insert. Only that returned object is added to the
            // root's collection and selected in the viewer. If the insert throws, nothing is added
            // and the error goes to the viewer pane.
            ConfigurationElementCategory newCategory = new ConfigurationElementCategory(root.getFactory(), null);
            newCategory.setName(choice);
            try {
                newCategory = factory.insertConfigurationElementCategory(newCategory);
                root.getRootConfigurationElementCategorys().add(newCategory);

                getViewerPane().insertObjectInSelection(newCategory, true);
            } catch (Exception e) {
                getViewerPane().errorHandler(e);
            }
        }
    }

    public ServerDunesObject getRootObject() {
        return (ServerDunesObject) getDataObject();
    }

    /**
     * Ignored while the focused frame is editing, so clicks in the list cannot move the selection
     * away during an edit.
     */
    public void listPanelDidSelect(ListPanelEvent e) {
        if (Application.getDefaultApplication().getFocusFrame().isEditing()) {
            return;
        }
        Object target = e.getElement();
        if (target != null) {
            Object toSelect = target;
            // A log event is replaced by the object its originator URI resolves to. With no URI,
            // the event itself is selected. If the URI resolves to nothing, or on an unexpected
            // error, nothing is selected.
            if (toSelect instanceof LogEvent) {
                String uriStr = ((LogEvent) toSelect).getOriginatorUri();

                if (uriStr != null) {
                    try {
                        toSelect = URIGenerator.fromUri(new URI(uriStr), getRootObject().getFactory(), ConvertorContext.REMOTE_CONTEXT);
                    } catch (NoSuchElementException ex) {
                        toSelect = null;
                    } catch (Exception ex) {
                        toSelect = null;
                        getViewerPane().errorHandler(ex);
                    }
                }
            }

            if (toSelect != null) {
                VSOViewerHelper.setSelectedObject(getViewerPane(), toSelect);
            }
        }
    }

    public void listPanelSelectionChanged(ListPanelEvent e) {
    }

    public JComponent getEditorComponent() {
        return tabInspector;
    }

    /**
     * Edition only switches on the inherited editable state; the access-rights editor is the part
     * that can change, and doSave persists it.
     */
    public void startEdition() {
        setEditable(true);
    }

    public boolean validateContent() {
        return true;
    }

    public void doSave() {
        try {
            saveAccessRights();
        } catch (Exception e) {
            getViewerPane().errorHandler(e);
        }
    }

    /**
     * Editing depends only on the edit right over the root object.
     */
    public boolean isEditionAllowed() {
        return AccessRightsHelper.canEdit(getRootObject());
    }

    public void cancelEdition() {
        revertAccessRights();
    }

    public String updateObject() {
        return null;
    }

    public String fillObject(Object modelObject) {
        return null;
    }

    public JComponent getInitialFocusOwner() {
        return getAccessRightsEditor();
    }

    /**
     * Both actions use the same edit check. With no data object both are disabled, which keeps
     * addConfigurationElementCategory from running with a null root.
     */
    public void validateActions() {
        if (getDataObject() != null) {
            action_addConfigurationElementCategory.setEnabled(AccessRightsHelper.canEdit(getRootObject()));
            action_editAccessRights.setEnabled(AccessRightsHelper.canEdit(getRootObject()));
        } else {
            action_addConfigurationElementCategory.setEnabled(false);
            action_editAccessRights.setEnabled(false);
        }
    }

    public ViewerControllerContext getSelectionContext() {
        return null;
    }

    /**
     * A value of -1 keeps the current tab. Tabs were added in order, so 0 is the configuration
     * list and 1 is access rights; any other index makes setSelectedIndex throw. Changing the tab
     * also triggers reloadTab through the model listener.
     */
    public void setSelectedContext(ViewerControllerContext context) {
        int tab = context.getIntegerValue("tab");
        if (tab != -1) {
            tabInspector.setSelectedIndex(tab);
        }
    }

    public String updateObject(Object data) {
        return null;
    }

    /**
     * Built once on first request, holding a single button for the add-category action.
     */
    public JToolBar getToolBar() {
        if (toolBar == null) {
            toolBar = UIUtils.createToolBar();
            toolBar.add(createToolBarButton(action_addConfigurationElementCategory));
        }
        return toolBar;
    }

    /**
     * Built once; the edit-access-rights and edit actions come from the base controller.
     */
    public JPopupMenu getPopupMenu() {
        if (popupMenu == null) {
            popupMenu = UIUtils.getContextualMenu();
            popupMenu.add(UIUtils.getMenuItem(action_addConfigurationElementCategory, null));
            popupMenu.add(UIUtils.getMenuSeparator());
            popupMenu.add(UIUtils.getMenuItem(action_editAccessRights, null));
            popupMenu.add(UIUtils.getMenuItem(getEditAction(), null));
        }
        return popupMenu;
    }

    /**
     * The resource string and icon are looked up while this field is initialized, which is after
     * the superclass constructor has run.
     */
    protected Action action_addConfigurationElementCategory = new AbstractAction(getResourceString("ADD_CONFIGURATION_ELEMENT_CATEGORY"), UIUtils.getIconImage(this,
            "/ch/dunes/gui/graphics/buttons/newConfigCategory_16x16.png")) {

        public void actionPerformed(ActionEvent e) {
            addConfigurationElementCategory();
        }
    };

    public JComponent[] getSelectionMenuItems() {
        if (menuItems == null) {
            // Follows the same order as the popup menu, with "sep" where the popup has its
            // separator; the array is built once and cached.
            menuItems = MenuHelper.createMenuItems(new Object[] { action_addConfigurationElementCategory, "sep", action_editAccessRights, getEditAction() });
        }
        return menuItems;
    }
}
