/*
 * Drives the editor for a single package. initialize builds a tabbed inspector with a general tab,
 * one list tab per kind of packaged element (workflows, policy templates, script modules, web
 * views, configuration elements, resource elements, used plugins) and an access-rights tab. The
 * Action fields behind its buttons and menus add, remove, delete, export, rebuild, lock and
 * version the package's content, and every element addition ends in addPackageElement. List tabs
 * are filled lazily: a tab change reaches stateChanged, then refreshSelectedTab, which calls the
 * matching fetch method and may show a waiting dialog while content loads. validateActions
 * combines the editable flag from setEditable with access-rights checks to decide which actions
 * are enabled. initialize must run before updateFields, setEditable or any action, because it
 * creates the fields and panels those methods use.
 */
package ch.dunes.vso.app.controller;

import ch.dunes.gui.ComponentBlinker;
import ch.dunes.gui.ControllerHelper;
import ch.dunes.gui.DunesDialog2;
import ch.dunes.gui.ProcessDialog;
import ch.dunes.gui.Processable;
import ch.dunes.gui.UIUtils;
import ch.dunes.gui.application.Application;
import ch.dunes.gui.application.WaitingDialog;
import ch.dunes.gui.application.WaitingProcess;
import ch.dunes.gui.application.WaitingToken;
import ch.dunes.gui.plaf.VMOLightPanelUI;
import ch.dunes.gui.version.PakageIncrementVersion;
import ch.dunes.gui.viewer.MenuHelper;
import ch.dunes.gui.viewer.ViewerControllerContext;
import ch.dunes.gui.viewer.ViewerView;
import ch.dunes.gui.viewer.ViewerViewDisplayFilter;
import ch.dunes.gui.viewer.chooser.ViewerViewChooser;
import ch.dunes.gui.viewer.chooser.ViewerViewChooserAdaptor;
import ch.dunes.gui.workflow.validate.GroupValidationDialog;
import ch.dunes.io.FileHelper;
import ch.dunes.model.IOperationsVerifier;
import ch.dunes.model.IPackageable;
import ch.dunes.model.IVSOFactory;
import ch.dunes.model.OperationsUtilities;
import ch.dunes.model.ServerDunesObject;
import ch.dunes.model.ar.AccessRightsHelper;
import ch.dunes.model.ar.IAccessRightsOwner;
import ch.dunes.model.client.IVSOFactoryClient;
import ch.dunes.model.client.VSOFactoryClient;
import ch.dunes.model.configuration.ConfigurationElement;
import ch.dunes.model.configuration.ConfigurationElementCategory;
import ch.dunes.model.dunes.DunesObject;
import ch.dunes.model.dunes.ILockable;
import ch.dunes.model.dunes.IVersionable;
import ch.dunes.model.dunes.PolicyTemplate;
import ch.dunes.model.dunes.PolicyTemplateCategory;
import ch.dunes.model.dunes.ScriptModule;
import ch.dunes.model.dunes.ScriptModuleCategory;
import ch.dunes.model.dunes.VersionHistoryItem;
import ch.dunes.model.dunes.VersionableHelper;
import ch.dunes.model.pkg.IPackageFactory;
import ch.dunes.model.pkg.Package;
import ch.dunes.model.pkg.PackageElement;
import ch.dunes.model.pkg.PackageExportOption;
import ch.dunes.model.pkg.PackageHelper;
import ch.dunes.model.pkg.PackagePluginUsage;
import ch.dunes.model.pkg.impexp.PackageFileFilter;
import ch.dunes.model.resource.ResourceElement;
import ch.dunes.model.resource.ResourceElementCategory;
import ch.dunes.model.sdk.ModuleInfo;
import ch.dunes.model.webview.WebView;
import ch.dunes.model.workflow.Workflow;
import ch.dunes.model.workflow.WorkflowCategory;
import ch.dunes.util.DunesServerException;
import ch.dunes.util.IDHolder;
import ch.dunes.util.Localizator;
import ch.dunes.vso.app.DialogHelper;
import ch.dunes.vso.app.VSOHelper;
import ch.dunes.vso.app.ops.OperationsPanel;
import ch.dunes.vso.app.packages.PackageElementSignatureListPanel;
import ch.dunes.vso.app.synch.SynchronizerHelper;
import ch.dunes.vso.app.tools.convertion.ScriptingConverterDialog;
import ch.dunes.vso.app.util.LocallyModifiedDialog;
import ch.dunes.vso.app.util.LockableHelper;
import ch.dunes.vso.app.views.ConfigurationViewerView;
import ch.dunes.vso.app.views.ResourcesViewerView;
import ch.dunes.vso.app.views.VSOViewerHelper;
import ch.dunes.vso.app.x509.CertificateAccessory;
import ch.dunes.vso.chooser.GenericChooser;
import ch.dunes.vso.list.ConfigurationElementFinderListPanel;
import ch.dunes.vso.list.ConfigurationElementListPanel;
import ch.dunes.vso.list.GenericListPanel;
import ch.dunes.vso.list.ListPanelEvent;
import ch.dunes.vso.list.ListPanelListener;
import ch.dunes.vso.list.ModuleInfoListPanel;
import ch.dunes.vso.list.PackagePluginUsageListPanel;
import ch.dunes.vso.list.PolicyTemplateFinderListPanel;
import ch.dunes.vso.list.PolicyTemplateListPanel;
import ch.dunes.vso.list.ResourceElementFinderListPanel;
import ch.dunes.vso.list.ResourceElementListPanel;
import ch.dunes.vso.list.ScriptModuleFinderListPanel;
import ch.dunes.vso.list.ScriptModuleListPanel;
import ch.dunes.vso.list.WebViewListPanel;
import ch.dunes.vso.list.WorkflowFinderListPanel;
import ch.dunes.vso.list.WorkflowListPanel;
import ch.dunes.vso.tree.PolicyTemplateTreeChooserDialog;
import ch.dunes.vso.tree.ScriptModuleTreeChooserDialog;
import ch.dunes.vso.tree.WorkflowTreeChooserDialog;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.rmi.RemoteException;
import java.security.cert.X509Certificate;
import java.text.MessageFormat;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.BoxLayout;
import javax.swing.FocusManager;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSeparator;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

import sun.security.x509.X500Name;

/**
 * This controller manages the package editor.
 */
public class Controller_DunesPackage extends AccessRightsOwnerController implements ListPanelListener, ChangeListener
{

    /**
     * Root of the editor, returned by getEditorComponent. refreshSelectedTab compares its selected
     * component by identity, and getSelectionContext saves its selected index, so the tab order
     * set up in initialize is part of the saved context.
     */
    private JTabbedPane tabInspector;
    private JTextField tfName;
    private JTextField tfOwner;
    private JTextArea taDescription;
    private WorkflowListPanel workflowListPanel;
    private PolicyTemplateListPanel policyTemplateListPanel;
    private ScriptModuleListPanel scriptmoduleListPanel;
    private WebViewListPanel webViewListPanel;
    private ConfigurationElementListPanel configurationListPanel;
    private ResourceElementListPanel resourceListPanel;
    private PackagePluginUsageListPanel ppuListPanel;
    /**
     * Last flag passed to setEditable. validateActions ANDs it into every add and remove action,
     * so those stay disabled outside edition even for users with edit rights.
     */
    private boolean editable;
    /**
     * Built on the first call to getPopupMenu, getToolBar and getSelectionMenuItems and reused
     * afterwards. Their entries share the Action fields, so enabling or disabling an action later
     * updates every copy.
     */
    private JPopupMenu popupMenu;
    private JToolBar toolBar;
    private JComponent[] menuItems;
    /**
     * Repository URL shown by updateFields and written back to the package by updateObject.
     * setEditable toggles it together with the other editable fields.
     */
    private JTextField tfRepository;
    /**
     * Repository status text, set by redisplaySvnStatus from the package's status and revision.
     */
    private JLabel lRepositoryStatus;
    private JButton buttonCheckRepositoryStatus;

    /**
     * Removes only the package itself; its elements stay on the server. validateActions enables it
     * whenever the user can edit the package, whether or not edition mode is on.
     */
    private Action action_deleteThis = new AbstractAction(getResourceString("DELETE_MENU"),
            UIUtils.getIconImage(this, "/ch/dunes/gui/graphics/buttons/deleteSelected_16x16.png")) {

        public void actionPerformed(ActionEvent e)
        {
            deleteThis();
        }

    };
    /**
     * Removes the package together with its elements, optionally keeping elements shared with
     * other packages. validateActions requires both edit and admin rights on the package.
     */
    private Action action_deleteAll = new AbstractAction(getResourceString("DELETE_WITH_CONTENT"),
            UIUtils.getIconImage(this, "/ch/dunes/gui/graphics/buttons/deleteSelected_16x16.png")) {

        public void actionPerformed(ActionEvent e)
        {
            deleteAll();
        }

    };

