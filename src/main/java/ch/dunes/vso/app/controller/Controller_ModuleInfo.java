/*
 * Shows a read-only view of a plugin module's ModuleInfo: one tab with its name, version and
 * description above an execution log for that module. The UI is built on the first
 * getEditorComponent call. After that, updateFields copies the current data object into the fields
 * and points the log at the module's server-side reference. Editing, saving and locking are
 * no-ops, so the view never writes anything back. When a JVM system property is true, a popup menu
 * and a selection menu item offer an action that prompts for a string and sends it to the module
 * through the server factory.
 */
package ch.dunes.vso.app.controller;

import ch.dunes.gui.ControllerHelper;
import ch.dunes.gui.StringChooser;
import ch.dunes.gui.UIUtils;
import ch.dunes.gui.plaf.VMOLightPanelUI;
import ch.dunes.gui.viewer.MenuHelper;
import ch.dunes.gui.viewer.VetoableEditionException;
import ch.dunes.gui.viewer.ViewerControllerContext;
import ch.dunes.gui.viewer.defaults.DefaultViewerController;
import ch.dunes.model.ServerDunesObject;
import ch.dunes.model.client.IVSOFactoryClient;
import ch.dunes.model.client.VSOFactoryClient;
import ch.dunes.model.sdk.ModuleInfo;
import ch.dunes.util.Localizator;
import ch.dunes.vso.app.execlog.ExecutionLogView;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSeparator;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JToolBar;

public class Controller_ModuleInfo extends DefaultViewerController {

    private JTextArea taDescription;

    private JTextField tfName;

    private JTextField tfVersion;

    private JTabbedPane tabbedPane;

    /**
     * Server root object, set once in the constructor; its factory is cast to the client
     * interfaces for the debug command and the log reference.
     */
    private ServerDunesObject root;

    /**
     * Created in createGeneralPanel, so it stays null until getEditorComponent has run;
     * updateFields depends on that order.
     */
    private ExecutionLogView execLogView;

    private JPopupMenu popupMenu;

    /**
     * Built on first request by getSelectionMenuItems and reused afterwards.
     */
    private JComponent[] menuItems;

    public Controller_ModuleInfo(Localizator local, ActionMap map, ServerDunesObject root) {
        super(local, map);
        this.root = root;
    }

    /**
     * Builds the tabbed pane only on the first call and returns the same instance afterwards, so
     * the text fields and log view are created exactly once.
     */
    public JComponent getEditorComponent() {
        if (tabbedPane == null) {
            createUI();
        }
        return tabbedPane;
    }

    private void createUI() {
        tabbedPane = UIUtils.getTabbedPane();
        tabbedPane.setOpaque(false);

        tabbedPane.add(getResourceString("GENERAL_TAB"), createGeneralPanel());
    }

    private JPanel createGeneralPanel() {

        JPanel generalPanel = new JPanel(new BorderLayout());
        generalPanel.setUI(new VMOLightPanelUI());
        generalPanel.setOpaque(true);

        JPanel centerPanel = new JPanel();
        GridBagConstraints c = new GridBagConstraints();
        GridBagLayout layout = new GridBagLayout();
        centerPanel.setLayout(layout);
        centerPanel.setOpaque(false);

        // Static fields
        c.fill = GridBagConstraints.HORIZONTAL;
        // Row counter shared by the helper calls: name takes row 0, version row 1, description row
        // 2 and the separator row 3.
        int pos = 0;

        c.insets = new Insets(4, 2, 4, 2);
        c.weighty = 0.0;

        tfName = ControllerHelper.createTextField(centerPanel, pos++, getResourceString("NAME_FIELD"), layout, c, null);
        tfVersion = ControllerHelper.createTextField(centerPanel, pos++, getResourceString("VERSION_FIELD"), layout, c, null);
        taDescription = ControllerHelper.createTextArea(centerPanel, pos++, getResourceString("DESCRIPTION"), layout, c, null);

        JSeparator lower = new JSeparator();
        // The separator gets weighty 1 so it takes any extra vertical space in the grid, keeping
        // the three fields packed at the top; it spans four grid columns.
        c.weightx = 1;
        c.gridx = 0;
        c.gridwidth = 4;
        c.fill = GridBagConstraints.NONE;
        c.weighty = 1;
        c.gridy = pos++;
        layout.setConstraints(lower, c);
        centerPanel.add(lower);

        // Placed north so the fields keep their natural height while the execution log fills the
        // remaining center space.
        generalPanel.add(centerPanel, BorderLayout.NORTH);

        execLogView = new ExecutionLogView();

        generalPanel.add(execLogView, BorderLayout.CENTER);
        return generalPanel;
    }

