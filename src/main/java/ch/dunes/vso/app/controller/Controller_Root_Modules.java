/*
 * Drives the inspector for the root's script modules: a tabbed pane with a script-module list and
 * an access-rights editor. updateFields passes the root's factory to the list. Choosing a list
 * entry moves the viewer's selection to that entry unless an edit is in progress. An add action,
 * on the toolbar, the popup menu and the selection menu, creates a new top-level module category
 * after a case-sensitive duplicate-name check. Editing needs edit rights on the root plus server
 * permission for updateScriptModuleOnly, while the access-rights action needs admin rights; save
 * and cancel affect only the access rights.
 */
package ch.dunes.vso.app.controller;

import ch.dunes.gui.StringChooser;
import ch.dunes.gui.UIUtils;
import ch.dunes.gui.application.Application;
import ch.dunes.gui.viewer.MenuHelper;
import ch.dunes.gui.viewer.ViewerControllerContext;
import ch.dunes.model.ServerDunesObject;
import ch.dunes.model.ar.AccessRightsHelper;
import ch.dunes.model.client.VSOFactoryClient;
import ch.dunes.model.dunes.ScriptModuleCategory;
import ch.dunes.util.Localizator;
import ch.dunes.vso.app.DialogHelper;
import ch.dunes.vso.app.views.VSOViewerHelper;
import ch.dunes.vso.list.ListPanelEvent;
import ch.dunes.vso.list.ListPanelListener;
import ch.dunes.vso.list.ScriptModuleFinderListPanel;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.util.Collection;
import java.util.Iterator;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTabbedPane;
import javax.swing.JToolBar;
import javax.swing.UIManager;

public class Controller_Root_Modules extends AccessRightsOwnerController implements ListPanelListener {

    /**
     * Created in initialize; every accessor returns null until then.
     */
    private JTabbedPane tabInspector;

    private ScriptModuleFinderListPanel scriptModuleList;

    private JPopupMenu popupMenu;

    private JToolBar toolBar;

    private JComponent[] menuItems;

    public Controller_Root_Modules(Localizator local, ActionMap map) {
        super(local, map);
    }

    /**
     * Tabs are added in order, so the script-module list is index 0 and access rights index 1. No
     * change listener is installed, so switching tabs triggers nothing here.
     */
    public void initialize() {
        tabInspector = UIUtils.getTabbedPane();
        tabInspector.setBackground(UIManager.getColor("title-background"));
        tabInspector.setOpaque(false);
        tabInspector.setBorder(null);

        createGeneralPanel();

        scriptModuleList = new ScriptModuleFinderListPanel();
        scriptModuleList.addListPanelListener(this);
        tabInspector.add(getResourceString("SCRIPT_MODULE_TAB"), scriptModuleList);

        tabInspector.add(getResourceString("ACCESS_RIGHTS_TAB"), getAccessRightsEditor());
    }

    private JPanel createGeneralPanel() {
        JPanel generalPanel = new JPanel(new BorderLayout());
        generalPanel.setBackground(UIUtils.dunesControlBackground);
        generalPanel.setOpaque(true);
        return generalPanel;
    }

    /**
     * Does nothing without a root object, so the list keeps whatever factory it was given last.
     */
    public void updateFields() {
        if (getRootObject() != null) {
            scriptModuleList.setVSOFactory((VSOFactoryClient) getRootObject().getFactory());
        }
    }

    public JComponent getInspector() {
        return tabInspector;
    }

    public ServerDunesObject getRootObject() {
        return (ServerDunesObject) getDataObject();
    }