    /**
     * Validates every workflow of the package at once through GroupValidationDialog.
     * validateActions does not change its enabled state.
     */
    protected Action action_validateWorkflow = new AbstractAction(getResourceString("VALIDATE_WORKFLOWS"),
            UIUtils.getIconImage(this, "/ch/dunes/gui/graphics/buttons/validateWorkflow_16x16.png")) {

        public void actionPerformed(ActionEvent e)
        {
            validateWorkflows();
        }

    };
    /**
     * Add actions come in pairs per element kind: this one opens a searchable list that allows
     * several choices, and the matching tree action lets the user pick one node of a tree. All of
     * them are enabled only while editing and only when the user can edit the package.
     */
    private Action action_addWorkflow = new AbstractAction(getResourceString("INSERT_WORKFLOW"),
            UIUtils.getIconImage(this, "/ch/dunes/gui/graphics/buttons/addWorkflow_16x16.png")) {

        public void actionPerformed(ActionEvent e)
        {
            addWorkflow();
        }

    };
    /**
     * Tree variant. Picking a single workflow adds it, picking a category adds everything beneath
     * it recursively, and picking the server root adds the content of every root category.
     */
    private Action action_addWorkflowTree = new AbstractAction(getResourceString("INSERT_WORKFLOW_TREE"),
            UIUtils.getIconImage(this, "/ch/dunes/gui/graphics/buttons/addWorkflowCategory_16x16.png")) {

        public void actionPerformed(ActionEvent e)
        {
            addWorkflowTree();
        }

    };
    private Action action_addPolicyTemplate = new AbstractAction(getResourceString("INSERT_POLICY_TEMPLATE"),
            UIUtils.getIconImage(this, "/ch/dunes/gui/graphics/buttons/addPolicyTemplate_16x16.png")) {

        public void actionPerformed(ActionEvent e)
        {
            addPolicyTemplate();
        }

    };
    private Action action_addPolicyTemplateTree = new AbstractAction(getResourceString("INSERT_POLICY_TEMPLATE_TREE"),
            UIUtils.getIconImage(this, "/ch/dunes/gui/graphics/buttons/newTemplateCategory_16x16.png")) {

        public void actionPerformed(ActionEvent e)
        {
            addPolicyTemplateTree();
        }

    };
    private Action action_addScriptModule = new AbstractAction(getResourceString("INSERT_SCRIPT_MODULE"),
            UIUtils.getIconImage(this, "/ch/dunes/gui/graphics/buttons/addAction_16x16.png")) {

        public void actionPerformed(ActionEvent e)
        {
            addScriptModule();
        }

    };
    private Action action_addScriptModuleTree = new AbstractAction(getResourceString("INSERT_SCRIPT_MODULE_TREE"),
            UIUtils.getIconImage(this, "/ch/dunes/gui/graphics/buttons/addActionModule_16x16.png")) {

        public void actionPerformed(ActionEvent e)
        {
            addScriptModuleTree();
        }

    };
    private Action action_addWebView = new AbstractAction(getResourceString("INSERT_WEB_VIEW"),
            UIUtils.getIconImage(this, "/ch/dunes/gui/graphics/buttons/addWebview_16x16.png")) {

        public void actionPerformed(ActionEvent e)
        {
            addWebView();
        }

    };
    private Action action_addResourceElement = new AbstractAction(getResourceString("INSERT_RESOURCE_ELEMENT"),
            UIUtils.getIconImage(this, "/ch/dunes/gui/graphics/buttons/addResource_16x16.png")) {

        public void actionPerformed(ActionEvent e)
        {
            addResourceElement();
        }

    };
    private Action action_addResourceElementTree = new AbstractAction(getResourceString("INSERT_RESOURCE_ELEMENT_TREE"),
            UIUtils.getIconImage(this, "/ch/dunes/gui/graphics/buttons/addResourcesCategory_16x16.png")) {

        public void actionPerformed(ActionEvent e)
        {
            addResourceElementTree();
        }

    };
    private Action action_addConfigurationElement = new AbstractAction(getResourceString("INSERT_CONFIGURATION_ELEMENT"),
            UIUtils.getIconImage(this, "/ch/dunes/gui/graphics/buttons/addConfigElement_16x16.png")) {

        public void actionPerformed(ActionEvent e)
        {
            addConfigurationElement();
        }

    };
    private Action action_addConfigurationElementTree = new AbstractAction(getResourceString("INSERT_CONFIGURATION_ELEMENT_TREE"),
            UIUtils.getIconImage(this, "/ch/dunes/gui/graphics/buttons/addConfigCategory_16x16.png")) {

        public void actionPerformed(ActionEvent e)
        {
            addConfigurationElementTree();
        }

    };
    private Action action_addUsedPlugin = new AbstractAction(getResourceString("INSERT_USED_PLUGIN"),
            UIUtils.getIconImage(this, "/ch/dunes/gui/graphics/buttons/addUsedPlugins_16x16.png")) {

        public void actionPerformed(ActionEvent e)
        {
            addUsedPlugin();
        }

    };
    /**
     * Remove actions work on the current selection of the matching list tab and follow the same
     * enablement rule as the add actions.
     */
    private Action action_removeWorkflow = new AbstractAction(getResourceString("REMOVE_WORKFLOWS"),
            UIUtils.getIconImage(this, "/ch/dunes/gui/graphics/buttons/removeWorkflow_16x16.png")) {

        public void actionPerformed(ActionEvent e)
        {
            removeWorkflow();
        }

    };
    private Action action_removePolicyTemplate = new AbstractAction(getResourceString("REMOVE_POLICY_TEMPLATE"),
            UIUtils.getIconImage(this, "/ch/dunes/gui/graphics/buttons/removePolicyTemplate_16x16.png")) {

        public void actionPerformed(ActionEvent e)
        {
            removePolicyTemplate();
        }

    };
    private Action action_removeScriptModule = new AbstractAction(getResourceString("REMOVE_SCRIPT_MODULE"),
            UIUtils.getIconImage(this, "/ch/dunes/gui/graphics/buttons/removeAction_16x16.png")) {

        public void actionPerformed(ActionEvent e)
        {
            removeScriptModule();
        }

    };
    private Action action_removeWebView = new AbstractAction(getResourceString("REMOVE_WEB_VIEW"),
            UIUtils.getIconImage(this, "/ch/dunes/gui/graphics/buttons/removeWebview_16x16.png")) {

        public void actionPerformed(ActionEvent e)
        {
            removeWebView();
        }

    };
    private Action action_removeResourceElement = new AbstractAction(getResourceString("REMOVE_RESOURCE_ELEMENT"),
            UIUtils.getIconImage(this, "/ch/dunes/gui/graphics/buttons/removeResource_16x16.png")) {

        public void actionPerformed(ActionEvent e)
        {
            removeResourceElement();
        }

    };
    private Action action_removeConfigurationElement = new AbstractAction(getResourceString("REMOVE_CONFIGURATION_ELEMENT"),
            UIUtils.getIconImage(this, "/ch/dunes/gui/graphics/buttons/removeConfigElement_16x16.png")) {

        public void actionPerformed(ActionEvent e)
        {
            removeConfigurationElement();
        }

    };
    private Action action_removeUsedPlugin = new AbstractAction(getResourceString("REMOVE_USED_PLUGIN"),
            UIUtils.getIconImage(this, "/ch/dunes/gui/graphics/buttons/removeUsedPlugin_16x16.png")) {

        public void actionPerformed(ActionEvent e)
        {
            removeUsedPlugin();
        }

    };
    /**
     * Runs PackageHelper.rebuildPackage under a progress dialog and then reloads the fields. Edit
     * rights alone enable it.
     */
    private Action action_rebuild = new AbstractAction(getResourceString("REBUILD_PACKAGE"),
            UIUtils.getIconImage(this, "/ch/dunes/gui/graphics/buttons/rebuildPackage_16x16.png")) {

        public void actionPerformed(ActionEvent e)
        {
            rebuildPackage();
        }

    };
    /**
     * Export first checks whether any packaged element, configuration elements excluded, is
     * locally modified. With none it exports straight away; otherwise it warns first.
     * validateActions enables it only when the package's factory is in user mode.
     */
    private Action action_export = new AbstractAction(getResourceString("EXPORT_PACKAGE"),
            UIUtils.getIconImage(this, "/ch/dunes/gui/graphics/buttons/export_16x16.png")) {

        public void actionPerformed(ActionEvent e)
        {
            // check for changes in elements
            if (getLocallyModifiedElements().isEmpty()) {
                exportPackage();
            }
            else { // there are locally modified elements
                String title = getResourceString("LOCALLY_MODIFIED_ELEMENT_FOUND");
                String header = getResourceString("WARNING");
                String body = getResourceString("LOCALLY_MODIFIED_FOUND_IN_PACKAGE");
                String[] names = { getResourceString("CANCEL_ACTION"), getResourceString("SHOW_LOCALLY_MODIFIED"),
                        getResourceString("EXPORT_ACTION") };
                // Button values, in the same order as names: -1 cancels, 0 opens the locally
                // modified list and 1 exports anyway. The loop below tests only for -1 and 0, so
                // any other returned value is treated as export.
                int[] values = { -1, 0, 1 };

                boolean exitLoop = false;
                int lmDialogResult = -1;
                // The warning reappears after the locally modified list closes, unless that list
                // made export possible. For example, if the user opens the list, changes nothing
                // and closes it with a result other than 1, the warning is shown again and can
                // then be cancelled.
                while (!exitLoop) {
                    int dialogResult = DunesDialog2.runWarningDialog(null, title, header, body, names, values);
                    if (dialogResult == -1) {
                        exitLoop = true;
                    }
                    else if (dialogResult == 0) { // show locally modified
                        // Recomputes the modified set on every round, so elements the user dealt
                        // with in an earlier round are no longer listed.
                        lmDialogResult = LocallyModifiedDialog.runLocallyModifiedDialog(getLocallyModifiedElements(),
                                true);
                        // Exports when the modified set is now empty or when the list dialog
                        // returned 1. The emptiness check uses a fresh call, not the collection
                        // that was passed to the dialog.
                        if (getLocallyModifiedElements().isEmpty() || lmDialogResult == 1) {
                            exportPackage();
                            exitLoop = true;
                        }
                    }
                    else { // export
                        exportPackage();
                        exitLoop = true;
                    }
                } // end while (!exitLoop)
            } // end else.
        }
    };
    /**
     * validateActions enables lock and unlock only with admin rights on the package. Each time the
     * locking submenu opens, its MenuListener recomputes their enabled state from the current lock
     * states.
     */
    protected Action action_lockAll = new AbstractAction(getResourceString("LOCK_ALL_MENU"),
            UIUtils.getIconImage(this, "/ch/dunes/gui/graphics/buttons/lock_16x16.png")) {

        public void actionPerformed(ActionEvent e)
        {
            setLockedAll(true);
        }

    };
    protected Action action_unlockAll = new AbstractAction(getResourceString("UNLOCK_ALL_MENU"),
            UIUtils.getIconImage(this, "/ch/dunes/gui/graphics/buttons/unlock_16x16.png")) {

        public void actionPerformed(ActionEvent e)
        {
            setLockedAll(false);
        }

    };

    /**
     * Passes type 1 to convertToVersion3, which picks one of the two ScriptingConverterDialog
     * conversions from that number. The next action passes 0 to get the other one.
     */
    protected Action action_convertToVersion3ForVMware = new AbstractAction(getResourceString("CONVERT_SCRIPTING_FOR_VMWARE"),
            UIUtils.getIconImage(this, "/ch/dunes/gui/graphics/buttons/convert_16x16.png")) {

        public void actionPerformed(ActionEvent e)
        {
            convertToVersion3(1);
        }

    };

    protected Action action_convertToVersion3ForMicrosoft = new AbstractAction(getResourceString("CONVERT_SCRIPTING_FOR_MICROSOFT"),
            UIUtils.getIconImage(this, "/ch/dunes/gui/graphics/buttons/convert_16x16.png")) {

        public void actionPerformed(ActionEvent e)
        {
            convertToVersion3(0);
        }

    };

    /**
     * Enabled through isEditionAllowed, so it also depends on the server allowing the package
     * update method.
     */
    protected Action action_incrementVersion = new AbstractAction(getResourceString("INCREMENT_VERSION"),
            UIUtils.getIconImage(this, "/ch/dunes/gui/graphics/buttons/incrementVersion_16x16.png")) {

        public void actionPerformed(ActionEvent e)
        {
            incrementVersion();
        }

    };

    /**
     * Opens a modal list of the package elements with their owner information. Choosing an entry
     * closes the list and selects that element in the viewer.
     */
    protected Action action_checkContentOwner = new AbstractAction(getResourceString("CHECK_OWNER"),
            UIUtils.getIconImage(this, "/ch/dunes/gui/graphics/buttons/displayElementsOwner_16x16.png")) {

        public void actionPerformed(ActionEvent e)
        {
            checkOwners();
        }
    };

    private Action action_svn_add = new AbstractAction(getResourceString("SVN_ADD"),
            UIUtils.getIconImage(this, "/ch/dunes/gui/graphics/buttons/svnAdd_16x16.png")) {

        public void actionPerformed(ActionEvent e)
        {
        }
    };

    private Action action_svn_commit = new AbstractAction(getResourceString("SVN_COMMIT"),
            UIUtils.getIconImage(this, "/ch/dunes/gui/graphics/buttons/svnCommit_16x16.png")) {

        public void actionPerformed(ActionEvent e)
        {
        }
    };

    private Action action_svn_update = new AbstractAction(getResourceString("SVN_UPDATE"),
            UIUtils.getIconImage(this, "/ch/dunes/gui/graphics/buttons/svnUpdate_16x16.png")) {

        public void actionPerformed(ActionEvent e)
        {
        }
    };
    private Action action_svn_showHistory = new AbstractAction(getResourceString("SVN_SHOW_HISTORY"),
            UIUtils.getIconImage(this, "/ch/dunes/gui/graphics/buttons/svnShowHistory_16x16.png")) {

        public void actionPerformed(ActionEvent e)
        {
        }
    };
    private Action action_svn_checkStatus = new AbstractAction(getResourceString("SVN_CHECK_STATUS"),
            UIUtils.getIconImage(this, "/ch/dunes/gui/graphics/buttons/svnCheckStatus_16x16.png")) {

        public void actionPerformed(ActionEvent e)
        {
        }
    };
    private Action action_svn_unlock = new AbstractAction(getResourceString("SVN_UNLOCK"),
            UIUtils.getIconImage(this, "/ch/dunes/gui/graphics/buttons/svnUnlock_16x16.png")) {

        public void actionPerformed(ActionEvent e)
        {
        }
    };
    private Action action_svn_lock = new AbstractAction(getResourceString("SVN_LOCK"),
            UIUtils.getIconImage(this, "/ch/dunes/gui/graphics/buttons/svnLock_16x16.png")) {

        public void actionPerformed(ActionEvent e)
        {
        }
    };

    /**
     * Hands the viewer pane and the current package to SynchronizerHelper, which does the work. No
     * enablement rule is set for it in this class.
     */
    protected Action action_synchronize = new AbstractAction(getResourceString("SYNCHRONIZE_MENU"),
            UIUtils.getIconImage(this, "/ch/dunes/gui/graphics/buttons/synchronize_16x16.png")) {

        public void actionPerformed(ActionEvent e)
        {
            SynchronizerHelper.synchronizePackage(getViewerPane(), getPackage());
        }
    };

    /**
     * Lists the locally modified elements. It appears in the menus only when the boolean system
     * property read with Boolean.getBoolean in getPopupMenu and getSelectionMenuItems is true.
     */
    protected Action action_showLocallyModified = new AbstractAction(getResourceString("SHOW_LOCALLY_MODIFIED"),
            UIUtils.getIconImage(this, "/ch/dunes/gui/graphics/buttons/showLocallyModified_16x16.png")) {

        public void actionPerformed(ActionEvent e)
        {
            new LocallyModifiedDialog(getLocallyModifiedElements());
        }
    };

    /**
     * Collects the objects of all package elements, skipping missing (null) objects and
     * configuration elements, and asks VersionableHelper which of them are locally modified. The
     * package is read again on every call, so a caller that calls it repeatedly, as the export
     * action does, sees changes made in between.
     */
    private Collection<IVersionable> getLocallyModifiedElements()
    {
        Collection<PackageElement> allElements = getPackage().getPackageElements();
        Collection allVersionableElements = new Vector();
        for (PackageElement element : allElements) {
            IPackageable packagable = element.getObject();
            if (packagable != null && !(packagable instanceof ConfigurationElement)) {
                allVersionableElements.add(packagable);
            }
        }

        // check for locally modified elements
        return VersionableHelper.getLocallyModifiedElements(allVersionableElements);
    }

    /**
     * Only passes the localizator and action map to the superclass. The UI is created later by
     * initialize.
     */
    public Controller_DunesPackage(Localizator localizator, ActionMap map)
    {
        super(localizator, map);
    }

    /**
     * Builds all tabs in a fixed order. refreshSelectedTab finds a tab by component identity and a
     * saved context restores it by index, so adding or moving tabs changes which tab a stored
     * index reopens.
     */
    public void initialize()
    {
        tabInspector = UIUtils.getTabbedPane();
        tabInspector.setBackground(UIManager.getColor("title-background"));
        tabInspector.setOpaque(false);
        tabInspector.setBorder(null);

        // general panel
        JPanel general = createGeneralPanel();
        tabInspector.add(getResourceString("GENERAL_TAB"), general);

        // Workflows
        workflowListPanel = new WorkflowListPanel();
        // This controller handles selections in the list tabs; listPanelDidSelect moves the viewer
        // to the chosen object.
        workflowListPanel.addListPanelListener(this);
        workflowListPanel.setAccesoryComponent(getWorkflowAccessoryComponent());
        workflowListPanel.setAllowsMultiselection(true);
        tabInspector.add(getResourceString("WORKFLOWS_VIEWER"), workflowListPanel);

        // Policytemplates
        policyTemplateListPanel = new PolicyTemplateListPanel();
        policyTemplateListPanel.addListPanelListener(this);
        policyTemplateListPanel.setAccesoryComponent(getPolicyAccessoryComponent());
        policyTemplateListPanel.setAllowsMultiselection(true);
        tabInspector.add(getResourceString("POLICIES_VIEWER"), policyTemplateListPanel);

        // Scriptmodules
        scriptmoduleListPanel = new ScriptModuleListPanel();
        scriptmoduleListPanel.addListPanelListener(this);
        scriptmoduleListPanel.setAccesoryComponent(getScriptModuleAccessoryComponent());
        scriptmoduleListPanel.setAllowsMultiselection(true);
        tabInspector.add(getResourceString("SCRIPT_MODULE_VIEWER"), scriptmoduleListPanel);

        // WebView
        webViewListPanel = new WebViewListPanel();
        webViewListPanel.addListPanelListener(this);
        webViewListPanel.setAccesoryComponent(getWebViewAccessoryComponent());
        webViewListPanel.setAllowsMultiselection(true);
        tabInspector.add(getResourceString("WEB_VIEW_VIEWER"), webViewListPanel);

        // Configuration elements
        configurationListPanel = new ConfigurationElementListPanel();
        configurationListPanel.addListPanelListener(this);
        configurationListPanel.setAccesoryComponent(getConfigurationAccessoryComponent());
        configurationListPanel.setAllowsMultiselection(true);
        tabInspector.add(getResourceString("CONFIGURATIONS"), configurationListPanel);

        // Resource elements
        resourceListPanel = new ResourceElementListPanel();
        resourceListPanel.addListPanelListener(this);
        resourceListPanel.setAccesoryComponent(getResourceAccessoryComponent());
        resourceListPanel.setAllowsMultiselection(true);
        tabInspector.add(getResourceString("RESOURCES"), resourceListPanel);

        // Used plugins
        ppuListPanel = new PackagePluginUsageListPanel();
        ppuListPanel.setAccesoryComponent(getUsedPluginAccessoryComponent());
        ppuListPanel.setAllowsMultiselection(true);
        tabInspector.add(getResourceString("USED_PLUGIN_VIEWER"), ppuListPanel);

        // security tab
        tabInspector.add(getResourceString("ACCESS_RIGHTS_TAB"), getAccessRightsEditor());

        // Registered last, so that adding the tabs above, which can change the selected index,
        // does not call refreshSelectedTab before every list panel exists.
        tabInspector.getModel().addChangeListener(this);
    }

