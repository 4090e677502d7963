/*
 * Builds and drives the Swing inspector for a single Policy, as a tabbed pane with general fields,
 * a script editor, events, execution logs and access rights. updateFields copies the policy's
 * values into the widgets, updateObject copies them back, and doSave persists the script content
 * and access rights. The shared Action objects (start, stop, export, delete, convert) appear in
 * the toolbar, popup menu and selection menu, and validateActions enables or disables them from
 * the policy's state and the user's rights. The class also serves as delegate for the script
 * editor, to pick or reset policy items through SDK finder choosers, and for the content approval
 * field. initialize must run before any method that touches the widgets, because it creates them.
 */
package ch.dunes.vso.app.controller;

import ch.dunes.gui.ControllerHelper;
import ch.dunes.gui.PasswordChangerDialog;
import ch.dunes.gui.PasswordChooser;
import ch.dunes.gui.StringListChooser;
import ch.dunes.gui.UIUtils;
import ch.dunes.gui.application.Application;
import ch.dunes.gui.plaf.VMOLightPanelUI;
import ch.dunes.gui.policy.editor.EditionPanelDelegate;
import ch.dunes.gui.policy.editor.EventsHelper;
import ch.dunes.gui.policy.editor.PolicyGenericEditionPanel;
import ch.dunes.gui.viewer.MenuHelper;
import ch.dunes.gui.viewer.ViewerControllerContext;
import ch.dunes.io.FileHelper;
import ch.dunes.model.OperationsUtilities;
import ch.dunes.model.URIGenerator;
import ch.dunes.model.ar.AccessRightsHelper;
import ch.dunes.model.client.VSOFactoryClient;
import ch.dunes.model.dunes.IContentApproval;
import ch.dunes.model.dunes.IPolicyHolder;
import ch.dunes.model.dunes.Policy;
import ch.dunes.model.dunes.PolicyGeneric;
import ch.dunes.model.dunes.PolicyItem;
import ch.dunes.model.dunes.PolicyItemObject;
import ch.dunes.model.dunes.xml.XmlPolicyContentWriter;
import ch.dunes.model.sdk.FinderAttribute;
import ch.dunes.util.Localizator;
import ch.dunes.util.URI;
import ch.dunes.util.UserToken;
import ch.dunes.vso.app.DialogHelper;
import ch.dunes.vso.app.VSOHelper;
import ch.dunes.vso.app.execlog.ExecutionLogView;
import ch.dunes.vso.app.ops.OperationsPanel;
import ch.dunes.vso.app.policy.PolicyCommandPanel;
import ch.dunes.vso.app.policy.PolicyCommandPanelDelegate;
import ch.dunes.vso.app.sdk.ModuleInfoHelper;
import ch.dunes.vso.app.tools.convertion.ScriptingConverterDialog;
import ch.dunes.vso.app.util.PolicyFileManager;
import ch.dunes.vso.app.util.PolicyTemplateFileFilter;
import ch.dunes.vso.app.views.VSOViewerHelper;
import ch.dunes.vso.app.x509.ContentApprovalField;
import ch.dunes.vso.app.x509.ContentApprovalFieldDelegate;
import ch.dunes.vso.chooser.GenericChooser;
import ch.dunes.vso.gui.ObfuscatorAccessory;
import ch.dunes.vso.list.GenericListPanel;
import ch.dunes.vso.list.SDKFinderGenericListPanel;
import ch.dunes.vso.log.LogListPanel;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.Collection;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.FocusManager;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComboBox;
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
import javax.swing.border.EmptyBorder;

import org.apache.log4j.Logger;

/**
 * Controller for one Policy data object; it extends the access-rights controller, so the
 * access-rights editor tab, saveAccessRights, revertAccessRights and action_editAccessRights come
 * from the superclass.
 */