    private IVSOFactoryClient getFactory() {
        return (IVSOFactoryClient) root.getFactory();
    }

    /**
     * Always false, so the viewer offers no editing; together with the empty doSave and lock stubs
     * this keeps the view read-only.
     */
    public boolean isEditionAllowed() {
        return false;
    }

    public ViewerControllerContext getSelectionContext() {
        return null;
    }

    public void setSelectedContext(ViewerControllerContext context) {}

    public String updateObject(Object data) {
        return null;
    }

    /**
     * Writes into tfName and execLogView without null checks, so createUI must have run first. The
     * log reference is the prefix "__SDKModule/" plus the module name, e.g. module "mail" gives
     * "__SDKModule/mail". A null data object leaves the previous contents in place.
     */
    public void updateFields() {
        ModuleInfo mi = (ModuleInfo) getDataObject();
        if (mi != null) {
            tfName.setText(mi.getModuleName());
            tfVersion.setText(mi.getModuleVersion());
            taDescription.setText(mi.getModuleDescription());

            VSOFactoryClient factory = (VSOFactoryClient) root.getFactory();
            execLogView.setReference(factory, "__SDKModule/" + mi.getModuleName());
        }
    }

    /**
     * The flag is ignored: all three fields are put in the disabled state on every call.
     */
    public void setEditable(boolean flag) {
        UIUtils.setComponentState(tfName, false);
        UIUtils.setComponentState(tfVersion, false);
        UIUtils.setComponentState(taDescription, false);
    }

    public void doSave() {
        // Nothing
    }

    public void initialize() {
    }

    public void validateActions() {
    }

    public JToolBar getToolBar() {
        return null;
    }

    public JPopupMenu getPopupMenu() {
        // Boolean.getBoolean is true only when the system property equals "true", ignoring case.
        // The property is checked on every call, but the menu is built once and then cached.
        if (Boolean.getBoolean("com.vmware.ui.plugin-debug-enable")) {
            if (popupMenu == null) {
                popupMenu = UIUtils.getContextualMenu();
                popupMenu.add(UIUtils.getMenuItem(action_sendDebugCommand, null));
            }
            return popupMenu;
        } else {
            return null;
        }
    }

    /**
     * This field initializer runs before the constructor body assigns root, so root must only be
     * read inside actionPerformed, when the action fires.
     */
    protected Action action_sendDebugCommand = new AbstractAction("Send debug command...", UIUtils.getIconImage(this,
            "/ch/dunes/gui/graphics/buttons/inventorySendDebugCommand_16x16.png")) {

        public void actionPerformed(ActionEvent e) {
            Frame f = UIUtils.getParentFrame(getEditorComponent());
            IVSOFactoryClient factory = (IVSOFactoryClient) root.getFactory();
            ModuleInfo mi = (ModuleInfo) getDataObject();

            // Prompts with an empty default. A null result sends nothing, and any exception from
            // the server call goes to the viewer pane's error handler.
            String value = StringChooser.chooseString(f, "Send debug command...", "Command", "");

            if (value != null) {
                try {
                    factory.executePluginCommand(mi.getModuleName(), value);
                } catch (Exception ex) {
                    getViewerPane().errorHandler(ex);
                }
            }
        }
    };

    public JComponent[] getSelectionMenuItems() {
        // Uses the same system-property gate as getPopupMenu; the single-entry item array is
        // created once and cached.
        if (Boolean.getBoolean("com.vmware.ui.plugin-debug-enable")) {
            if (menuItems == null) {
                menuItems = MenuHelper.createMenuItems(new Object[] { action_sendDebugCommand });
            }
            return menuItems;
        } else {
            return null;
        }
    }

    /**
     * The three lock methods never lock anything, so isResourceLocked is always false.
     */
    public void tryLockResource() throws VetoableEditionException {
    // Dummy implementation (no lock resource)
    }

    public void unlockResource() {
    // Dummy implementation (no unlock needed)
    }

    public boolean isResourceLocked() {
        // Dummy implementation (no lock!)
        return false;
    }
}