    /**
     * Each accessory is a vertical column of borderless buttons built from the shared Action
     * fields, so validateActions enables and disables these buttons together with the menu
     * entries. The list panel places the column through setAccesoryComponent.
     */
    private JComponent getPolicyAccessoryComponent()
    {
        JPanel panel = new JPanel();
        panel.setOpaque(false);
        BoxLayout layout = new BoxLayout(panel, BoxLayout.Y_AXIS);
        panel.setLayout(layout);
        panel.setBorder(new EmptyBorder(4, 4, 4, 4));

        JButton butAddPolicy = UIUtils.getActionButton(action_addPolicyTemplate);
        butAddPolicy.setBorder(new EmptyBorder(1, 1, 1, 1));
        panel.add(butAddPolicy);

        JButton butAddPolicyTree = UIUtils.getActionButton(action_addPolicyTemplateTree);
        butAddPolicyTree.setBorder(new EmptyBorder(1, 1, 1, 1));
        panel.add(butAddPolicyTree);

        JButton butRemovePolicy = UIUtils.getActionButton(action_removePolicyTemplate);
        butRemovePolicy.setBorder(new EmptyBorder(1, 1, 1, 1));
        panel.add(butRemovePolicy);

        return panel;
    }

    private JComponent getScriptModuleAccessoryComponent()
    {
        JPanel panel = new JPanel();
        panel.setOpaque(false);
        BoxLayout layout = new BoxLayout(panel, BoxLayout.Y_AXIS);
        panel.setLayout(layout);
        panel.setBorder(new EmptyBorder(4, 4, 4, 4));

        JButton butAddScriptModule = UIUtils.getActionButton(action_addScriptModule);
        butAddScriptModule.setBorder(new EmptyBorder(1, 1, 1, 1));
        panel.add(butAddScriptModule);

        JButton butAddScriptModuleTree = UIUtils.getActionButton(action_addScriptModuleTree);
        butAddScriptModuleTree.setBorder(new EmptyBorder(1, 1, 1, 1));
        panel.add(butAddScriptModuleTree);

        JButton butRemoveScriptModule = UIUtils.getActionButton(action_removeScriptModule);
        butRemoveScriptModule.setBorder(new EmptyBorder(1, 1, 1, 1));
        panel.add(butRemoveScriptModule);

        return panel;
    }

    private JComponent getWorkflowAccessoryComponent()
    {
        JPanel panel = new JPanel();
        panel.setOpaque(false);
        BoxLayout layout = new BoxLayout(panel, BoxLayout.Y_AXIS);
        panel.setLayout(layout);

        panel.setBorder(new EmptyBorder(4, 4, 4, 4));

        JButton butAddWorkflow = UIUtils.getActionButton(action_addWorkflow);
        butAddWorkflow.setBorder(new EmptyBorder(1, 1, 1, 1));
        panel.add(butAddWorkflow);

        JButton butAddWorkflowTree = UIUtils.getActionButton(action_addWorkflowTree);
        butAddWorkflowTree.setBorder(new EmptyBorder(1, 1, 1, 1));
        panel.add(butAddWorkflowTree);

        JButton butRemoveWorkflow = UIUtils.getActionButton(action_removeWorkflow);
        butRemoveWorkflow.setBorder(new EmptyBorder(1, 1, 1, 1));
        panel.add(butRemoveWorkflow);


        return panel;
    }

    /**
     * This class has no tree action for web views, so this column holds only the add and remove
     * buttons.
     */
    private JComponent getWebViewAccessoryComponent()
    {
        JPanel panel = new JPanel();
        panel.setOpaque(false);
        BoxLayout layout = new BoxLayout(panel, BoxLayout.Y_AXIS);
        panel.setLayout(layout);
        panel.setBorder(new EmptyBorder(4, 4, 4, 4));

        JButton butAddWebView = UIUtils.getActionButton(action_addWebView);
        butAddWebView.setBorder(new EmptyBorder(1, 1, 1, 1));
        panel.add(butAddWebView);

        JButton butRemoveWebView = UIUtils.getActionButton(action_removeWebView);
        butRemoveWebView.setBorder(new EmptyBorder(1, 1, 1, 1));
        panel.add(butRemoveWebView);

        return panel;
    }

    /**
     * Same three-button layout as the other kinds. Despite the local variable names, the buttons
     * carry the configuration element add, add-tree and remove actions.
     */
    private JComponent getConfigurationAccessoryComponent()
    {
        JPanel panel = new JPanel();
        panel.setOpaque(false);
        BoxLayout layout = new BoxLayout(panel, BoxLayout.Y_AXIS);
        panel.setLayout(layout);
        panel.setBorder(new EmptyBorder(4, 4, 4, 4));

        JButton butAddWebView = UIUtils.getActionButton(action_addConfigurationElement);
        butAddWebView.setBorder(new EmptyBorder(1, 1, 1, 1));
        panel.add(butAddWebView);

        JButton butAddScriptModuleTree = UIUtils.getActionButton(action_addConfigurationElementTree);
        butAddScriptModuleTree.setBorder(new EmptyBorder(1, 1, 1, 1));
        panel.add(butAddScriptModuleTree);

        JButton butRemoveWebView = UIUtils.getActionButton(action_removeConfigurationElement);
        butRemoveWebView.setBorder(new EmptyBorder(1, 1, 1, 1));
        panel.add(butRemoveWebView);

        return panel;
    }

    private JComponent getResourceAccessoryComponent()
    {
        JPanel panel = new JPanel();
        panel.setOpaque(false);
        BoxLayout layout = new BoxLayout(panel, BoxLayout.Y_AXIS);
        panel.setLayout(layout);
        panel.setBorder(new EmptyBorder(4, 4, 4, 4));

        JButton butAddWebView = UIUtils.getActionButton(action_addResourceElement);
        butAddWebView.setBorder(new EmptyBorder(1, 1, 1, 1));
        panel.add(butAddWebView);

        JButton butAddScriptModuleTree = UIUtils.getActionButton(action_addResourceElementTree);
        butAddScriptModuleTree.setBorder(new EmptyBorder(1, 1, 1, 1));
        panel.add(butAddScriptModuleTree);

        JButton butRemoveWebView = UIUtils.getActionButton(action_removeResourceElement);
        butRemoveWebView.setBorder(new EmptyBorder(1, 1, 1, 1));
        panel.add(butRemoveWebView);

        return panel;
    }

    /**
     * Used plugins are added from a module list and removed by selection; there is no tree
     * variant.
     */
    private JComponent getUsedPluginAccessoryComponent()
    {
        JPanel panel = new JPanel();
        panel.setOpaque(false);
        BoxLayout layout = new BoxLayout(panel, BoxLayout.Y_AXIS);
        panel.setLayout(layout);
        panel.setBorder(new EmptyBorder(4, 4, 4, 4));

        JButton butAddWebView = UIUtils.getActionButton(action_addUsedPlugin);
        butAddWebView.setBorder(new EmptyBorder(1, 1, 1, 1));
        panel.add(butAddWebView);

        JButton butRemoveWebView = UIUtils.getActionButton(action_removeUsedPlugin);
        butRemoveWebView.setBorder(new EmptyBorder(1, 1, 1, 1));
        panel.add(butRemoveWebView);

        return panel;
    }

    /**
     * Lays out the general tab on a GridBagLayout where each ControllerHelper call takes the next
     * row from pos: name in row 0, owner in row 1, description in row 2 and a separator in row 3.
     */
    private JPanel createGeneralPanel()
    {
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
        c.weighty = 0.0;

        tfName = ControllerHelper.createTextField(centerPanel, pos++, getResourceString("NAME_FIELD"), layout, c, null);
        tfOwner = ControllerHelper.createTextField(centerPanel, pos++, getResourceString("OWNER_FIELD"), layout, c, null);
        // The owner field is disabled here and setEditable never enables it; its text comes from
        // getOwnerTitle.
        UIUtils.setComponentState(tfOwner, false);

        // Description
        taDescription = ControllerHelper.createTextArea(centerPanel, pos++, getResourceString("DESCRIPTION"), layout, c, null);

        // Repository
        tfRepository = new JTextField();
        lRepositoryStatus = new JLabel();
        buttonCheckRepositoryStatus = new JButton();

        JSeparator lower = new JSeparator();
        c.weightx = 1.0;
        c.gridx = 0;
        c.gridwidth = 4;
        c.fill = GridBagConstraints.NONE;
        // The separator's weighty of 1.0 makes its row take all extra vertical space, which keeps
        // the fields above it at the top of the tab.
        c.weighty = 1.0;
        c.gridy = pos++;
        layout.setConstraints(lower, c);
        centerPanel.add(lower);

        generalPanel.add(centerPanel, BorderLayout.CENTER);

        return generalPanel;
    }

    /**
     * Returns the loaded package
     *
     * @return the loaded package
     */
    public Package getPackage()
    {
        // Casts the inherited data object. It is null when nothing is loaded; updateFields,
        // validateActions and updateTables test for that, while most other methods assume a
        // package is present.
        return (Package) getDataObject();
    }

    /**
     * Returns the editor component.
     *
     * @return the editor component.
     */
    public JComponent getEditorComponent()
    {
        // The tabbed pane built by initialize; it is null until initialize has run.
        return tabInspector;
    }

    /**
     * Called when edition start.
     */
    public void startEdition()
    {
        // Starting edition only switches the fields and actions to editable; saving happens in
        // doSave.
        setEditable(true);
    }

    /**
     * Called to validate edition. Must check that values are valid. If something is invalid the method should call errorHandler and return false. Otherwise it
     * returns true.
     *
     * @return true if edition is valid.
     */
    public boolean validateContent()
    {
        // Always accepts. The only input check, that the name is unique, is made in updateObject.
        return true;
    }

    /**
     * Saves the package content through the package's own factory, then its access rights; the
     * rights are saved only if the content save succeeded. On any failure the error is reported
     * and cancelEdition invalidates the package so it is reloaded from the server.
     */
    public void doSave()
    {
        Package pkg = getPackage();
        try {
            pkg.savePackageContent((IPackageFactory) pkg.getFactory());
            saveAccessRights();
        }
        catch (Exception e) {
            getViewerPane().errorHandler(e);
            cancelEdition();
        }
    }

    /**
     * Edition needs edit rights on the package and a factory that accepts the method name passed
     * to checkIfMethodAllowed. Any exception from that check, not only a refusal, counts as not
     * allowed.
     */
    public boolean isEditionAllowed()
    {
        Package pkg = getPackage();
        boolean ok = AccessRightsHelper.canEdit(pkg);
        if (ok) {
            VSOFactoryClient factory = (VSOFactoryClient) pkg.getFactory();
            try {
                factory.checkIfMethodAllowed("updatePackageOnly");
            }
            catch (Exception ex) {
                ok = false;
            }
        }
        return ok;
    }

    /**
     * Reloads the package content through its factory before copying name, description, owner and
     * repository data into the fields, then fills only the visible list tab and the used-plugin
     * table. With no package, only updateTables runs, and it clears the lists.
     */
    public void updateFields()
    {
        Package pkg = getPackage();
        if (pkg != null) {
            pkg.loadContent(pkg.getFactory());
            tfName.setText(pkg.getName());
            taDescription.setText(pkg.getDescription());
            String ownerText = getOwnerTitle((IVSOFactory) pkg.getFactory(), pkg.getOwner());
            tfOwner.setText(ownerText);
            refreshSelectedTab();

            // With a null URL both repository widgets are cleared, but redisplaySvnStatus below
            // sets the status label again in either case.
            if (pkg.getRepositoryUrl() != null) {
                tfRepository.setText(pkg.getRepositoryUrl());
            }
            else {
                tfRepository.setText("");
                lRepositoryStatus.setText("");
            }

            redisplaySvnStatus();
        }
        updateTables();
    }

    /**
     * The owner field is left out because it is never editable. validateActions runs again because
     * every add and remove action depends on the new flag.
     */
    public void setEditable(boolean flag)
    {
        super.setEditable(flag);

        editable = flag;
        UIUtils.setComponentState(tfName, flag);
        UIUtils.setComponentState(taDescription, flag);

        UIUtils.setComponentState(tfRepository, flag);

        validateActions();
    }