public class Controller_Policy extends AccessRightsOwnerController implements
		PolicyCommandPanelDelegate,
		EditionPanelDelegate,
		ContentApprovalFieldDelegate {

    /**
     * Tab order is fixed by initialize: 0 general, 1 script, 2 events, 3 execution logs, 4 access
     * rights; setSriptingTabEnabled and updateFields rely on index 1 being the script tab.
     */
    private JTabbedPane tabInspector;
    private JTextField tfName;
    private ContentApprovalField caField;
    /**
     * A button, not a text field: its label shows the running user name, and clicking it opens
     * askToChangePassword.
     */
    private JButton passwordField;
    /**
     * Running user name and plain password held between updateFields and updateObject;
     * askToChangePassword changes them here, and they reach the policy only when updateObject
     * runs.
     */
    private String username;
    private String password;
    /**
     * Index-based combos: cbRunningMode's index is the policy start mode, and cbPriority's index
     * is derived from the stored priority (see updateFields and updateObject).
     */
    private JComboBox cbRunningMode,  cbPriority;
    private JTextArea taDescription;
    private PolicyGenericEditionPanel genericEditor;
    private LogListPanel logsView;
    private ExecutionLogView execLogView;
    private String oldPolicyContentXml;
    private JPopupMenu popupMenu;
    private JToolBar toolBar;
    private OperationsPanel operationsPanel;
    /**
     * Built lazily by getSelectionMenuItems and reused afterwards, like toolBar and popupMenu.
     */
    private JComponent[] menuItems;

    //Actions
    protected Action action_deleteThis = new AbstractAction(getResourceString("DELETE_MENU"), UIUtils.getIconImage(this, "/ch/dunes/gui/graphics/buttons/deleteSelected_16x16.png")) {

        // Deletion asks for confirmation first; see deleteThis.
        public void actionPerformed(ActionEvent e) {
            deleteThis();
        }
    };
    protected Action action_askToChangePassword = new AbstractAction(getResourceString("CHANGE_PASSWORD"), UIUtils.getIconImage(this, "/ch/dunes/gui/graphics/buttons/askToChangePassword_16x16.png")) {

        public void actionPerformed(ActionEvent e) {
            askToChangePassword();
        }
    };
    protected Action action_startPolicy = new AbstractAction(getResourceString("START_POLICY"), UIUtils.getIconImage(this, "/ch/dunes/gui/graphics/buttons/startPolicy_16x16.png")) {

        // After the state change, validateActions re-enables the buttons for the new state (stop
        // instead of start) and refresh reloads the execution log view.
        public void actionPerformed(ActionEvent e) {
            startPolicy();
            validateActions();
            refresh();
        }
    };
    protected Action action_exportAsPolicyTemplate = new AbstractAction(getResourceString("EXPORT_AS_TEMPLATE_ACTION"), UIUtils.getIconImage(this, "/ch/dunes/gui/graphics/buttons/export_16x16.png")) {

        public void actionPerformed(ActionEvent e) {
            exportAsPolicyTemplate();
        }
    };
    protected Action action_stopPolicy = new AbstractAction(getResourceString("STOP_POLICY"), UIUtils.getIconImage(this, "/ch/dunes/gui/graphics/buttons/stopPolicy_16x16.png")) {

        public void actionPerformed(ActionEvent e) {
            stopPolicy();
            validateActions();
            refresh();
        }
    };
    protected Action action_convertToVersion3ForVMware = new AbstractAction(getResourceString("CONVERT_SCRIPTING_FOR_VMWARE"), UIUtils.getIconImage(this, "/ch/dunes/gui/graphics/buttons/convert_16x16.png")) {

        public void actionPerformed(ActionEvent e) {
            // Argument 1 selects the VMware conversion; any other value selects the Microsoft one.
            convertToVersion3(1);
        }
    };
    protected Action action_convertToVersion3ForMicrosoft = new AbstractAction(getResourceString("CONVERT_SCRIPTING_FOR_MICROSOFT"), UIUtils.getIconImage(this, "/ch/dunes/gui/graphics/buttons/convert_16x16.png")) {

        public void actionPerformed(ActionEvent e) {
            convertToVersion3(0);
        }
    };

    public Controller_Policy(Localizator local, ActionMap map) {
        super(local, map);
    }

    /**
     * Tabs are added in a fixed order, and the script tab index used elsewhere depends on it. The
     * general panel is created before the script editor, so the fields updateFields fills all
     * exist once this returns.
     */
    public void initialize() {
        // -- TABBED PANE -- 
        tabInspector = UIUtils.getTabbedPane();
        tabInspector.setBackground(UIManager.getColor("title-background"));
        tabInspector.setOpaque(false);
        tabInspector.setBorder(null);
        // -- GENERAL PANEL -- 
        JPanel general = createGeneralPanel();
        tabInspector.add(getResourceString("GENERAL_TAB"), general);
        genericEditor = new PolicyGenericEditionPanel();
        // The controller registers itself as the editor's delegate, so the editor calls back into
        // createPolicyItem, resetPolicyItem and navigateElement.
        genericEditor.setDelegate(this);
        tabInspector.add(getResourceString("SCRIPT_TAB"), genericEditor);
        // -- LOGS PANEL -- 
        JComponent eventsView = createEventTab();
        tabInspector.add(getResourceString("EVENTS_TAB"), eventsView);
        // -- EXECUTION LOG PANEL --
        JComponent logsView = createExecutionLogTab();
        tabInspector.add(getResourceString("LOGS_TAB"), logsView);
        tabInspector.add(getResourceString("ACCESS_RIGHTS_TAB"), getAccessRightsEditor());
    }

    private JComponent createExecutionLogTab() {
        JPanel generalPanel = new JPanel(new BorderLayout());
        generalPanel.setUI(new VMOLightPanelUI());
        generalPanel.setOpaque(true);
        execLogView = new ExecutionLogView();
        generalPanel.add(execLogView, BorderLayout.CENTER);
        generalPanel.setBorder(new EmptyBorder(4, 0, 0, 0));
        return generalPanel;
    }

    /**
     * Enables or disables the script tab (index 1). When disabling it while it is the selected
     * tab, the selection moves to the general tab so the user is not left on a disabled tab.
     */
    private void setSriptingTabEnabled(boolean flag) {
        int scriptingIndex = 1;
        tabInspector.setEnabledAt(scriptingIndex, flag);
        if (flag == false) {
            // let's change the current selected tab (if it is scripting)
            if (tabInspector.getSelectedIndex() == scriptingIndex) {
                tabInspector.setSelectedIndex(0);
            }
        }
    }

    private JComponent createEventTab() {
        JPanel generalPanel = new JPanel(new BorderLayout());
        generalPanel.setUI(new VMOLightPanelUI());
        generalPanel.setOpaque(true);
        logsView = new LogListPanel();
        generalPanel.add(logsView, BorderLayout.CENTER);
        return generalPanel;
    }

    /**
     * Lays out one label/field row per pos value in a GridBagLayout, from name down to
     * description. A trailing separator with weighty 1.0 then soaks up the remaining vertical
     * space, which keeps the rows packed at the top of the panel.
     */
    private JPanel createGeneralPanel() {

        JPanel generalPanel = new JPanel(new BorderLayout());
        generalPanel.setUI(new VMOLightPanelUI());
        generalPanel.setOpaque(true);

        JPanel centerPanel = new JPanel();
        GridBagConstraints c = new GridBagConstraints();
        GridBagLayout layout = new GridBagLayout();
        centerPanel.setLayout(layout);
        centerPanel.setOpaque(false);
        c.fill = GridBagConstraints.HORIZONTAL;
        int pos = 0;
        c.insets = new Insets(4, 2, 4, 2);
        c.weighty = 0;
        tfName = ControllerHelper.createTextField(centerPanel, pos++, getResourceString("NAME_FIELD"), layout, c, null);

        caField = new ContentApprovalField();
        ControllerHelper.placeSpecialComponent(centerPanel, pos++, getResourceString("OWNER_FIELD"), layout, c, caField);

        // running mode
        cbRunningMode = ControllerHelper.createPopup(centerPanel, pos++, getResourceString("RUNNING_MODE_FIELD"), layout, c, (String) null, getPossibleRunning());
        // priority
        cbPriority = ControllerHelper.createPopup(centerPanel, pos++, getResourceString("PRIORITY_FIELD"), layout, c, (String) null, getPrioritiesItems());

        passwordField = ControllerHelper.createActionButton(centerPanel, pos++, getResourceString("RUNNING_USER_FIELD"), layout, c, null);
        // Clicking the running-user button opens the change dialog rather than editing text in
        // place.
        passwordField.addActionListener(action_askToChangePassword);

        // The allowed-operations list is shown read-only and without a header; its contents are
        // set in updateFields.
        operationsPanel = new OperationsPanel(0);
        operationsPanel.setEditable(false);
        operationsPanel.setShowHeader(false);
        ControllerHelper.placeSpecialComponents(centerPanel, pos++, getResourceString("ALLOWED_OPERATIONS_FIELD"), operationsPanel, layout, c, null);
        // description
        taDescription = ControllerHelper.createTextArea(centerPanel, pos++, getResourceString("DESCRIPTION"), layout, c, null);
        JSeparator lower = new JSeparator();
        c.weightx = 1.0;
        c.gridx = 0;
        c.gridwidth = 4;
        c.fill = GridBagConstraints.NONE;
        // Only this last row gets vertical weight; every earlier row was placed with weighty 0.
        c.weighty = 1.0;
        c.gridy = pos++;
        layout.setConstraints(lower, c);
        centerPanel.add(lower);
        generalPanel.add(centerPanel, BorderLayout.CENTER);
        return generalPanel;
    }

    /**
     * Item order matters: index 0 is "don't run at server startup" and index 1 is "start policy",
     * and updateFields uses the policy's start mode directly as the index.
     */
    private Object[] getPossibleRunning() {
        return new String[]{getResourceString("SERVER_STARTUP_DONT_RUN_POLICY"), getResourceString("SERVER_STARTUP_START_POLICY")};
    }

    public Policy getPolicy() {
        return (Policy) getDataObject();
    }

    public JComponent getEditorComponent() {
        return tabInspector;
    }

    public JComponent getInspector() {
        return tabInspector;
    }

    public void startEdition() {
        setEditable(true);
    }

    /**
     * No field checks are done, so any content is accepted for saving.
     */
    public boolean validateContent() {
        return true;
    }

    /**
     * The editor's pending changes are pushed into the policy before savePolicyContent runs;
     * otherwise the server would receive the previous script. If saving content or access rights
     * throws, the error is shown and cancelEdition reloads the policy, so edits not yet saved are
     * lost.
     */
    public void doSave() {
        // saving the policyGeneric
        genericEditor.saveEdition();
        Policy pol = getPolicy();

        // then its content and access rights
        try {
            pol.savePolicyContent();
            oldPolicyContentXml = pol.getPolicyContent().getXmlContent();
            saveAccessRights();
        } catch (Exception e) {
            getViewerPane().errorHandler(e);
            cancelEdition(); // revert to the old stuffs
        }
    }

    /**
     * Edition needs the full check, including the running-state condition.
     */
    public boolean isEditionAllowed() {
        return isEditionAllowedCheckState(true);
    }

    /**
     * Rejects the policy when access rights forbid editing, when OperationsUtilities marks it not
     * editable, or when it is sealed by type. With flag true, it also requires state "stopped" and
     * that the factory allows the "updatePolicyOnly" method; any exception from that check counts
     * as not allowed. With flag false, the state and method checks are skipped.
     */
    private boolean isEditionAllowedCheckState(boolean flag) {
        if (!AccessRightsHelper.canEdit(getPolicy())) {
            return false;
        }
        if (!OperationsUtilities.isEditable(getPolicy())) {
            return false;
        }
        if (getPolicy().getSealed() == Policy.SEALED_BYTYPE) {
            return false;
        }
        if (flag == true) {
            if ("stopped".equals(getPolicy().getState())) {
                VSOFactoryClient factory = (VSOFactoryClient) getPolicy().getFactory();
                try {
                    factory.checkIfMethodAllowed("updatePolicyOnly");
                    return true;
                } catch (Exception ex) {
                    return false;
                }
            } else {
                return false;
            }
        } else {
            return true;
        }
    }

    /**
     * Discards local changes by invalidating the policy before reloading its content, then
     * restores the access rights shown in the editor.
     */
    public void cancelEdition() {
        Policy pol = getPolicy();
        pol.invalidate();
        pol.loadContent();
        revertAccessRights();
    }

    /**
     * Fills every widget from the current policy. A null policy skips the field loading, but the
     * script editor's placeholder text, the script tab's inspect state and the execution log view
     * are still set.
     */
    public void updateFields() {
        Policy pol = getPolicy();
        VSOFactoryClient factory = null;
        if (pol != null) {
            factory = (VSOFactoryClient) pol.getFactory();
        }

        // Outside administrator mode the script editor shows the DISABLED_USER_MODE text; in
        // administrator mode that text is cleared with null.
        if (!VSOHelper.isAdministratorMode(factory)) {
            genericEditor.setObfuscatedText(getResourceString("DISABLED_USER_MODE"));
        } else {
            genericEditor.setObfuscatedText(null);
        }

        if (pol != null) {
            oldPolicyContentXml = pol.getPolicyContent().getXmlContent();
            tfName.setText(pol.getName());
            username = pol.getRunningUserName();
            passwordField.setText(username);
            // The stored running password is decoded into the plain password field; updateObject
            // encodes it again when writing back.
            password = UserToken.decodePassword(pol.getRunningPassword());
            cbRunningMode.setSelectedIndex(pol.getStartMode());
            taDescription.setText(pol.getDescription());
            int prio = pol.getPriority();
            // Stored priorities map onto the five combo items by halving and flooring, for example
            // 5 gives 2 (medium) and 9 gives 4 (very high). An even value such as 4 also gives
            // index 2, and on save it comes back as 5.
            prio = (int) Math.floor((float) prio / 2);
            cbPriority.setSelectedIndex(prio);
            genericEditor.setPolicyGeneric(pol);
            logsView.loadForOwner(pol);
            if (OperationsUtilities.isObfuscated(pol)) {
                setSriptingTabEnabled(false);
            } else {
                setSriptingTabEnabled(true);
            }
            caField.setContentApproval(factory, this);
            operationsPanel.setAllowedOperations(pol.getAllowedOperations());
        }
        // The script tab (index 1) is also gated by the inspect right, applied after the
        // setSriptingTabEnabled call above.
        UIUtils.setTabbedPaneEnable(tabInspector, 1, AccessRightsHelper.canInspect(getPolicy()));
        execLogView.setElement(pol);
    }

    public IContentApproval getContentApproval(ContentApprovalField field) {
        return getPolicy().getPolicyContent();
    }

    public void refresh() {
        execLogView.setElement(getPolicy());
    }

    /**
     * Writes widget values into the given model object, which may differ from getPolicy. Returns
     * null in every case.
     */
    public String updateObject(Object modelObject) {
        Policy pol = (Policy) modelObject;
        pol.setName(tfName.getText());
        pol.setRunningUserName(username);
        String encoded = UserToken.encodePassword(password);
        pol.setRunningPassword(encoded);
        pol.setStartMode(cbRunningMode.getSelectedIndex());
        int prio = cbPriority.getSelectedIndex();
        // Inverse of the halving in updateFields: index 0..4 becomes 1, 3, 5, 7, 9, for example
        // medium (2) becomes 1 + 2 * 2 = 5.
        prio = 1 + (prio) * 2;
        pol.setPriority(prio);
        pol.setDescription(taDescription.getText());
        return null;
    }

    public JComponent getInitialFocusOwner() {
        return tfName;
    }

    /**
     * The allowed-operations panel is not toggled here; it stays read-only.
     */
    public void setEditable(boolean flag) {
        super.setEditable(flag);
        genericEditor.setEditable(flag);
        UIUtils.setComponentState(tfName, flag);
        passwordField.setEnabled(flag);
        UIUtils.setComponentState(taDescription, flag);
        UIUtils.setComponentState(cbRunningMode, flag);
        UIUtils.setComponentState(cbPriority, flag);
    }

    private String[] getPrioritiesItems() {
        return new String[]{
                    getResourceString("VERY_LOW_PRIORITY"),
                    getResourceString("LOW_PRIORITY"),
                    getResourceString("MEDIUM_PRIORITY"),
                    getResourceString("HIGH_PRIORITY"),
                    getResourceString("VERY_HIGH_PRIORITY")};
    }

    private void startPolicy() {
        Action_Policy.startPolicy(getViewerPane(), getPolicy());
    }

    private void stopPolicy() {
        Action_Policy.stopPolicy(getViewerPane(), getPolicy());
    }

    /**
     * DialogHelper.confirmeDelete returning -1 means the user declined; any other value proceeds.
     * The server deletion runs first, and only when it succeeds is the policy removed from its
     * holder's local list and from the viewer, and other list panels notified. A failure leaves
     * all of these untouched and shows the error.
     */
    private void deleteThis() {
        Policy policy = (Policy) getDataObject();
        // let's ask the user to confirm the deletion
        Frame f = UIUtils.getParentFrame(tabInspector);
        int ret = DialogHelper.confirmeDelete(f, getResourceString("POLICY"));
        if (ret != -1) {
            // user has said... ok
            VSOFactoryClient factory = (VSOFactoryClient) policy.getFactory();
            IPolicyHolder ph = policy.getPolicyHolder();
            try {
                factory.deletePolicy(policy);
                // A policy without a holder is still deleted; only the local list update is
                // skipped.
                if (ph != null) {
                    ph.getPolicies().remove(policy);
                }
                getViewerPane().deleteCurrentSelection();
                // notifying
                GenericListPanel.notifyObjectDeleted(policy);
            } catch (Exception e) {
                getViewerPane().errorHandler(e);
            }
        }
    }

    /**
     * Commands from the command panel: "cmd.edit" starts edition on the application's focused
     * frame, "cmd.reset" stops then starts the policy, and unknown commands are ignored. The
     * policy argument is not used; start and stop act on getPolicy.
     */
    public void performAction(PolicyCommandPanel panel, String cmd, Policy policy) {
        if (cmd.equals("cmd.edit")) {
            Application.getDefaultApplication().getFocusFrame().startEdition();
        } else if (cmd.equals("cmd.start")) {
            startPolicy();
        } else if (cmd.equals("cmd.stop")) {
            stopPolicy();
        } else if (cmd.equals("cmd.reset")) {
            stopPolicy();
            startPolicy();
        }
    }

    /**
     * Does nothing while no policy is set. Internal policies can be managed only by users with
     * admin rights; other policies can always be managed as far as this flag goes.
     */
    public void validateActions() {
        if (getPolicy() != null) {
            boolean canManage = true;
            if (getPolicy().isInternal()) {
                canManage = ((VSOFactoryClient) getPolicy().getFactory()).hasAdminRights();
            }
            // Stop is offered only in state "started" and start only in state "stopped", so for
            // any other state both are disabled. Both also need execute rights.
            action_stopPolicy.setEnabled("started".equals(getPolicy().getState()) && canManage && AccessRightsHelper.canExecute(getPolicy()));
            action_startPolicy.setEnabled("stopped".equals(getPolicy().getState()) && canManage && AccessRightsHelper.canExecute(getPolicy()));
            action_exportAsPolicyTemplate.setEnabled(OperationsUtilities.isExportable(getPolicy()));
            // Delete and both conversions need the manage flag, edition allowed and the "stopped"
            // state.
            action_deleteThis.setEnabled(canManage && isEditionAllowed() && "stopped".equals(getPolicy().getState()));
            getEditAction().setEnabled(isEditionAllowed());
            action_convertToVersion3ForVMware.setEnabled(canManage && isEditionAllowed() && "stopped".equals(getPolicy().getState()));
            action_convertToVersion3ForMicrosoft.setEnabled(canManage && isEditionAllowed() && "stopped".equals(getPolicy().getState()));
            action_editAccessRights.setEnabled(canManage);
        }
    }

    /**
     * Delegate callback that builds a new item for the script editor in two dialogs. The first
     * asks for one of the types that generate events, and a cancel returns null. The second is a
     * finder chooser for objects of that type, and the first selected object becomes the item,
     * keyed by the suggested tag. An empty or cancelled selection returns null, and any exception
     * is reported through the viewer's error handler and also yields null.
     */
    public PolicyItem createPolicyItem(PolicyGenericEditionPanel editionPanel, PolicyGeneric pol, String sudgestedTag) {
        Window win = FocusManager.getCurrentManager().getFocusedWindow();

        ((Policy) pol).getPolicyHolder();
        VSOFactoryClient factory = (VSOFactoryClient) getPolicy().getFactory();
        Collection hosts = null;

        // we first ask the type of the new element
        String[] possible = EventsHelper.getTypesGeneratingEvents(factory);
        String sdkType = StringListChooser.chooseString(win, getResourceString("ITEM_TYPE_CHOOSER"), getResourceString("ITEM_TYPE"), possible);
        if (sdkType == null) {
            return null;
        }
        PolicyItemObject pis = null;
        try {
            FinderAttribute[] finderAttributes = factory.getAttributesForType(sdkType);
            Icon icon = ModuleInfoHelper.getIconForType(factory, sdkType);
            SDKFinderGenericListPanel list = new SDKFinderGenericListPanel(sdkType, finderAttributes, icon);
            list.setSdkFactory(factory);
            GenericChooser chooser = new GenericChooser(list, false, sdkType);
            if (chooser != null) {
                Collection selection = chooser.show(win);
                if (selection != null && selection.size() > 0) {
                    Object target = selection.iterator().next();
                    try {
                        // The chosen object is turned into a URI for the item, and the object and
                        // its SDK type are kept on the item as well; the item type is set to
                        // TYPE_ANY.
                        URI uri = URIGenerator.toUri(target);
                        pis = new PolicyItemObject(sudgestedTag, uri);
                        pis.setSdkType(sdkType);
                        pis.setObject(target);
                        Logger.getLogger(this.getClass()).warn("Unknown policy item : " + target);
                        pis.setType(PolicyItemObject.TYPE_ANY);
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }
            }
            return pis;
        } catch (Exception ex) {
            getViewerPane().errorHandler(ex);
            return null;
        }
    }

    public void navigateElement(Object element) {
        VSOViewerHelper.setSelectedObject(getViewerPane(), element);
    }

    /**
     * Asks the user to change the password depending on the current user type.
     *
     * @return true if we successfully changed the password.
     */
    public boolean askToChangePassword() {
        Window frame = UIUtils.getFocusedWindow();

        Policy policy = (Policy) getDataObject();
        VSOFactoryClient factory = (VSOFactoryClient) policy.getFactory();
        PasswordChangerDialog login = null;
        String oldPassword = null;

        if (factory.getUserToken().getUserName().equals(username)) {
            // the current user is the running user, we can change...
            String title = getResourceString("CHOOSE_RUNNING_USER_TITLE");
            login = PasswordChangerDialog.showNewUserDialog(frame, username, title);
        } else {
            // the running user is another user
            // let's check if the current user is a server admin
            boolean isAdmin = factory.hasAdminRights();
            boolean couldChange = true;
            if (!isAdmin) {
                // not an admin, we ask the password !
                String title = getResourceString("PASSWORD");
                String text = getResourceString("INPUT_PASSWORD_FIELD") + " '" + username + "'";
                // A null result means the prompt was cancelled, which ends the method with false
                // and no message; a wrong password instead shows the not-allowed dialog.
                oldPassword = PasswordChooser.chooseString(frame, title, text, "");
                if (oldPassword == null) {
                    // the user cancelled this option
                    return false;
                }
                if (oldPassword.equals(password)) {
                    couldChange = true;
                } else {
                    couldChange = false;
                }
            }
            if (couldChange) {
                login = PasswordChangerDialog.showNewUserDialog(frame, username, null);
            } else {
                String couldNotText = getResourceString("WRONG_PASSWORD_FOR_USER") + " " + getPolicy().getRunningUserName();
                DialogHelper.notAllowed(frame, couldNotText);
            }
        }
        // login stays null on a cancelled dialog or a refused password, so the method then returns
        // false and leaves the stored credentials unchanged.
        if (login != null) {
            username = login.getUserName();
            password = new String(login.getNewPassword());
            username = login.getUserName();
            passwordField.setText(username);
            return true;
        }
        return false;
    }

    /**
     * Replaces the object of an existing item, reusing the SDK type saved on the item so the user
     * picks from the same kind of objects. Returns the newly chosen object, or null when nothing
     * was chosen or an error was reported.
     */
    public Object resetPolicyItem(PolicyGenericEditionPanel editionPanel, PolicyItemObject pi) {
        Window win = FocusManager.getCurrentManager().getFocusedWindow();

        ((Policy) pi.getPolicyGeneric()).getPolicyHolder();
        VSOFactoryClient factory = (VSOFactoryClient) getPolicy().getFactory();

        // the type of the element
        String type = pi.getSdkType();
        try {
            FinderAttribute[] finderAttributes = factory.getAttributesForType(type);
            Icon icon = ModuleInfoHelper.getIconForType(factory, type);
            SDKFinderGenericListPanel list = new SDKFinderGenericListPanel(type, finderAttributes, icon);
            list.setSdkFactory(factory);
            GenericChooser chooser = new GenericChooser(list, false, type);
            if (chooser == null) {
                return null;
            }
            Collection selection = chooser.show(win);
            if (selection != null && selection.size() > 0) {
                Object target = selection.iterator().next();
                try {
                    pi.setObject(target);
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                return target;
            }
        } catch (Exception e) {
            getViewerPane().errorHandler(e);
        }
        return null;

    }

    /**
     * Proposes a default file name built from the last save directory and the policy name, for
     * example a stored location followed by "MyPolicy.policy". The stored location is concatenated
     * as is, with no separator added. After the user approves, the accessory's string is passed to
     * the writer along with the path.
     */
    private void exportAsPolicyTemplate() {
        String filePath = Application.getDefaultApplication().getPreference("LAST_SAVE_LOCATION");
        String fileName = "";
        if (filePath != null) {
            fileName += filePath;
        }
        fileName += getPolicy().getName() + "." + "policy";
        JFileChooser chooser = new JFileChooser(filePath);
        chooser.setSelectedFile(new File(fileName));
        chooser.addChoosableFileFilter(new PolicyTemplateFileFilter());
        ObfuscatorAccessory ownerChooser = new ObfuscatorAccessory(getResourceString("OBFUSCATOR_OWNER_FIELD"), getResourceString("OBFUSCATOR_OWNER_TEXT"));
        chooser.setAccessory(ownerChooser);
        JFrame parentFrame = (JFrame) UIUtils.getParentFrame(tabInspector);
        int returnVal = chooser.showSaveDialog(parentFrame);
        if (returnVal == JFileChooser.APPROVE_OPTION) {
            String owner = ownerChooser.getString();
            File f = chooser.getSelectedFile();
            String fName = f.getAbsolutePath();
            // The ".policy" extension is added when missing, for example "/tmp/export" becomes
            // "/tmp/export.policy", and the overwrite check then runs on that final name.
            if (!fName.endsWith(".policy")) {
                fName = fName + "." + "policy";
            }
            if (new File(fName).exists()) {
                int ret = DialogHelper.confirmeOverwrite(parentFrame);
                // -1 from the overwrite confirmation cancels the export before anything is
                // written.
                if (ret == -1) {
                    return;
                }
            }
            exportAsPolicyTemplate(fName, owner);

            // the directory to which we are exporting
            String dir = FileHelper.getDirectory(fName);
            Application.getDefaultApplication().setPreference("LAST_SAVE_LOCATION", dir);
        }
    }

    /**
     * Serializes the policy content to XML through XmlPolicyContentWriter, passing false as its
     * second argument, then writes it to the path with the given owner string. Any failure goes to
     * the viewer's error handler rather than to the caller.
     */
    private void exportAsPolicyTemplate(String path, String obfuscator) {
        try {
            XmlPolicyContentWriter writer = new XmlPolicyContentWriter();
            String xml = writer.getXmlContentFromPolicyGeneric(getPolicy(), false);
            PolicyFileManager fileManager = new PolicyFileManager(path);
            fileManager.writeContent(xml, obfuscator, null);
        } catch (Exception e) {
            getViewerPane().errorHandler(e);
        }
    }

    /**
     * Returns null; this controller keeps no selection context, and setSelectedContext ignores
     * what it receives.
     */
    public ViewerControllerContext getSelectionContext() {
        return null;
    }

    public void setSelectedContext(ViewerControllerContext context) {
    }

    /**
     * Built on first call and cached; it shares the same Action instances as the menus, so
     * validateActions updates every place they appear.
     */
    public JToolBar getToolBar() {
        if (toolBar == null) {
            toolBar = UIUtils.createToolBar();
            toolBar.add(createToolBarButton(action_startPolicy));
            toolBar.add(createToolBarButton(action_stopPolicy));
        }
        return toolBar;
    }

    /**
     * Built once. Its groups are start/stop, export, delete, then access rights and edit, and
     * getSelectionMenuItems repeats this grouping.
     */
    public JPopupMenu getPopupMenu() {
        if (popupMenu == null) {
            popupMenu = UIUtils.getContextualMenu();
            popupMenu.add(UIUtils.getMenuItem(action_startPolicy, null));
            popupMenu.add(UIUtils.getMenuItem(action_stopPolicy, null));
            popupMenu.add(UIUtils.getMenuSeparator());
            popupMenu.add(UIUtils.getMenuItem(action_exportAsPolicyTemplate, null));
            popupMenu.add(UIUtils.getMenuSeparator());
            popupMenu.add(UIUtils.getMenuItem(action_deleteThis, null));
            popupMenu.add(UIUtils.getMenuSeparator());
            popupMenu.add(UIUtils.getMenuItem(action_editAccessRights, null));

            popupMenu.add(UIUtils.getMenuItem(getEditAction(), null));

        }
        return popupMenu;
    }

    // type 1 converts for VMware, any other value for Microsoft
    private void convertToVersion3(int type) {
        Frame f = UIUtils.getParentFrame(genericEditor);
        boolean saveIt = false;
        if (type == 1) {
            saveIt = ScriptingConverterDialog.convertPolicyGenericForVMware(f, getPolicy());
        } else {
            saveIt = ScriptingConverterDialog.convertPolicyGenericForMicrosoft(f, getPolicy());
        }
        if (saveIt) {
            try {
                PolicyGeneric pg = getPolicy();
                pg.savePolicyContent();
                getViewerPane().refreshCurrentSelection();
            } catch (Exception e) {
                getViewerPane().errorHandler(e);
            }
        }
    }

    /**
     * Lazily created from the shared actions, with "sep" entries placed where the popup menu has
     * separators, and cached in menuItems.
     */
    public JComponent[] getSelectionMenuItems() {
        if (menuItems == null) {
            menuItems = MenuHelper.createMenuItems(new Object[]{
                        action_startPolicy,
                        action_stopPolicy,
                        "sep",
                        action_exportAsPolicyTemplate,
                        "sep",
                        action_deleteThis,
                        "sep",
                        action_editAccessRights, getEditAction()
                    });

        }
        return menuItems;
    }
}