    private void addScriptModuleCategory() {
        Frame f = UIUtils.getParentFrame(tabInspector);
        // The default name is the localized NEW_MODULE_ACTION text; a null choice does nothing.
        String choice = StringChooser.chooseString(f, getResourceString("MODULE_NAME_TITLE"), getResourceString("NAME_FIELD"), getResourceString("NEW_MODULE_ACTION"));
        if (choice != null) {
            ServerDunesObject root = getRootObject();
            Collection col = root.getRootScriptModuleCategorys();
            Iterator iter = col.iterator();
            while (iter.hasNext()) {
                ScriptModuleCategory cat = (ScriptModuleCategory) iter.next();
                // Names are compared with equals, so the check is case-sensitive and stops at the
                // first match, showing the already-exists dialog.
                if (cat.getName().equals(choice)) {
                    DialogHelper.elementAlreadyExist(f);
                    return;
                }
            }

            VSOFactoryClient factory = (VSOFactoryClient) root.getFactory();
            // Created locally with a null second argument, then replaced by the object the server
            // insert returns. Only that returned object is added to the root's collection and
            // selected. An insert failure adds nothing and goes to the error handler.
            ScriptModuleCategory newCategory = new ScriptModuleCategory(root.getFactory(), null);
            newCategory.setName(choice);
            try {
                newCategory = factory.insertScriptModuleCategory(newCategory);
                root.getRootScriptModuleCategorys().add(newCategory);

                getViewerPane().insertObjectInSelection(newCategory, true);
            } catch (Exception e) {
                getViewerPane().errorHandler(e);
            }
        }
    }

    /**
     * Returns at once while the focused frame is editing; otherwise any non-null element becomes
     * the viewer's selection.
     */
    public void listPanelDidSelect(ListPanelEvent e) {
        if (Application.getDefaultApplication().getFocusFrame().isEditing()) {
            return;
        }
        Object target = e.getElement();
        if (target != null) {
            VSOViewerHelper.setSelectedObject(getViewerPane(), target);
        }
    }

    public void listPanelSelectionChanged(ListPanelEvent e) {

    }

    public JComponent getEditorComponent() {
        return tabInspector;
    }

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
     * Returns true only when both checks pass: access rights allow editing, and
     * checkIfMethodAllowed does not throw. Any exception from that call counts as not allowed.
     * Example: a user with edit rights but no permission for updateScriptModuleOnly gets false.
     */
    public boolean isEditionAllowed() {
        boolean ok = AccessRightsHelper.canEdit(getRootObject());
        if (ok) {
            VSOFactoryClient factory = (VSOFactoryClient) getRootObject().getFactory();
            try {
                factory.checkIfMethodAllowed("updateScriptModuleOnly");
            } catch (Exception ex) {
                ok = false;
            }
        }
        return ok;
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
     * Every validation reruns the full edit check, server call included, for the add action. The
     * access-rights action needs admin rights instead of edit rights.
     */
    public void validateActions() {
        action_addScriptModuleCategory.setEnabled(isEditionAllowed());
        action_editAccessRights.setEnabled(AccessRightsHelper.canAdmin(getRootObject()));
    }

    public ViewerControllerContext getSelectionContext() {
        return null;
    }

    public void setSelectedContext(ViewerControllerContext context) {

    }

    public String updateObject(Object data) {
        return null;
    }

    public JToolBar getToolBar() {
        if (toolBar == null) {
            toolBar = UIUtils.createToolBar();
            toolBar.add(createToolBarButton(action_addScriptModuleCategory));
        }
        return toolBar;
    }

    public JPopupMenu getPopupMenu() {
        if (popupMenu == null) {
            popupMenu = UIUtils.getContextualMenu();
            popupMenu.add(UIUtils.getMenuItem(action_addScriptModuleCategory, null));
            popupMenu.add(UIUtils.getMenuSeparator());
            popupMenu.add(UIUtils.getMenuItem(action_editAccessRights, null));
            popupMenu.add(UIUtils.getMenuItem(getEditAction(), null));
        }
        return popupMenu;
    }

    /**
     * Private and initialized during construction, after the superclass constructor has run, so
     * its label and icon are resolved then.
     */
    private Action action_addScriptModuleCategory = new AbstractAction(getResourceString("ADD_MODULE"), UIUtils.getIconImage(this,
            "/ch/dunes/gui/graphics/buttons/newActionModule_16x16.png")) {

        public void actionPerformed(ActionEvent e) {
            addScriptModuleCategory();
        }
    };

    public JComponent[] getSelectionMenuItems() {
        if (menuItems == null) {
            // Follows the popup menu's order, with "sep" where the popup has its separator; built
            // once and cached.
            menuItems = MenuHelper.createMenuItems(new Object[] { action_addScriptModuleCategory, "sep", action_editAccessRights, getEditAction() });
        }
        return menuItems;
    }
}