    /**
     * Asks for confirmation only when the package has elements: an empty package keeps ret at 1
     * and is deleted without a prompt, and -1 from the dialog cancels. After the server deletion,
     * the package is removed from the server object's package list and from the viewer selection.
     * If the server call throws, neither removal happens and the error handler gets the exception.
     */
    private void deleteThis()
    {
        final Package pkg = getPackage();
        Frame f = UIUtils.getParentFrame(tabInspector);

        int ret = 1;
        if (pkg.getPackageElements().size() > 0) {
            ret = DialogHelper.confirmeDelete(f, getResourceString("PACKAGE"));
        }
        if (ret == -1) {
            return;
        }

        VSOFactoryClient factory = (VSOFactoryClient) pkg.getFactory();
        try {
            factory.deletePackage(pkg);
            factory.getServerObject().getAllPackages().remove(pkg);
            getViewerPane().deleteCurrentSelection();
        }
        catch (Exception e) {
            getViewerPane().errorHandler(e);
        }
    }

    /**
     * Deletes the package and its elements inside a waiting dialog. The confirmation result picks
     * the mode: 0 keeps elements that another package also contains, any value other than 0 and -1
     * deletes all of them, and -1 cancels. An empty package skips the prompt with ret set to 1.
     */
    private void deleteAll()
    {
        final Package pkg = getPackage();
        Frame f = UIUtils.getParentFrame(tabInspector);

        final int ret;
        if (pkg.getPackageElements().size() > 0) {
            ret = DialogHelper.confirmeDeleteWithContent(f, getResourceString("PACKAGE"));
        }
        else {
            ret = 1;
        }
        if (ret == -1) {
            return;
        }

        // delete contents
        WaitingProcess process = new WaitingProcess()
        {

            // Runs inside WaitingDialog and returns the collection of deleted objects, which the
            // caller reports to the viewer afterwards.
            public Object execute(WaitingToken token) throws Exception
            {
                VSOFactoryClient factory = (VSOFactoryClient) pkg.getFactory();
                Vector<String> IDList = new Vector<String>();
                if (ret == 0) // keep elements that are also used by other packages
                {
                    // Collects the IDs of every element in every other package. The test uses
                    // identity, so only this exact package object is excluded. For example, if
                    // package B also holds workflow W, W's ID goes into the list and W is kept.
                    for (Package pak : (Collection<Package>) factory.getServerObject().getAllPackages()) {
                        if (pak != pkg) {
                            for (PackageElement pakElement : pak.getPackageElements()) {
                                IDList.add(pakElement.getUri().getId());
                            }
                        }
                    }
                }
                Collection deleted = new Vector();
                int pos = 0;
                int max = pkg.getPackageElements().size();
                if (max > 0) {
                    Collection<PackageElement> elements = pkg.getPackageElements();
                    for (PackageElement element : elements) {
                        pos++;
                        // Progress stops at 99 so that 100 is left for the final package deletion.
                        // With max 4 the steps report 24.75, 49.5, 74.25 and 99.
                        double progress = ((double) pos) * 99.0 / ((double) max);
                        token.setProgress(progress, getResourceString("DELETING_ELEMENT") + " <i>" + pos + " / " + max + "</i>");
                        // Skips elements whose object is missing or whose ID is kept, and elements
                        // that caeDeleteElement refuses because the user may not edit them or
                        // OperationsUtilities does not report them as editable.
                        if ((element.getObject() != null) && !IDList.contains(element.getUri().getId())) {
                            if (caeDeleteElement(element.getObject())) {
                                try {
                                    // Only a non-null result counts as deleted: it is reported to
                                    // the server object and returned to the caller.
                                    Object o = PackageHelper.deletePackageObject(element.getObject());
                                    if (o != null) {
                                        deleted.add(o);
                                        factory.getServerObject().objectDeleted(o);
                                    }
                                }
                                catch (RemoteException e) {
                                    e.printStackTrace();
                                }
                                catch (DunesServerException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                }
                token.setProgress(100, getResourceString("DELETING_PACKAGE"));
                // The package is deleted last, after its elements, and then dropped from the
                // server object's package list.
                factory.deletePackage(pkg);
                factory.getServerObject().getAllPackages().remove(pkg);
                return deleted;
            }
        };

        try {
            @SuppressWarnings("unused")
            String pName = getPackage().getName();
            String pTitle = getResourceString("DELETING");

            // executeProcess returns the value of execute, so the cast matches the collection
            // built above. The viewer is told about each deleted object before the package's own
            // selection is removed, and anything executeProcess throws goes to the error handler.
            Collection deleted = (Collection) WaitingDialog.executeProcess(f, process, pTitle, pTitle + "             ");
            Iterator iterator = deleted.iterator();
            while (iterator.hasNext()) {
                Object object = iterator.next();
                getViewerPane().didDeleteObject(object);
            }
            getViewerPane().deleteCurrentSelection();
        }
        catch (Throwable e) {
            getViewerPane().errorHandler(e);
        }
    }

    /**
     * An element may be deleted only if the user can edit it, when it has access rights, and
     * OperationsUtilities reports it editable, when it supports operations. An object of neither
     * kind can always be deleted.
     */
    private boolean caeDeleteElement(Object obj)
    {
        if (obj instanceof IAccessRightsOwner) {
            if (!AccessRightsHelper.canEdit((IAccessRightsOwner) obj)) {
                return false;
            }
        }

        // operations
        boolean ok = true;
        if (ok && (obj instanceof IOperationsVerifier)) {
            ok = OperationsUtilities.isEditable((IOperationsVerifier) obj);
        }

        return ok;
    }

    /**
     * Opens a GroupValidationDialog for the whole package, parented to the editor's frame.
     */
    private void validateWorkflows()
    {

        JFrame frame = (JFrame) UIUtils.getParentFrame(tabInspector);
        GroupValidationDialog vd = new GroupValidationDialog(frame, getPackage(), null);
        vd.setVisible(true);
    }

    /**
     * Recomputes every action's enabled state from the package's access rights, the editable flag
     * and the repository revision, and does nothing when no package is loaded. Add and remove need
     * edit rights and edition mode. Delete needs edit rights, and delete-all also needs admin
     * rights. Export needs user mode on the factory. Lock and unlock need admin rights.
     */
    public void validateActions()
    {
        if (getPackage() != null) {
            isEditionAllowed();

            action_addPolicyTemplate.setEnabled(AccessRightsHelper.canEdit(getPackage()) && editable);
            action_addPolicyTemplateTree.setEnabled(AccessRightsHelper.canEdit(getPackage()) && editable);
            action_addScriptModule.setEnabled(AccessRightsHelper.canEdit(getPackage()) && editable);
            action_addScriptModuleTree.setEnabled(AccessRightsHelper.canEdit(getPackage()) && editable);
            action_addWorkflow.setEnabled(AccessRightsHelper.canEdit(getPackage()) && editable);
            action_addWorkflowTree.setEnabled(AccessRightsHelper.canEdit(getPackage()) && editable);
            action_addWebView.setEnabled(AccessRightsHelper.canEdit(getPackage()) && editable);
            action_addUsedPlugin.setEnabled(AccessRightsHelper.canEdit(getPackage()) && editable);
            action_addConfigurationElement.setEnabled(AccessRightsHelper.canEdit(getPackage()) && editable);
            action_addConfigurationElementTree.setEnabled(AccessRightsHelper.canEdit(getPackage()) && editable);
            action_addResourceElement.setEnabled(AccessRightsHelper.canEdit(getPackage()) && editable);
            action_addResourceElementTree.setEnabled(AccessRightsHelper.canEdit(getPackage()) && editable);

            action_deleteThis.setEnabled(AccessRightsHelper.canEdit(getPackage()));
            action_deleteAll.setEnabled(AccessRightsHelper.canEdit(getPackage()) && AccessRightsHelper.canAdmin(getPackage()));
            action_export.setEnabled(VSOHelper.isUserMode((VSOFactoryClient) getPackage().getFactory()));
            action_rebuild.setEnabled(AccessRightsHelper.canEdit(getPackage()));

            action_removePolicyTemplate.setEnabled(AccessRightsHelper.canEdit(getPackage()) && editable);
            action_removeScriptModule.setEnabled(AccessRightsHelper.canEdit(getPackage()) && editable);
            action_removeWorkflow.setEnabled(AccessRightsHelper.canEdit(getPackage()) && editable);
            action_removeWebView.setEnabled(AccessRightsHelper.canEdit(getPackage()) && editable);
            action_removeUsedPlugin.setEnabled(AccessRightsHelper.canEdit(getPackage()) && editable);
            action_removeConfigurationElement.setEnabled(AccessRightsHelper.canEdit(getPackage()) && editable);
            action_removeResourceElement.setEnabled(AccessRightsHelper.canEdit(getPackage()) && editable);

            action_lockAll.setEnabled(AccessRightsHelper.canAdmin(getPackage()));
            action_unlockAll.setEnabled(AccessRightsHelper.canAdmin(getPackage()));

            action_svn_add.setEnabled(AccessRightsHelper.canEdit(getPackage()));

            // Repository actions other than add need a revision of 0 or more. For example,
            // revision -1 disables status check, update, commit and history, while add still
            // depends only on edit rights.
            action_svn_checkStatus.setEnabled(getPackage().getRepositoryRevision() >= 0);
            action_svn_update.setEnabled(AccessRightsHelper.canEdit(getPackage()) && (getPackage().getRepositoryRevision() >= 0));
            action_svn_commit.setEnabled(AccessRightsHelper.canEdit(getPackage()) && (getPackage().getRepositoryRevision() >= 0));
            action_svn_showHistory.setEnabled(getPackage().getRepositoryRevision() >= 0);

            // Increment version follows isEditionAllowed, which adds the server-side method check
            // to the edit-rights check.
            action_incrementVersion.setEnabled(isEditionAllowed());
        }
    }

    /**
     * Called to cancel edition.
     */
    public void cancelEdition()
    {
        // invalidate server object to reload it
        getPackage().invalidate();
        // Access rights changed in the editor are reverted too, so unsaved rights changes are
        // dropped together with the content.
        revertAccessRights();
    }

    /**
     * Opens a finder over the workflows of the package's factory in the focused window, allowing
     * several choices, and passes each chosen workflow to addPackageElement. A null or empty
     * result, as after cancelling, adds nothing.
     */
    protected void addWorkflow()
    {
        Window win = FocusManager.getCurrentManager().getFocusedWindow();
        WorkflowFinderListPanel list = new WorkflowFinderListPanel();
        list.setVSOFactory((VSOFactoryClient) getPackage().getFactory());
        list.setAllowsMultiselection(true);

        GenericChooser chooser = new GenericChooser(list, true, getResourceString("CHOOSE_WORKFLOW"));
        Collection result = chooser.show(win);
        if (result != null && result.size() > 0) {
            Iterator iter = result.iterator();
            while (iter.hasNext()) {
                Workflow wf = (Workflow) iter.next();
                addPackageElement(wf);
            }
        }
    }

    /**
     * Fetching the server object can fail; the exception is printed and the method returns without
     * showing a chooser.
     */
    protected void addWorkflowTree()
    {
        Window win = FocusManager.getCurrentManager().getFocusedWindow();
        ServerDunesObject root = null;
        try {
            root = ((VSOFactoryClient) getPackage().getFactory()).getServerObject();
        }
        catch (Exception e) {
            e.printStackTrace();
            return;
        }

        // Node type names handed to the chooser; they match the three result kinds handled after
        // showAndSelect.
        String[] types = { "Workflow", "WorkflowCategory", "VSOServer" };
        WorkflowTreeChooserDialog dialog = WorkflowTreeChooserDialog.createChooser(win, root, types);
        // Hides workflows already in the package by comparing each displayed workflow with equals
        // against the package's current workflows. Other node kinds are always shown.
        dialog.addTreeDisplayFilter(new ViewerViewDisplayFilter()
        {

            public boolean shouldDisplayObject(ViewerView viewrView, Object object)
            {
                if (object instanceof Workflow) {
                    Workflow other = (Workflow) object;

                    // objekt fuer die dieser filter da ist
                    Collection<Workflow> workflows = getPackage().getWorkflows();
                    for (Workflow w : workflows) {
                        // gleiches Objekt behindert Anzeige
                        if (w.equals(other)) {
                            return false;
                        }
                    }
                }
                return true;
            }
        });

        // Dispatches on the chosen node: a workflow is added alone, a category is walked
        // recursively, and the server root walks each root workflow category. Any other result,
        // including null, adds nothing.
        Object result = dialog.showAndSelect();
        if (result instanceof Workflow) {
            Workflow wf = (Workflow) result;
            addPackageElement(wf);
        }
        else if (result instanceof WorkflowCategory) {
            WorkflowCategory wc = (WorkflowCategory) result;
            addFromWorkflowCategory(wc);
        }
        else if (result instanceof ServerDunesObject) {
            Collection<WorkflowCategory> cats = ((ServerDunesObject) result).getRootWorkflowCategorys();
            for (WorkflowCategory cat : cats) {
                addFromWorkflowCategory(cat);
            }
        }
    }

    /**
     * Adds the category's workflows that the package does not yet hold, then recurses into the
     * subcategories and skips a null subcategory list. The package's workflows are read again for
     * each candidate, after any additions made earlier in the walk.
     */
    protected void addFromWorkflowCategory(WorkflowCategory cat)
    {
        Collection<Workflow> wks = cat.getWorkflows();
        for (Workflow workflow : wks) {
            boolean addIt = true;
            Collection<Workflow> workflows = getPackage().getWorkflows();
            for (Workflow w : workflows) {
                if (w.equals(workflow)) {
                    addIt = false;
                    break;
                }
            }
            if (addIt) {
                addPackageElement(workflow);
            }
        }
        Collection<WorkflowCategory> cats = cat.getWorkflowCategorys();
        if (cats != null) {
            for (WorkflowCategory category : cats) {
                addFromWorkflowCategory(category);
            }
        }
    }

    /**
     * Same flow as addWorkflowTree, for script modules; a chosen category goes to
     * addFromScriptModuleCategory.
     */
    protected void addScriptModuleTree()
    {
        Window win = FocusManager.getCurrentManager().getFocusedWindow();
        ServerDunesObject root = null;
        try {
            root = ((VSOFactoryClient) getPackage().getFactory()).getServerObject();
        }
        catch (Exception e) {
            e.printStackTrace();
            return;
        }

        String[] types = { "ScriptModule", "ScriptModuleCategory", "VSOServer" };
        ScriptModuleTreeChooserDialog dialog = ScriptModuleTreeChooserDialog.createChooser(win, root, types);
        dialog.addTreeDisplayFilter(new ViewerViewDisplayFilter()
        {

            public boolean shouldDisplayObject(ViewerView viewrView, Object object)
            {
                if (object instanceof ScriptModule) {
                    ScriptModule other = (ScriptModule) object;

                    // objekt fuer die dieser filter da ist
                    Collection<ScriptModule> modules = getPackage().getScriptModules();
                    for (ScriptModule sm : modules) {
                        // gleiches Objekt behindert Anzeige
                        if (sm.equals(other)) {
                            return false;
                        }
                    }
                }
                return true;
            }
        });

        Object result = dialog.showAndSelect();
        if (result instanceof ScriptModule) {
            ScriptModule sm = (ScriptModule) result;
            addPackageElement(sm);
        }
        else if (result instanceof ScriptModuleCategory) {
            ScriptModuleCategory smc = (ScriptModuleCategory) result;
            addFromScriptModuleCategory(smc);
        }
        else if (result instanceof ServerDunesObject) {
            Collection<ScriptModuleCategory> cats = ((ServerDunesObject) result).getRootScriptModuleCategorys();
            for (ScriptModuleCategory cat : cats) {
                addFromScriptModuleCategory(cat);
            }
        }
    }

    /**
     * Like addWorkflow, for policy templates, but the finder list is not switched to
     * multi-selection here.
     */
    protected void addPolicyTemplate()
    {
        Window win = FocusManager.getCurrentManager().getFocusedWindow();
        PolicyTemplateFinderListPanel list = new PolicyTemplateFinderListPanel();
        list.setVSOFactory((VSOFactoryClient) getPackage().getFactory());
        GenericChooser chooser = new GenericChooser(list, true, getResourceString("CHOOSE_POLICY"));
        Collection result = chooser.show(win);
        if (result != null && result.size() > 0) {
            Iterator iter = result.iterator();
            while (iter.hasNext()) {
                PolicyTemplate pt = (PolicyTemplate) iter.next();
                addPackageElement(pt);
            }
        }
    }

    /**
     * Same flow as addWorkflowTree, for policy templates and their categories.
     */
    protected void addPolicyTemplateTree()
    {
        Window win = FocusManager.getCurrentManager().getFocusedWindow();
        ServerDunesObject root = null;
        try {
            root = ((VSOFactoryClient) getPackage().getFactory()).getServerObject();
        }
        catch (Exception e) {
            e.printStackTrace();
            return;
        }

        String[] types = { "PolicyTemplate", "PolicyTemplateCategory", "VSOServer" };
        PolicyTemplateTreeChooserDialog dialog = PolicyTemplateTreeChooserDialog.createChooser(win, root, types);
        dialog.addTreeDisplayFilter(new ViewerViewDisplayFilter()
        {

            public boolean shouldDisplayObject(ViewerView viewrView, Object object)
            {
                if (object instanceof PolicyTemplate) {
                    PolicyTemplate other = (PolicyTemplate) object;

                    // objekt fuer die dieser filter da ist
                    Collection<PolicyTemplate> templates = getPackage().getPolicyTemplates();
                    for (PolicyTemplate pt : templates) {
                        // gleiches Objekt behindert Anzeige
                        if (pt.equals(other)) {
                            return false;
                        }
                    }
                }
                return true;
            }
        });

        Object result = dialog.showAndSelect();
        if (result instanceof PolicyTemplate) {
            PolicyTemplate pt = (PolicyTemplate) result;
            addPackageElement(pt);
        }
        else if (result instanceof PolicyTemplateCategory) {
            PolicyTemplateCategory ptc = (PolicyTemplateCategory) result;
            addFromPolicyTemplateCategory(ptc);
        }
        else if (result instanceof ServerDunesObject) {
            Collection<PolicyTemplateCategory> cats = ((ServerDunesObject) result).getRootPolicyTemplateCategorys();
            for (PolicyTemplateCategory cat : cats) {
                addFromPolicyTemplateCategory(cat);
            }
        }
    }

    /**
     * Recursive like addFromWorkflowCategory: the direct templates missing from the package are
     * added first, then each subcategory is walked.
     */
    protected void addFromPolicyTemplateCategory(PolicyTemplateCategory cat)
    {
        Collection<PolicyTemplate> pts = cat.getPolicyTemplates();
        for (PolicyTemplate policyTemplate : pts) {
            boolean addIt = true;
            Collection<PolicyTemplate> templates = getPackage().getPolicyTemplates();
            for (PolicyTemplate pt : templates) {
                if (pt.equals(policyTemplate)) {
                    addIt = false;
                    break;
                }
            }
            if (addIt) {
                addPackageElement(policyTemplate);
            }
        }
        Collection<PolicyTemplateCategory> cats = cat.getPolicyTemplateCategorys();
        if (cats != null) {
            for (PolicyTemplateCategory category : cats) {
                addFromPolicyTemplateCategory(category);
            }
        }
    }

    /**
     * Adds script modules chosen in a finder list, one at a time through addPackageElement.
     */
    protected void addScriptModule()
    {
        Window win = FocusManager.getCurrentManager().getFocusedWindow();
        ScriptModuleFinderListPanel list = new ScriptModuleFinderListPanel();
        list.setVSOFactory((VSOFactoryClient) getPackage().getFactory());
        GenericChooser chooser = new GenericChooser(list, true, getResourceString("CHOOSE_SCRIPT_MODULE"));
        Collection result = chooser.show(win);
        if (result != null && result.size() > 0) {
            Iterator iter = result.iterator();
            while (iter.hasNext()) {
                ScriptModule sm = (ScriptModule) iter.next();
                addPackageElement(sm);
            }
        }
    }

    /**
     * Adds only the category's own script modules that the package lacks. It does not descend into
     * subcategories, so choosing a category adds just its direct modules.
     */
    protected void addFromScriptModuleCategory(ScriptModuleCategory cat)
    {
        Collection<ScriptModule> sms = cat.getScriptModules();
        for (ScriptModule scriptModule : sms) {
            boolean addIt = true;
            Collection<ScriptModule> modules = getPackage().getScriptModules();
            for (ScriptModule sm : modules) {
                if (sm.equals(scriptModule)) {
                    addIt = false;
                    break;
                }
            }
            if (addIt) {
                addPackageElement(scriptModule);
            }
        }
    }

    /**
     * Builds the choice list on the client: all web views from the factory minus those already in
     * the package, removed with removeAll on the returned collection. If building the list fails,
     * the error is reported and no chooser is shown.
     */
    protected void addWebView()
    {
        Window win = FocusManager.getCurrentManager().getFocusedWindow();
        GenericListPanel list = new WebViewListPanel();
        try {
            Collection allWebViews = ((VSOFactoryClient) getPackage().getFactory()).getAllWebViews();
            allWebViews.removeAll(getPackage().getWebViews());
            list.setElements(allWebViews);
        }
        catch (Exception e) {
            getViewerPane().errorHandler(e);
            return;
        }

        GenericChooser chooser = new GenericChooser(list, true, getResourceString("CHOOSE_WEB_VIEW"));
        Collection result = chooser.show(win);
        if (result != null && result.size() > 0) {
            Iterator iter = result.iterator();
            while (iter.hasNext()) {
                WebView sm = (WebView) iter.next();
                addPackageElement(sm);
            }
        }
    }

    /**
     * Adds configuration elements chosen in a finder list; no duplicate filter is applied here.
     */
    protected void addConfigurationElement()
    {
        Window win = FocusManager.getCurrentManager().getFocusedWindow();
        ConfigurationElementFinderListPanel list = new ConfigurationElementFinderListPanel();
        list.setVSOFactory((VSOFactoryClient) getPackage().getFactory());
        GenericChooser chooser = new GenericChooser(list, true, getResourceString("CHOOSE_CONFIGURATION_ELEMENT"));
        Collection result = chooser.show(win);
        if (result != null && result.size() > 0) {
            Iterator iter = result.iterator();
            while (iter.hasNext()) {
                ConfigurationElement element = (ConfigurationElement) iter.next();
                addPackageElement(element);
            }
        }
    }

    /**
     * Uses a ViewerViewChooser over the configuration view instead of a tree chooser dialog.
     */
    protected void addConfigurationElementTree()
    {
        Window win = FocusManager.getCurrentManager().getFocusedWindow();
        ServerDunesObject root = null;
        try {
            root = ((VSOFactoryClient) getPackage().getFactory()).getServerObject();
        }
        catch (Exception e) {
            e.printStackTrace();
            return;
        }

        ViewerView view = ConfigurationViewerView.createChooserView(root);
        // Configuration elements already in the package cannot be selected. Categories and the
        // root stay selectable, so a whole subtree can be added.
        ViewerViewChooserAdaptor adaptor = new ViewerViewChooserAdaptor()
        {

            public boolean isSelectable(ViewerViewChooser chooser, Object object)
            {
                if (object instanceof ConfigurationElement) {
                    ConfigurationElement other = (ConfigurationElement) object;

                    Collection<ConfigurationElement> cEleemnts = getPackage().getConfigurationElements();
                    for (ConfigurationElement ce : cEleemnts) {
                        if (ce.equals(other)) {
                            return false;
                        }
                    }
                    return true;
                }
                return true;
            }
        };

        // Same dispatch as the other tree actions: an element, a category walked recursively, or
        // the server root. Any other result adds nothing.
        Object result = ViewerViewChooser.showChooser(win, view, adaptor, null);
        if (result instanceof ConfigurationElement) {
            ConfigurationElement ce = (ConfigurationElement) result;
            addPackageElement(ce);
        }
        else if (result instanceof ConfigurationElementCategory) {
            ConfigurationElementCategory ptc = (ConfigurationElementCategory) result;
            addFromConfigurationElementCategory(ptc);
        }
        else if (result instanceof ServerDunesObject) {
            Collection<ConfigurationElementCategory> cats = ((ServerDunesObject) result).getRootConfigurationElementCategorys();
            for (ConfigurationElementCategory cat : cats) {
                addFromConfigurationElementCategory(cat);
            }
        }
    }

    /**
     * Recursive walk over configuration categories, with the same duplicate check against the
     * package as the other walkers.
     */
    protected void addFromConfigurationElementCategory(ConfigurationElementCategory cat)
    {
        Collection<ConfigurationElement> pts = cat.getConfigurationElements();
        for (ConfigurationElement element : pts) {
            boolean addIt = true;
            Collection<ConfigurationElement> cElements = getPackage().getConfigurationElements();
            for (ConfigurationElement ce : cElements) {
                if (ce.equals(element)) {
                    addIt = false;
                    break;
                }
            }
            if (addIt) {
                addPackageElement(element);
            }
        }
        Collection<ConfigurationElementCategory> cats = cat.getConfigurationElementCategorys();
        if (cats != null) {
            for (ConfigurationElementCategory category : cats) {
                addFromConfigurationElementCategory(category);
            }
        }
    }

    /**
     * Adds resource elements chosen in a finder list.
     */
    protected void addResourceElement()
    {
        Window win = FocusManager.getCurrentManager().getFocusedWindow();
        ResourceElementFinderListPanel list = new ResourceElementFinderListPanel();
        list.setVSOFactory((VSOFactoryClient) getPackage().getFactory());
        GenericChooser chooser = new GenericChooser(list, true, getResourceString("CHOOSE_RESOURCE_ELEMENT"));
        Collection result = chooser.show(win);
        if (result != null && result.size() > 0) {
            Iterator iter = result.iterator();
            while (iter.hasNext()) {
                ResourceElement element = (ResourceElement) iter.next();
                addPackageElement(element);
            }
        }
    }

    /**
     * Mirrors addConfigurationElementTree for resource elements and their categories, using the
     * resources chooser view.
     */
    protected void addResourceElementTree()
    {
        Window win = FocusManager.getCurrentManager().getFocusedWindow();
        ServerDunesObject root = null;
        try {
            root = ((VSOFactoryClient) getPackage().getFactory()).getServerObject();
        }
        catch (Exception e) {
            e.printStackTrace();
            return;
        }

        ViewerView view = ResourcesViewerView.createChooserView(root);
        ViewerViewChooserAdaptor adaptor = new ViewerViewChooserAdaptor()
        {

            public boolean isSelectable(ViewerViewChooser chooser, Object object)
            {
                if (object instanceof ResourceElement) {
                    ResourceElement other = (ResourceElement) object;

                    Collection<ResourceElement> cEleemnts = getPackage().getResourceElements();
                    for (ResourceElement ce : cEleemnts) {
                        if (ce.equals(other)) {
                            return false;
                        }
                    }
                    return true;
                }
                return true;
            }
        };

        Object result = ViewerViewChooser.showChooser(win, view, adaptor, null);
        if (result instanceof ResourceElement) {
            ResourceElement ce = (ResourceElement) result;
            addPackageElement(ce);
        }
        else if (result instanceof ResourceElementCategory) {
            ResourceElementCategory ptc = (ResourceElementCategory) result;
            addFromResourceElementCategory(ptc);
        }
        else if (result instanceof ServerDunesObject) {
            Collection<ResourceElementCategory> cats = ((ServerDunesObject) result).getRootResourceElementCategorys();
            for (ResourceElementCategory cat : cats) {
                addFromResourceElementCategory(cat);
            }
        }
    }

    /**
     * Recursive walk over resource categories that adds the elements the package lacks.
     */
    protected void addFromResourceElementCategory(ResourceElementCategory cat)
    {
        Collection<ResourceElement> pts = cat.getResourceElements();
        for (ResourceElement element : pts) {
            boolean addIt = true;
            Collection<ResourceElement> cElements = getPackage().getResourceElements();
            for (ResourceElement ce : cElements) {
                if (ce.equals(element)) {
                    addIt = false;
                    break;
                }
            }
            if (addIt) {
                addPackageElement(element);
            }
        }
        Collection<ResourceElementCategory> cats = cat.getResourceElementCategorys();
        if (cats != null) {
            for (ResourceElementCategory category : cats) {
                addFromResourceElementCategory(category);
            }
        }
    }

    /**
     * Offers every module known to the factory except those the package already uses, matched by
     * name ignoring case, so a usage named Foo removes a module named foo. Chosen modules become
     * PackagePluginUsage entries added straight to the package, bypassing addPackageElement, so
     * only the used-plugin table is refreshed.
     */
    protected void addUsedPlugin()
    {
        Window win = FocusManager.getCurrentManager().getFocusedWindow();
        GenericListPanel list = new ModuleInfoListPanel();
        try {
            ModuleInfo[] mis = ((VSOFactoryClient) getPackage().getFactory()).getAllModuleInfo();
            Collection<ModuleInfo> allModules = new Vector<ModuleInfo>();
            Collections.addAll(allModules, mis);
            // Removal goes through the iterator because the collection is filtered while it is
            // being walked; removing through the collection itself would make the iterator throw
            // ConcurrentModificationException.
            Iterator<ModuleInfo> iter = allModules.iterator();
            while (iter.hasNext()) {
                ModuleInfo mi = iter.next();
                Collection<PackagePluginUsage> usages = getPackage().getUsedPlugin();
                for (PackagePluginUsage usage : usages) {
                    if (usage.getPluginName().equalsIgnoreCase(mi.getModuleName())) {
                        iter.remove();
                    }
                }
            }
            list.setElements(allModules);
        }
        catch (Exception e) {
            getViewerPane().errorHandler(e);
            return;
        }

        GenericChooser chooser = new GenericChooser(list, true, getResourceString("CHOOSE_PLUGIN"));
        Collection result = chooser.show(win);
        if (result != null && result.size() > 0) {
            Iterator iter = result.iterator();
            while (iter.hasNext()) {
                ModuleInfo mi = (ModuleInfo) iter.next();
                // Stores the module's name and version as they are when the module is chosen.
                getPackage().addUsedPlugin(new PackagePluginUsage(mi.getModuleName(), mi.getModuleVersion()));
            }
            ppuListPanel.setPackage(getPackage());
        }
    }

    /**
     * Every element addition ends here. PackageHelper adds the element, then the visible tab and
     * the used-plugin table are refreshed, so each addition inside a multi-selection loop
     * refreshes them again.
     */
    private void addPackageElement(DunesObject elm)
    {
        PackageHelper.addPackageElement(getPackage(), elm);
        refreshSelectedTab();
        updateTables();
    }

    /**
     * With a package, only the used-plugin table is reset, because refreshSelectedTab fills the
     * other lists per tab. Without one, four element lists and the plugin table are emptied.
     */
    private void updateTables()
    {
        if (getPackage() != null) {
            ppuListPanel.setPackage(getPackage());
        }
        else {
            scriptmoduleListPanel.setElements(null);
            policyTemplateListPanel.setElements(null);
            workflowListPanel.setElements(null);
            webViewListPanel.setElements(null);
            ppuListPanel.setPackage(null);
        }
    }

    /**
     * Removes the package element of each selected object that is an IDHolder and ignores other
     * selections, then reloads the list from the package so it shows the result.
     */
    protected void removeWorkflow()
    {
        Collection selection = workflowListPanel.getSelectedElements();
        Iterator iter = selection.iterator();
        while (iter.hasNext()) {
            Object element = iter.next();
            if (element instanceof IDHolder) {
                PackageElement pe = getPackage().getPackageElementWithObject((IDHolder) element);
                getPackage().removePackageElement(pe);
            }
        }
        workflowListPanel.setElements(getPackage().getWorkflows());
    }

    protected void removePolicyTemplate()
    {
        Collection selection = policyTemplateListPanel.getSelectedElements();
        Iterator iter = selection.iterator();
        while (iter.hasNext()) {
            Object element = iter.next();
            if (element instanceof IDHolder) {
                PackageElement pe = getPackage().getPackageElementWithObject((IDHolder) element);
                getPackage().removePackageElement(pe);
            }
        }
        policyTemplateListPanel.setElements(getPackage().getPolicyTemplates());
    }

    protected void removeScriptModule()
    {
        Collection selection = scriptmoduleListPanel.getSelectedElements();
        Iterator iter = selection.iterator();
        while (iter.hasNext()) {
            Object element = iter.next();
            if (element instanceof IDHolder) {
                PackageElement pe = getPackage().getPackageElementWithObject((IDHolder) element);
                getPackage().removePackageElement(pe);
            }
        }
        scriptmoduleListPanel.setElements(getPackage().getScriptModules());
    }

    protected void removeWebView()
    {
        Collection selection = webViewListPanel.getSelectedElements();
        Iterator iter = selection.iterator();
        while (iter.hasNext()) {
            Object element = iter.next();
            if (element instanceof IDHolder) {
                PackageElement pe = getPackage().getPackageElementWithObject((IDHolder) element);
                getPackage().removePackageElement(pe);
            }
        }
        webViewListPanel.setElements(getPackage().getWebViews());
    }

    protected void removeConfigurationElement()
    {
        Collection selection = configurationListPanel.getSelectedElements();
        Iterator iter = selection.iterator();
        while (iter.hasNext()) {
            Object element = iter.next();
            if (element instanceof IDHolder) {
                PackageElement pe = getPackage().getPackageElementWithObject((IDHolder) element);
                getPackage().removePackageElement(pe);
            }
        }
        configurationListPanel.setElements(getPackage().getConfigurationElements());
    }

    protected void removeResourceElement()
    {
        Collection selection = resourceListPanel.getSelectedElements();
        Iterator iter = selection.iterator();
        while (iter.hasNext()) {
            Object element = iter.next();
            if (element instanceof IDHolder) {
                PackageElement pe = getPackage().getPackageElementWithObject((IDHolder) element);
                getPackage().removePackageElement(pe);
            }
        }
        resourceListPanel.setElements(getPackage().getResourceElements());
    }

    /**
     * Each selected entry is cast to PackagePluginUsage and removed, and the table is then rebuilt
     * from the package.
     */
    protected void removeUsedPlugin()
    {
        Collection selection = ppuListPanel.getSelectedElements();
        Iterator iter = selection.iterator();
        while (iter.hasNext()) {
            PackagePluginUsage element = (PackagePluginUsage) iter.next();
            getPackage().removeUsedPlugin(element);
        }
        ppuListPanel.setPackage(getPackage());
    }

    /**
     * Runs the rebuild under ProcessDialog. Success shows a dialog with a single OK button of
     * value 0. Failure shows an error dialog and also passes the exception to the error handler.
     * The fields are reloaded afterwards in both cases.
     */
    private void rebuildPackage()
    {
        Processable process = new Processable()
        {

            public Object execute() throws Exception
            {
                Package pkg = getPackage();
                PackageHelper.rebuildPackage(pkg);
                return null;
            }
        };

        JFrame parentFrame = (JFrame) UIUtils.getParentFrame(getEditorComponent());
        String[] buttons = { getResourceString("OK_BUTTON") };
        int[] values = { 0 };
        try {
            ProcessDialog.executeProcess(parentFrame, process, getResourceString("REBUILDING_PACKAGE_TITLE"), getResourceString("REBUILDING_PACKAGE_TEXT"));
            DunesDialog2.runSuccessDialog(parentFrame, getResourceString("REBUILD_SUCCESSFUL_TITLE"), getResourceString("REBUILD_SUCCESSFUL_TITLE"), getResourceString("REBUILD_SUCCESSFUL_TEXT"), buttons, values);
        }
        catch (Exception e) {
            DunesDialog2.runErrorDialog(parentFrame, getResourceString("REBUILD_FAILED_TITLE"), getResourceString("REBUILD_FAILED_TITLE"), getResourceString("REBUILD_FAILED_TEXT"), buttons, values);
            getViewerPane().errorHandler(e);
        }
        updateFields();
    }

    public void listPanelDidSelect(ListPanelEvent e)
    {
        if (Application.getDefaultApplication().getFocusFrame().isEditing()) {
            // We are editing a document we won't select directly another document.
            return;
        }
        // Moves the viewer to the object picked in a list tab; a null element is ignored.
        Object target = e.getElement();
        if (target != null) {
            VSOViewerHelper.setSelectedObject(getViewerPane(), target);
        }
    }

    public void listPanelSelectionChanged(ListPanelEvent e)
    {
    }

    /**
     * Asks for a target file in a chooser whose accessory holds a certificate panel and an export
     * options panel, then hands the path, the chosen certificates and the options to the other
     * exportPackage. The starting folder comes from the LAST_SAVE_LOCATION preference and is an
     * empty string when that preference is unset.
     */
    private void exportPackage()
    {
        X509Certificate[] targetCertificates = null;
        String allowedOperation = "vef";

        // filepath auslesen. Hier ist die letzte Position
        String filePath = Application.getDefaultApplication().getPreference("LAST_SAVE_LOCATION");
        if (filePath == null) {
            filePath = "";
        }
        // The suggested name is the package name with a .package extension, prefixed with the
        // stored folder path.
        String fileName = filePath + getPackage().getName() + "." + "package";
        JFileChooser chooser = new JFileChooser(filePath);
        chooser.setSelectedFile(new File(fileName));
        chooser.addChoosableFileFilter(new PackageFileFilter());
        JPanel accessory = new JPanel(new BorderLayout());
        accessory.setOpaque(false);
        CertificateAccessory ca = new CertificateAccessory((IVSOFactoryClient) getPackage().getFactory());
        ca.setOpaque(false);
        accessory.add(ca, BorderLayout.CENTER);

        // The options panel is built with 1 and limited to allowedOperation before it is placed
        // under the certificate panel. Its export options, like the target certificates, are read
        // only after the user approves.
        OperationsPanel op = new OperationsPanel(1);
        op.setOpaque(false);
        op.showExportVersionHistory(true);
        op.setBorder(new EmptyBorder(2, 2, 0, 2));
        op.setAllowedOperations(allowedOperation);
        accessory.add(ca, BorderLayout.CENTER);
        accessory.add(op, BorderLayout.SOUTH);
        chooser.setAccessory(accessory);
        JFrame parentFrame = (JFrame) UIUtils.getParentFrame(getEditorComponent());
        int returnVal = chooser.showSaveDialog(parentFrame);
        if (returnVal == JFileChooser.APPROVE_OPTION) {
            targetCertificates = ca.getTargetCertificates();
            File f = chooser.getSelectedFile();
            String fName = f.getAbsolutePath();
            // Appends the extension when it is missing: a chosen file /tmp/backup becomes
            // /tmp/backup.package, while /tmp/backup.package is kept as it is.
            if (!fName.endsWith(".package")) {
                fName = fName + "." + "package";
            }
            // An existing file needs confirmation; -1 aborts without exporting and without storing
            // the folder.
            if (new File(fName).exists()) {
                int ret = DialogHelper.confirmeOverwrite(parentFrame);
                if (ret == -1) {
                    return;
                }
            }
            exportPackage(fName, targetCertificates, op.getPackageExportOptions());
            String dir = FileHelper.getDirectory(fName);
            // The folder of the final path is stored for the next export.
            Application.getDefaultApplication().setPreference("LAST_SAVE_LOCATION", dir);
        }
    }

    /**
     * Fetches the export bytes for the current package from the factory, using the given
     * certificates and options, and writes them to path inside a ProcessDialog set to asynchronous
     * mode. The catch here covers only what creating and starting that dialog throws.
     */
    private void exportPackage(final String path, final X509Certificate[] certificates, final PackageExportOption options)
    {
        JFrame parentFrame = (JFrame) UIUtils.getParentFrame(getEditorComponent());

        try {

            Processable main = new Processable()
            {

                public Object execute() throws Exception
                {
                    IVSOFactoryClient factory = (IVSOFactoryClient) getPackage().getFactory();
                    byte[] datas = factory.getExportDataForPackage(getPackage(), certificates, options);
                    // The stream is closed in finally, so a failed write does not leave the file
                    // open; an existing file at path is overwritten.
                    FileOutputStream output = new FileOutputStream(path);

                    try {
                        output.write(datas);
                        output.flush();
                    }
                    finally {
                        output.close();
                    }

                    return null;
                }};
            ProcessDialog dialog = new ProcessDialog(parentFrame, main, getResourceString("EXPORTING_PACKAGE_TITLE"), getResourceString("EXPORTING_PACKAGE_TEXT"), null);
            dialog.setAsychronousMode(true);
            dialog.execute();

        }
        catch (Exception e) {
            getViewerPane().errorHandler(e);
        }
    }

    public ViewerControllerContext getSelectionContext()
    {
        ViewerControllerContext context = new ViewerControllerContext();
        // Saves the selected tab index under tab-index so that setSelectedContext can reopen the
        // same tab later.
        context.putValue("tab-index", new Integer(tabInspector.getSelectedIndex()));
        return context;
    }

    public void setSelectedContext(ViewerControllerContext context)
    {
        if (context != null) {
            // An index of -1 leaves the current tab as it is.
            int index = context.getIntegerValue("tab-index");
            if (index != -1) {
                tabInspector.setSelectedIndex(index);
            }
        }
    }

    /**
     * Copies the editor fields into the package and returns null on success. When another package
     * already uses the name, it blinks the name field and returns the NAME_ALREADY_EXISTS key. If
     * the name check itself throws, the error is reported and the update goes on.
     */
    public String updateObject(Object data)
    {
        Package pkg = getPackage();
        // check unique name
        String newName = tfName.getText();

        try {
            if (PackageHelper.nameAlreadyExists(newName, (IVSOFactory) pkg.getFactory(), pkg)) {
                ComponentBlinker.doBlinking(tfName, getResourceString("NAME_ALREADY_EXISTS"));
                return "NAME_ALREADY_EXISTS";
            }
        }
        catch (Exception e) {
            getViewerPane().errorHandler(e);
        }

        pkg.setRepositoryUrl(tfRepository.getText());
        pkg.setName(tfName.getText());
        pkg.setDescription(taDescription.getText());

        return null;
    }

    public JToolBar getToolBar()
    {
        // Built once; the toolbar holds only the export action.
        if (toolBar == null) {
            toolBar = UIUtils.createToolBar();
            toolBar.add(createToolBarButton(action_export));
        }
        return toolBar;
    }

    public JPopupMenu getPopupMenu()
    {
        // Built once and cached, so the system property that adds the locally modified entry is
        // read only on this first build.
        if (popupMenu == null) {
            popupMenu = UIUtils.getContextualMenu();

            popupMenu.add(UIUtils.getMenuItem(action_export, null));
            popupMenu.add(UIUtils.getMenuItem(action_rebuild, null));
            popupMenu.add(UIUtils.getMenuSeparator());

            JMenu menuLock = UIUtils.getMenu(getResourceString("LOCKING_MENU"), null);
            menuLock.add(UIUtils.getMenuItem(action_lockAll, null));
            menuLock.add(UIUtils.getMenuItem(action_unlockAll, null));
            menuLock.addMenuListener(new MenuListener()
            {

                public void menuCanceled(MenuEvent e)
                {
                }

                public void menuDeselected(MenuEvent e)
                {
                }

                // Recomputes lock and unlock enablement from the lockable elements each time the
                // menu opens. With three lockables of which two are locked, both actions are
                // enabled; with all three locked, only unlock is. With no lockables, both flags
                // stay true and both actions are disabled.
                public void menuSelected(MenuEvent e)
                {
                    boolean isAllLocked = true;
                    boolean isAllUnlocked = true;

                    Collection<PackageElement> elements = getPackage().getPackageElements();
                    for (PackageElement element : elements) {
                        Object object = element.getObject();
                        if (object instanceof ILockable) {
                            if (((ILockable) object).isLocked()) {
                                isAllUnlocked = false;
                            }
                            else {
                                isAllLocked = false;
                            }
                        }
                    }

                    action_lockAll.setEnabled(!isAllLocked);
                    action_unlockAll.setEnabled(!isAllUnlocked);
                }
            });
            popupMenu.add(menuLock);
            popupMenu.add(UIUtils.getMenuSeparator());

            popupMenu.add(UIUtils.getMenuItem(action_validateWorkflow, null));

            popupMenu.add(UIUtils.getMenuSeparator());
            popupMenu.add(UIUtils.getMenuItem(action_deleteThis, null));
            popupMenu.add(UIUtils.getMenuItem(action_deleteAll, null));
            popupMenu.add(UIUtils.getMenuSeparator());

            // tools menu
            JMenu menu = UIUtils.getMenu(getResourceString("TOOLS_MENU"), null);
            menu.setName("tools_menu_item");
            menu.add(UIUtils.getMenuItem(action_incrementVersion, null));
            menu.add(UIUtils.getMenuItem(action_checkContentOwner, null));
            popupMenu.add(menu);

            // SVN
            JMenu svnMenu = UIUtils.getMenu(getResourceString("SVN_MENU"), null);

            svnMenu.add(UIUtils.getMenuItem(action_svn_add, null));
            svnMenu.add(UIUtils.getMenuItem(action_svn_update, null));
            svnMenu.add(UIUtils.getMenuItem(action_svn_commit, null));
            svnMenu.add(UIUtils.getMenuItem(action_svn_lock, null));
            svnMenu.add(UIUtils.getMenuItem(action_svn_unlock, null));
            svnMenu.add(UIUtils.getMenuSeparator());
            svnMenu.add(UIUtils.getMenuItem(action_svn_showHistory, null));

            popupMenu.add(UIUtils.getMenuSeparator());

            // synchronize
            popupMenu.add(UIUtils.getMenuItem(action_synchronize, null));
            popupMenu.add(UIUtils.getMenuSeparator());

            if (Boolean.getBoolean("com.vmware.vmo.islocallymodified")) {
                popupMenu.add(UIUtils.getMenuItem(action_showLocallyModified, null));
                popupMenu.add(UIUtils.getMenuSeparator());
            }

            popupMenu.add(UIUtils.getMenuItem(getEditAction(), null));
        }
        return popupMenu;
    }

    public JComponent[] getSelectionMenuItems()
    {
        // Built once. The tools and locking submenus are built again here rather than shared with
        // the popup, because a Swing component can sit in only one container.
        if (menuItems == null) {
            JMenu menu = UIUtils.getMenu(getResourceString("TOOLS_MENU"), null);
            menu.setName("tools_menu_item");

            JMenuItem incrementItem = UIUtils.getMenuItem(action_incrementVersion, null);
            incrementItem.setName("incrementItem");
            menu.add(incrementItem);
            menu.add(UIUtils.getMenuItem(action_checkContentOwner, null));

            JMenu menuLock = UIUtils.getMenu(getResourceString("LOCKING_MENU"), null);
            menuLock.add(UIUtils.getMenuItem(action_lockAll, null));
            menuLock.add(UIUtils.getMenuItem(action_unlockAll, null));
            menuLock.addMenuListener(new MenuListener()
            {

                public void menuCanceled(MenuEvent e)
                {
                }

                public void menuDeselected(MenuEvent e)
                {
                }

                // Same lock-state computation as in the popup's locking submenu.
                public void menuSelected(MenuEvent e)
                {
                    boolean isAllLocked = true;
                    boolean isAllUnlocked = true;

                    Collection<PackageElement> elements = getPackage().getPackageElements();
                    for (PackageElement element : elements) {
                        Object object = element.getObject();
                        if (object instanceof ILockable) {
                            if (((ILockable) object).isLocked()) {
                                isAllUnlocked = false;
                            }
                            else {
                                isAllLocked = false;
                            }
                        }
                    }

                    action_lockAll.setEnabled(!isAllLocked);
                    action_unlockAll.setEnabled(!isAllUnlocked);
                }
            });

            // SVN
            JMenu svnMenu = UIUtils.getMenu(getResourceString("SVN_MENU"), null);

            svnMenu.add(UIUtils.getMenuItem(action_svn_add, null));
            svnMenu.add(UIUtils.getMenuItem(action_svn_update, null));
            svnMenu.add(UIUtils.getMenuItem(action_svn_commit, null));
            svnMenu.add(UIUtils.getMenuItem(action_svn_lock, null));
            svnMenu.add(UIUtils.getMenuItem(action_svn_unlock, null));
            svnMenu.add(UIUtils.getMenuSeparator());
            svnMenu.add(UIUtils.getMenuItem(action_svn_showHistory, null));

            if (Boolean.getBoolean("com.vmware.vmo.islocallymodified")) {
                // The sep strings stand between groups in the list passed to
                // MenuHelper.createMenuItems, matching the separators of the popup menu. The two
                // lists differ only in the locally modified entry.
                menuItems = MenuHelper.createMenuItems(new Object[] { action_export, action_rebuild, "sep", menuLock, "sep",
                    action_validateWorkflow, "sep", action_deleteThis, action_deleteAll, "sep",
                    menu, "sep", action_synchronize, "sep", action_showLocallyModified, "sep", getEditAction() });
            }
            else {
                menuItems = MenuHelper.createMenuItems(new Object[] { action_export, action_rebuild, "sep", menuLock, "sep",
                    action_validateWorkflow, "sep", action_deleteThis, action_deleteAll, "sep", menu,
                    "sep", action_synchronize, "sep", getEditAction() });
            }

        }
        return menuItems;
    }

    /**
     * Asks for confirmation to lock (b true) or unlock, and -1 cancels. Otherwise it sets that
     * lock state on every lockable element inside a ProcessDialog titled with the package name,
     * then refreshes the viewer selection.
     */
    protected void setLockedAll(final boolean b)
    {
        Window w = UIUtils.getParentWindow(tabInspector);
        int ret = DialogHelper.confirmeLockUnlockPackage(w, b);

        if (ret == -1) { return; }

        // A null element collection skips the process entirely.
        if (getPackage().getPackageElements() != null) {
            Processable process = new Processable()
            {

                public Object execute() throws Exception
                {
                    Collection<PackageElement> elements = getPackage().getPackageElements();
                    for (PackageElement pe : elements) {
                        Object object = pe.getObject();
                        if (object instanceof ILockable) {
                            LockableHelper.setElementLocked((ILockable) object, b);
                        }
                    }
                    return null;
                }
            };

            try {
                String pName = getPackage().getName();
                String pTitle = b ? getResourceString("LOCKING") : getResourceString("UNLOCKING");
                ProcessDialog.executeProcess(w, process, pTitle, pName);

                getViewerPane().refreshCurrentSelection();
            }
            catch (Exception e) {
                getViewerPane().errorHandler(e);
            }
        }
    }

    /**
     * Only changes of the inspector's tab model trigger a refresh of the newly selected tab.
     */
    public void stateChanged(ChangeEvent event)
    {
        if (event.getSource() == tabInspector.getModel()) {
            refreshSelectedTab();
        }
    }

    /**
     * Fills the newly visible list tab from the package. The general, used-plugin and
     * access-rights tabs match no branch and are left alone.
     */
    protected void refreshSelectedTab()
    {
        Component component = tabInspector.getSelectedComponent();
        if (component == workflowListPanel) {
            workflowListPanel.setElements(fetchWorkflows());
        }
        else if (component == policyTemplateListPanel) {
            policyTemplateListPanel.setElements(fetchPolicyTemplate());
        }
        else if (component == scriptmoduleListPanel) {
            scriptmoduleListPanel.setElements(fetchScriptModules());
        }
        else if (component == webViewListPanel) {
            webViewListPanel.setElements(fetchWebView());
        }
        else if (component == configurationListPanel) {
            configurationListPanel.setElements(fetchConfigurationElement());
        }
        else if (component == resourceListPanel) {
            resourceListPanel.setElements(fetchResourceElement());
        }
    }

    /**
     * Returns the workflows directly when the package content is loaded; otherwise reads them
     * inside a waiting dialog with indeterminate progress (-1.0). On any failure the stack trace
     * is printed and null is returned, and the list receives that null as its elements. The other
     * fetch methods follow the same pattern for their element kinds.
     */
    protected Collection fetchWorkflows()
    {
        if (getPackage().isContentLoaded()) {
            return getPackage().getWorkflows();
        }
        WaitingProcess process = new WaitingProcess()
        {

            public Object execute(WaitingToken token) throws Exception
            {
                token.setProgress(-1.0, getResourceString("LOADING_TEXT"));
                return getPackage().getWorkflows();
            }
        };

        try {
            return (Collection) WaitingDialog.executeProcess(null, process, getResourceString("LOADING"), getResourceString("LOADING"));
        }
        catch (Throwable e) {
            e.printStackTrace();
            return null;
        }
    }

    protected Collection fetchPolicyTemplate()
    {
        if (getPackage().isContentLoaded()) {
            return getPackage().getPolicyTemplates();
        }
        WaitingProcess process = new WaitingProcess()
        {

            public Object execute(WaitingToken token) throws Exception
            {
                token.setProgress(-1.0, getResourceString("LOADING_TEXT"));
                return getPackage().getPolicyTemplates();
            }
        };

        try {
            return (Collection) WaitingDialog.executeProcess(null, process, getResourceString("LOADING"), getResourceString("LOADING"));
        }
        catch (Throwable e) {
            e.printStackTrace();
            return null;
        }
    }

    protected Collection fetchScriptModules()
    {
        if (getPackage().isContentLoaded()) {
            return getPackage().getScriptModules();
        }
        WaitingProcess process = new WaitingProcess()
        {

            public Object execute(WaitingToken token) throws Exception
            {
                token.setProgress(-1.0, getResourceString("LOADING_TEXT"));
                return getPackage().getScriptModules();
            }
        };

        try {
            return (Collection) WaitingDialog.executeProcess(null, process, getResourceString("LOADING"), getResourceString("LOADING"));
        }
        catch (Throwable e) {
            e.printStackTrace();
            return null;
        }
    }

    protected Collection fetchWebView()
    {
        if (getPackage().isContentLoaded()) {
            return getPackage().getWebViews();
        }
        WaitingProcess process = new WaitingProcess()
        {

            public Object execute(WaitingToken token) throws Exception
            {
                token.setProgress(-1.0, getResourceString("LOADING_TEXT"));
                return getPackage().getWebViews();
            }
        };

        try {
            return (Collection) WaitingDialog.executeProcess(null, process, getResourceString("LOADING"), getResourceString("LOADING"));
        }
        catch (Throwable e) {
            e.printStackTrace();
            return null;
        }
    }

    protected Collection fetchConfigurationElement()
    {
        if (getPackage().isContentLoaded()) {
            return getPackage().getConfigurationElements();
        }
        WaitingProcess process = new WaitingProcess()
        {

            public Object execute(WaitingToken token) throws Exception
            {
                token.setProgress(-1.0, getResourceString("LOADING_TEXT"));
                return getPackage().getConfigurationElements();
            }
        };

        try {
            return (Collection) WaitingDialog.executeProcess(null, process, getResourceString("LOADING"), getResourceString("LOADING"));
        }
        catch (Throwable e) {
            e.printStackTrace();
            return null;
        }
    }

    protected Collection fetchResourceElement()
    {
        if (getPackage().isContentLoaded()) {
            return getPackage().getResourceElements();
        }
        WaitingProcess process = new WaitingProcess()
        {

            public Object execute(WaitingToken token) throws Exception
            {
                token.setProgress(-1.0, getResourceString("LOADING_TEXT"));
                return getPackage().getResourceElements();
            }
        };

        try {
            return (Collection) WaitingDialog.executeProcess(null, process, getResourceString("LOADING"), getResourceString("LOADING"));
        }
        catch (Throwable e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Shows the owner as This server when its X.500 name equals the issuer name of the factory's
     * own certificate, and as the owner's common name otherwise. For example, an owner
     * CN=repo-admin,O=Example that differs from the issuer shows as repo-admin. A null owner or
     * factory, or any parsing or lookup error, gives the localized ANONYMOUS string.
     */
    public String getOwnerTitle(IVSOFactory factory, String x500owner)
    {
        if (x500owner != null && factory != null) {
            try {
                X500Name elementOwner = new X500Name(x500owner);
                X500Name serverName = new X500Name(factory.getSelfCertificate().getIssuerX500Principal().getName());
                if (serverName.equals(elementOwner)) {
                    return "This server";
                }
                else {
                    return elementOwner.getCommonName();
                }
            }
            catch (Exception ex) {
                // swallow
            }
        }
        return getResourceString("ANONYMOUS");
    }

    /**
     * Type 1 picks one ScriptingConverterDialog conversion and any other value picks the other.
     * The dialog returns the objects to save, or null, which ends the method. The returned objects
     * are saved one by one inside a ProcessDialog, each is reported to the viewer as modified, and
     * the selection is refreshed.
     */
    private void convertToVersion3(int type)
    {
        Frame f = UIUtils.getParentFrame(tabInspector);

        Collection<IPackageable> toSave = null;
        if (type == 1) {
            toSave = ScriptingConverterDialog.convertPackageForVMware(f, getPackage());
        }
        else {
            toSave = ScriptingConverterDialog.convertPackageForMicrosoft(f, getPackage());
        }
        if (toSave != null) {
            final Collection<IPackageable> objectToSave = toSave;
            Processable process = new Processable() {

                public Object execute() throws Exception {
                    for (IPackageable packageable : objectToSave) {
                        PackageHelper.savePackageObject(packageable);
                    }
                    return null;
                }
            };

            try {
                String pName = getPackage().getName();
                String pTitle = getResourceString("SAVING");

                ProcessDialog.executeProcess(f, process, pTitle, pName);
                for (IPackageable object : objectToSave) {
                    getViewerPane().didModifyObject(object);
                }

                getViewerPane().refreshCurrentSelection();
            }
            catch (Exception e) {
                getViewerPane().errorHandler(e);
            }
        }
    }

    /**
     * Applies the dialog's version step to every script module, workflow, policy template, web
     * view, configuration element and resource element in the package, in that order; a missing
     * version counts as 0.0.0. Each element gets the new version and a history item with the
     * dialog comment and the user's display name, and is then pushed to the server. A failure
     * stops at that element, and the elements updated before it keep their new versions.
     */
    private void _incrementVersion(PakageIncrementVersion dialog) throws RemoteException, DunesServerException
    {
        int typeVersion = dialog.typeVersion;
        String comment = dialog.comment;

        Package p = getPackage();
        Collection<ScriptModule> actions = p.getScriptModules();

        // The display name stays empty when the user lookup fails; the error is printed and
        // versioning continues.
        String username = "";
        try {
            username = ((VSOFactoryClient) getPackage().getFactory()).getVSOUser().getDisplayName();
        }
        catch (Exception e) {
            System.err.println("Error : " + e.getMessage());
            e.printStackTrace();
        }

        for (ScriptModule action : actions) {
            String nextVersion;

            if (action.getVersion() == null) {
                nextVersion = dialog.getNextVersion("0.0.0", typeVersion);
            }
            else {
                nextVersion = dialog.getNextVersion(action.getVersion(), typeVersion);
            }

            action.setVersion(nextVersion);
            action.getVersionHistory().insertVersionHistoryItem(new VersionHistoryItem(nextVersion, comment, username));
            ((IVSOFactory) action.getFactory()).updateVersionHistory(action.getVersionHistory());
            ((IVSOFactory) action.getFactory()).updateScriptModuleOnly(action);

            // update content signature if action was locally modified
            if (VersionableHelper.isLocallyModified(action)) {
                // For a locally modified element, the current content signature becomes the last
                // signature in its history, and the history is pushed to the server again.
                byte[] elementContentSignature = VersionableHelper.getContentSignatureForIVersionable(action);
                action.getVersionHistory().setLastContentSignature(elementContentSignature);
                ((IVSOFactory) action.getFactory()).updateVersionHistory(action.getVersionHistory());
            }
        }

        Collection<Workflow> workflows = p.getWorkflows();
        for (Workflow workflow : workflows) {
            String nextVersion;

            if (workflow.getVersion() == null) {
                nextVersion = dialog.getNextVersion("0.0.0", typeVersion);
            }
            else {
                nextVersion = dialog.getNextVersion(workflow.getVersion(), typeVersion);
            }

            workflow.setVersion(nextVersion);
            workflow.getVersionHistory().insertVersionHistoryItem(new VersionHistoryItem(nextVersion, comment, username));
            ((IVSOFactory) workflow.getFactory()).updateVersionHistory(workflow.getVersionHistory());
            ((IVSOFactory) workflow.getFactory()).updateWorkflowOnly(workflow);

            // update version info if workflow was locally modified
            if (VersionableHelper.isLocallyModified(workflow)) {
                byte[] elementContentSignature = VersionableHelper.getContentSignatureForIVersionable(workflow);
                workflow.getVersionHistory().setLastContentSignature(elementContentSignature);
                ((IVSOFactory) workflow.getFactory()).updateVersionHistory(workflow.getVersionHistory());
            }
        }

        Collection<PolicyTemplate> templates = p.getPolicyTemplates();
        for (PolicyTemplate template : templates) {
            String nextVersion;

            if (template.getVersion() == null) {
                nextVersion = dialog.getNextVersion("0.0.0", typeVersion);
            }
            else {
                nextVersion = dialog.getNextVersion(template.getVersion(), typeVersion);
            }

            template.setVersion(nextVersion);
            template.getVersionHistory().insertVersionHistoryItem(new VersionHistoryItem(nextVersion, comment, username));
            ((IVSOFactory) template.getFactory()).updateVersionHistory(template.getVersionHistory());
            ((IVSOFactory) template.getFactory()).updatePolicyTempateOnly(template);

            // update version info if template is locally modified
            if (VersionableHelper.isLocallyModified(template)) {
                byte[] elementContentSignature = VersionableHelper.getContentSignatureForIVersionable(template);
                template.getVersionHistory().setLastContentSignature(elementContentSignature);
                ((IVSOFactory) template.getFactory()).updateVersionHistory(template.getVersionHistory());
            }
        }

        Collection<WebView> webViews = p.getWebViews();
        for (WebView webView : webViews) {
            String nextVersion;

            if (webView.getVersion() == null) {
                nextVersion = dialog.getNextVersion("0.0.0", typeVersion);
            }
            else {
                nextVersion = dialog.getNextVersion(webView.getVersion(), typeVersion);
            }

            webView.setVersion(nextVersion);
            webView.getVersionHistory().insertVersionHistoryItem(new VersionHistoryItem(nextVersion, comment, username));
            ((IVSOFactory) webView.getFactory()).updateVersionHistory(webView.getVersionHistory());
            ((IVSOFactory) webView.getFactory()).updateWebViewOnly(webView);

            // update version info if webView is locally modified
            if (VersionableHelper.isLocallyModified(webView)) {
                byte[] elementContentSignature = VersionableHelper.getContentSignatureForIVersionable(webView);
                webView.getVersionHistory().setLastContentSignature(elementContentSignature);
                ((IVSOFactory) webView.getFactory()).updateVersionHistory(webView.getVersionHistory());
            }
        }

        // Configuration elements get the version and history update but no signature step, in line
        // with getLocallyModifiedElements, which also leaves them out.
        Collection<ConfigurationElement> confElements = p.getConfigurationElements();
        for (ConfigurationElement confElement : confElements) {
            String nextVersion;

            if (confElement.getVersion() == null) {
                nextVersion = dialog.getNextVersion("0.0.0", typeVersion);
            }
            else {
                nextVersion = dialog.getNextVersion(confElement.getVersion(), typeVersion);
            }

            confElement.setVersion(nextVersion);
            confElement.getVersionHistory().insertVersionHistoryItem(new VersionHistoryItem(nextVersion, comment, username));
            ((IVSOFactory) confElement.getFactory()).updateVersionHistory(confElement.getVersionHistory());
            ((IVSOFactory) confElement.getFactory()).updateConfigurationElementOnly(confElement);
        }

        Collection<ResourceElement> resElements = p.getResourceElements();
        for (ResourceElement resElement : resElements) {
            String nextVersion;

            if (resElement.getVersion() == null) {
                nextVersion = dialog.getNextVersion("0.0.0", typeVersion);
            }
            else {
                nextVersion = dialog.getNextVersion(resElement.getVersion(), typeVersion);
            }

            resElement.setVersion(nextVersion);
            resElement.getVersionHistory().insertVersionHistoryItem(new VersionHistoryItem(nextVersion, comment, username));
            ((IVSOFactory) resElement.getFactory()).updateVersionHistory(resElement.getVersionHistory());
            ((IVSOFactory) resElement.getFactory()).updateResourceElementOnly(resElement);

            // update version info if resource element is locally modified
            if (VersionableHelper.isLocallyModified(resElement)) {
                byte[] elementContentSignature = VersionableHelper.getContentSignatureForIVersionable(resElement);
                resElement.getVersionHistory().setLastContentSignature(elementContentSignature);
                ((IVSOFactory) resElement.getFactory()).updateVersionHistory(resElement.getVersionHistory());
            }
        }
    }

    /**
     * Before the dialog opens, checks every package element: it needs edit rights if it has access
     * rights, and a lock state that LockableHelper allows if it is lockable. The first element
     * that fails is named in a not-allowed message, and the method returns without changing
     * anything.
     */
    private void incrementVersion()
    {
        Frame parentFrame = UIUtils.getParentFrame(tabInspector);

        // check access & lock
        Collection<PackageElement> elements = getPackage().getPackageElements();
        for (PackageElement pe : elements) {
            boolean ok = true;
            IPackageable obj = pe.getObject();

            if (obj instanceof IAccessRightsOwner) {
                ok = AccessRightsHelper.canEdit((IAccessRightsOwner) obj);
            }

            if (ok && (obj instanceof ILockable)) {
                ok = LockableHelper.isLockStateAllowed((ILockable) obj, true);
            }

            if (!ok) {
                String reason = MessageFormat.format(getResourceString("CANNOT_INCREMENT_VERSION"), obj.getName());
                DialogHelper.notAllowed(parentFrame, reason);
                return;
            }
        }

        // Once the dialog closes, a choice that was not cancelled runs _incrementVersion inside a
        // ProcessDialog and then reloads the fields; errors go to the error handler.
        final PakageIncrementVersion dialog = new PakageIncrementVersion(parentFrame);
        UIUtils.centerWindow(dialog);
        dialog.setVisible(true);
        try {
            if (!dialog.isCanceled) {
                Processable p = new Processable() {

                    public Object execute() throws Exception {
                        _incrementVersion(dialog);
                        return null;
                    }
                };

                ProcessDialog.executeProcess(parentFrame, p,
                        getResourceString("INCREMENTING_VERSION_TITLE"),
                        getResourceString("INCREMENTING_VERSION_TEXT"));

                updateFields();
            }
        }
        catch (Exception e) {
            getViewerPane().errorHandler(e);
        }
    }

    /**
     * Lists the package elements with owner details in a modal 800 by 600 dialog. setVisible
     * blocks until the dialog is hidden, either by Escape or by choosing an entry, which then
     * selects that element's object in the viewer.
     */
    private void checkOwners()
    {
        Frame parentFrame = UIUtils.getParentFrame(tabInspector);
        PackageElementSignatureListPanel peSignatureList = new PackageElementSignatureListPanel();
        peSignatureList.setElements(getPackage().getPackageElements());

        // create a modal dialog
        final JDialog dialog = new JDialog(parentFrame, getResourceString("ELEMENT_OWNER_INFORMATION"), true);
        peSignatureList.addListPanelListener(new ListPanelListener()
        {

            public void listPanelSelectionChanged(ListPanelEvent e)
            {
            }

            public void listPanelDidSelect(ListPanelEvent e)
            {
                dialog.setVisible(false);
                PackageElement pe = (PackageElement) e.getElement();
                Object target = pe.getObject();
                VSOViewerHelper.setSelectedObject(getViewerPane(), target);
            }
        });

        Action actionCancel = new AbstractAction("Cancel", null) {

            public void actionPerformed(ActionEvent e)
            {
                dialog.setVisible(false);
            }
        };

        // Escape is bound with WHEN_IN_FOCUSED_WINDOW, so it works from any component inside the
        // dialog.
        peSignatureList.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "cancel");
        peSignatureList.getActionMap().put("cancel", actionCancel);

        dialog.getContentPane().add(peSignatureList);
        dialog.setSize(800, 600);
        UIUtils.centerWindow(dialog);
        dialog.setVisible(true);
    }

    /**
     * Shows the package's repository status, or UNKNOWN when it is null. A revision of 0 or less
     * replaces either text with NOT_IN_REPOSITORY. For example, revision 5 with a null status
     * shows UNKNOWN, and revision 0 with a status text shows NOT_IN_REPOSITORY.
     */
    private void redisplaySvnStatus()
    {
        String str = getPackage().getRepositoryStatus();
        if (str == null) {
            str = getViewerPane().getResourceString("UNKNOWN");
        }
        if (getPackage().getRepositoryRevision() <= 0) {
            str = getViewerPane().getResourceString("NOT_IN_REPOSITORY");
        }
        lRepositoryStatus.setText(str);
    }
}
