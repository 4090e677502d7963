/*
 * Drives the inspector and editor for one workflow in the object viewer. initialize builds a root
 * panel around a workflow editor and adds tabs for workflow tokens, events and access rights;
 * updateFields then loads the current workflow into those panels. A set of Swing actions covers
 * execute, schedule, export, move, duplicate, validate, lock, delete, convert and synchronize, and
 * they are shared by the toolbar, the popup menu and the selection menu. validateActions sets
 * which of them are enabled, based on access rights and lock state. Editing flows through
 * startEdition, setEditable, doSave and cancelEdition, and server work goes through the workflow's
 * factory, cast to its client type, with failures passed to the viewer pane's error handler.
 */
package ch.dunes.vso.app.controller;

import ch.dunes.gui.DunesDialog2;
import ch.dunes.gui.ProcessDialog;
import ch.dunes.gui.Processable;
import ch.dunes.gui.UIUtils;
import ch.dunes.gui.application.Application;
import ch.dunes.gui.application.ApplicationFrame;
import ch.dunes.gui.viewer.MenuHelper;
import ch.dunes.gui.viewer.VetoableEditionException;
import ch.dunes.gui.viewer.ViewerControllerContext;
import ch.dunes.gui.viewer.ViewerSelection;
import ch.dunes.gui.viewer.ViewerView;
import ch.dunes.gui.viewer.chooser.ViewerViewChooser;
import ch.dunes.gui.viewer.chooser.ViewerViewChooserAdaptor;
import ch.dunes.gui.workflow.editor.WorkflowEditorPanel;
import ch.dunes.gui.workflow.editor.WorkflowEditorPanelDelegate;
import ch.dunes.gui.workflow.editor.plugin.LinkedPaletteGroupPlugin;
import ch.dunes.gui.workflow.editor.plugin.SDKModulePaletteHelper;
import ch.dunes.gui.workflow.util.WorkflowFileFilter;
import ch.dunes.gui.workflow.util.WorkflowFileManager;
import ch.dunes.gui.workflow.validate.ValidationDialog;
import ch.dunes.io.FileHelper;
import ch.dunes.model.IModelObject;
import ch.dunes.model.IPackageable;
import ch.dunes.model.IVSOFactory;
import ch.dunes.model.OperationsUtilities;
import ch.dunes.model.ServerDunesObject;
import ch.dunes.model.ar.AccessRightsHelper;
import ch.dunes.model.client.IVSOFactoryClient;
import ch.dunes.model.client.VSOFactoryClient;
import ch.dunes.model.dunes.DunesObject;
import ch.dunes.model.dunes.ILockable;
import ch.dunes.model.dunes.LogEvent;
import ch.dunes.model.dunes.VersionHistory;
import ch.dunes.model.dunes.VersionableHelper;
import ch.dunes.model.dunes.xml.XmlVersionHistoryWriter;
import ch.dunes.model.pkg.PackageHelper;
import ch.dunes.model.workflow.Workflow;
import ch.dunes.model.workflow.WorkflowCategory;
import ch.dunes.model.workflow.WorkflowHelper;
import ch.dunes.model.workflow.WorkflowItem;
import ch.dunes.model.workflow.WorkflowToken;
import ch.dunes.model.workflow.WorkflowTokenAttribute;
import ch.dunes.model.workflow.WorkflowTokenHelper;
import ch.dunes.model.workflow.XmlWorkflowContentWriter;
import ch.dunes.scripting.jsmodel.JSWorkflow;
import ch.dunes.util.DunesServerException;
import ch.dunes.util.Localizator;
import ch.dunes.util.URI;
import ch.dunes.vso.app.DialogHelper;
import ch.dunes.vso.app.synch.SynchronizerHelper;
import ch.dunes.vso.app.tools.convertion.ScriptingConverterDialog;
import ch.dunes.vso.app.util.LockableHelper;
import ch.dunes.vso.app.views.VSOViewerHelper;
import ch.dunes.vso.app.views.WorkflowViewerView;
import ch.dunes.vso.app.workflow.WorkflowCommandPanel;
import ch.dunes.vso.app.workflow.WorkflowCommandPanelDelegate;
import ch.dunes.vso.gui.ObfuscatorAccessory;
import ch.dunes.vso.list.GenericListPanel;
import ch.dunes.vso.list.ListPanelEvent;
import ch.dunes.vso.list.ListPanelListener;
import ch.dunes.vso.list.PackageableListPanel;
import ch.dunes.vso.list.VersionHistoryListPanel;
import ch.dunes.vso.list.WorkflowTokenFinderListPanel;
import ch.dunes.vso.log.LogListPanel;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.io.File;
import java.rmi.RemoteException;
import java.util.Collection;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSeparator;
import javax.swing.JToolBar;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Serves as delegate for three callers: the command panel calls performAction, the log list calls
 * listPanelDidSelect, and the editor panel calls selectLinkedObject when a linked object is
 * activated.
 */
public class Controller_Workflow extends AccessRightsOwnerController implements WorkflowCommandPanelDelegate, ListPanelListener, WorkflowEditorPanelDelegate
{

    /**
     * Created in initialize, so every method that touches it needs initialize to have run first;
     * it holds the workflow view, its palettes and the tab component that receives the extra tabs.
     */
    private WorkflowEditorPanel editionPane;
    /**
     * Returned both as the inspector and as the editor component, and used as the anchor for
     * finding the parent frame or window of every dialog opened here.
     */
    private JPanel rootPanel;
    private LogListPanel logsView;
    /**
     * Snapshot of the workflow content XML, taken when a workflow is loaded in updateFields and
     * refreshed after each successful doSave.
     */
    private String oldPolicyContentXml;
    /**
     * Guards checkPalettesLoaded so the palette groups are added to editionPane only once per
     * controller.
     */
    private boolean m_palettesLoaded;
    /**
     * Built lazily by getToolBar on first request, then reused.
     */
    private JToolBar toolBar;
    /**
     * Built lazily by getPopupMenu on first request, then reused.
     */
    private JPopupMenu popupMenu;
    /**
     * Token search panel, pointed at the current workflow's factory and id on every updateFields.
     */
    private WorkflowTokenFinderListPanel wtFinderPanel;

    /**
     * Cached result of getSelectionMenuItems, built once from the same actions the popup uses.
     */
    private JComponent[] menuItems;

    /**
     * Each action is created once per controller and only forwards to a method here; whether it is
     * enabled is decided in validateActions. This one passes false as the "as" flag, unlike
     * action_executeWorkflowAs.
     */
    protected Action action_executeWorkflow = new AbstractAction(getResourceString("EXECUTE_WORKFLOW"), UIUtils.getIconImage(this, "/ch/dunes/gui/graphics/buttons/executeWorkflow_16x16.png"))
    {
        @Override
        public void actionPerformed(ActionEvent e)
        {
            executeWorkflow();
        }
    };

    /**
     * Same execution path as action_executeWorkflow, except that executeWorkflowAs passes true as
     * the fourth argument to Action_ExecuteWorkflow.
     */
    protected Action action_executeWorkflowAs = new AbstractAction(getResourceString("EXECUTE_WORKFLOW_AS"), UIUtils.getIconImage(this, "/ch/dunes/gui/graphics/buttons/executeWorkflowAs_16x16.png"))
    {
        @Override
        public void actionPerformed(ActionEvent e)
        {
            executeWorkflowAs();
        }
    };

    /**
     * Schedules through scheduleWorkflow, which passes false as the last argument to
     * Action_ScheduleWorkflow.
     */
    protected Action action_scheduleWorkflow = new AbstractAction(getResourceString("SCHEDULE_WORKFLOW"), UIUtils.getIconImage(this, "/ch/dunes/gui/graphics/buttons/scheduleWorkflow_16x16.png"))
    {
        @Override
        public void actionPerformed(ActionEvent e)
        {
            scheduleWorkflow();
        }
    };

    /**
     * Schedules through scheduleWorkflowAs, which passes true as the last argument.
     */
    protected Action action_scheduleWorkflowAs = new AbstractAction(getResourceString("SCHEDULE_WORKFLOW_AS"), UIUtils.getIconImage(this, "/ch/dunes/gui/graphics/buttons/scheduleWorkflowAs_16x16.png"))
    {
        @Override
        public void actionPerformed(ActionEvent e)
        {
            scheduleWorkflowAs();
        }
    };

    /**
     * Opens the file chooser flow in exportWorkflow; enabled only when OperationsUtilities reports
     * the workflow as exportable.
     */
    protected Action action_exportWorkflow = new AbstractAction(getResourceString("EXPORT_WORKFLOW"), UIUtils.getIconImage(this, "/ch/dunes/gui/graphics/buttons/export_16x16.png"))
    {
        @Override
        public void actionPerformed(ActionEvent e)
        {
            exportWorkflow();
        }
    };

    /**
     * Opens the category chooser in moveWorkflow; enabled only when edition is allowed and the
     * workflow is not locked.
     */
    protected Action action_moveWorkflow = new AbstractAction(getResourceString("MOVE_WORKFLOW"), UIUtils.getIconImage(this, "/ch/dunes/gui/graphics/buttons/move_16x16.png"))
    {
        @Override
        public void actionPerformed(ActionEvent e)
        {
            moveWorkflow();
        }
    };

    /**
     * Has no icon and no entry in validateActions, so its enabled state is never changed here.
     */
    protected Action action_copyWorkflowUrlToClipboard = new AbstractAction(getResourceString("COPY_URL_CLIPBOARD"))
    {
        @Override
        public void actionPerformed(ActionEvent e)
        {
            copyWorkflowUrlToClipboard();
        }
    };

    /**
     * Enabled only with edit rights and when hasToken finds at least one token for the workflow.
     */
    protected Action action_deleteAllNonRunningWorkflowToken = new AbstractAction(getResourceString("DELETE_ALL_FINISHED_WORKFLOW_TOKEN"), UIUtils.getIconImage(this, "/ch/dunes/gui/graphics/buttons/deleteAllFinishedWorkflowsExecutions_16x16.png"))
    {
        @Override
        public void actionPerformed(ActionEvent e)
        {
            deleteAllNonRunningWorkflowToken();
        }
    };

    /**
     * Enabled for anyone with view rights, since duplication only needs to read the source
     * workflow.
     */
    protected Action action_duplicateWorkflow = new AbstractAction(getResourceString("DUPLICATE_WORKFLOW"), UIUtils.getIconImage(this, "/ch/dunes/gui/graphics/buttons/duplicate_16x16.png"))
    {
        @Override
        public void actionPerformed(ActionEvent e)
        {
            duplicateWorkflow();
        }
    };

    /**
     * Opens a ValidationDialog built on the current workflow and editor panel.
     */
    protected Action action_validateWorkflow = new AbstractAction(getResourceString("VALIDATE_WORKFLOW"), UIUtils.getIconImage(this, "/ch/dunes/gui/graphics/buttons/validateWorkflow_16x16.png"))
    {
        @Override
        public void actionPerformed(ActionEvent e)
        {
            validateWorkflow();
        }
    };

    /**
     * Shares its icon with action_findSubElements; the two are told apart by their label and by
     * the references submenu they sit in.
     */
    protected Action action_findReferences = new AbstractAction(getResourceString("FIND_REFERENCES"), UIUtils.getIconImage(this, "/ch/dunes/gui/graphics/buttons/magnify_16x16.png"))
    {
        @Override
        public void actionPerformed(ActionEvent e)
        {
            findReferences();
        }
    };

    /**
     * Lists the elements this workflow uses, in the viewer pane.
     */
    protected Action action_findSubElements = new AbstractAction(getResourceString("FIND_SUB_ELEMENTS"), UIUtils.getIconImage(this, "/ch/dunes/gui/graphics/buttons/magnify_16x16.png"))
    {
        @Override
        public void actionPerformed(ActionEvent e)
        {
            findSubElements();
        }
    };

    /**
     * Opens the version history list in a dialog; it creates an empty history first if the
     * workflow has none.
     */
    protected Action action_showVersionHistory = new AbstractAction(getResourceString("SHOW_VERSION_HISTORY"), UIUtils.getIconImage(this, "/ch/dunes/gui/graphics/buttons/showVersionHistory_16x16.png"))
    {
        @Override
        public void actionPerformed(ActionEvent e)
        {
            showVersionHistory();
        }
    };

    /**
     * Passes 1 to convertToVersion3, which selects the first converter on
     * ScriptingConverterDialog.
     */
    protected Action action_convertToVersion3ForVMware = new AbstractAction(getResourceString("CONVERT_SCRIPTING_FOR_VMWARE"), UIUtils.getIconImage(this, "/ch/dunes/gui/graphics/buttons/convert_16x16.png"))
    {
        @Override
        public void actionPerformed(ActionEvent e)
        {
            convertToVersion3(1);
        }
    };

    /**
     * Passes 0 to convertToVersion3; any value other than 1 selects the second converter.
     */
    protected Action action_convertToVersion3ForMicrosoft = new AbstractAction(getResourceString("CONVERT_SCRIPTING_FOR_MICROSOFT"), UIUtils.getIconImage(this, "/ch/dunes/gui/graphics/buttons/convert_16x16.png"))
    {
        @Override
        public void actionPerformed(ActionEvent e)
        {
            convertToVersion3(0);
        }
    };

    /**
     * Runs deleteThis, which checks removal rights and, optionally, dependencies before asking for
     * confirmation.
     */
    protected Action action_deleteThis = new AbstractAction(getResourceString("DELETE_MENU"), UIUtils.getIconImage(this, "/ch/dunes/gui/graphics/buttons/deleteSelected_16x16.png"))
    {
        @Override
        public void actionPerformed(ActionEvent e)
        {
            deleteThis();
        }
    };

    /**
     * Locks only the workflow itself; setLocked(true) skips the running-token check, which only
     * applies to unlocking.
     */
    protected Action action_lock = new AbstractAction(getResourceString("LOCK_MENU"), UIUtils.getIconImage(this, "/ch/dunes/gui/graphics/buttons/lock_16x16.png"))
    {
        @Override
        public void actionPerformed(ActionEvent e)
        {
            setLocked(true);
        }
    };

    /**
     * Unlocking asks for confirmation in setLocked whenever one of the workflow's tokens is
     * running.
     */
    protected Action action_unlock = new AbstractAction(getResourceString("UNLOCK_MENU"), UIUtils.getIconImage(this, "/ch/dunes/gui/graphics/buttons/unlock_16x16.png"))
    {
        @Override
        public void actionPerformed(ActionEvent e)
        {
            setLocked(false);
        }
    };

    /**
     * Locks the sub-elements that the workflow uses, after the user confirms the listed elements
     * in a dialog.
     */
    protected Action action_lockRecursive = new AbstractAction(getResourceString("LOCK_RECURSIVE_MENU"), UIUtils.getIconImage(this, "/ch/dunes/gui/graphics/buttons/lock_16x16.png"))
    {
        @Override
        public void actionPerformed(ActionEvent e)
        {
            setLockedRecursive(true);
        }
    };

    protected Action action_synchronize = new AbstractAction(getResourceString("SYNCHRONIZE_MENU"), UIUtils.getIconImage(this, "/ch/dunes/gui/graphics/buttons/synchronize_16x16.png"))
    {
        @Override
        public void actionPerformed(ActionEvent e)
        {
            // SynchronizerHelper takes a collection, so the single workflow is wrapped in a
            // one-element Vector.
            Collection<IPackageable> elements = new Vector<IPackageable>();
            elements.add(getWorkflow());
            // The factory is cast to the client interface; synchronization targets the same server
            // connection the workflow came from.
            SynchronizerHelper.synchronizeElements(getViewerPane(), elements, (IVSOFactoryClient) getWorkflow().getFactory());
        }
    };

    /**
     * Only passes the localizator and action map to the superclass; the panels are built later in
     * initialize.
     */
    public Controller_Workflow(Localizator local, ActionMap map)
    {
        super(local, map);
    }

    /**
     * Must run before updateFields, setEditable, reloadTab and the selection context methods,
     * because they all dereference editionPane, logsView or wtFinderPanel.
     */
    public void initialize()
    {
        rootPanel = new JPanel(new BorderLayout());
        rootPanel.setOpaque(false);
        editionPane = new WorkflowEditorPanel();
        editionPane.setName("workflowEditorPanel");
        // Registers this controller so that editor events reach selectLinkedObject.
        editionPane.setDelegate(this);

        rootPanel.add(editionPane);

        logsView = new LogListPanel();
        // Selecting a row in the event list reaches listPanelDidSelect, which opens the workflow
        // token that raised the event.
        logsView.addListPanelListener(this);

        wtFinderPanel = new WorkflowTokenFinderListPanel();
        // Tabs are appended after the editor's own tabs in this order: tokens, events, access
        // rights.
        editionPane.addTabComponent(getResourceString("WORKFLOW_TOKENS"), wtFinderPanel);
        editionPane.addTabComponent(getResourceString("EVENTS_TAB"), logsView);
        editionPane.addTabComponent(getResourceString("ACCESS_RIGHTS_TAB"), getAccessRightsEditor());
        // Each tab switch reloads the newly selected tab, so list panels load their data only when
        // they are shown.
        editionPane.getTabComponent().getModel().addChangeListener(new ChangeListener()
        {

            public void stateChanged(ChangeEvent e)
            {
                reloadTab();
            }
        });
    }

    /**
     * Only GenericListPanel tabs are started up; any other selected component, such as the access
     * rights editor, is left as it is.
     */
    protected void reloadTab()
    {
        Component cmp = editionPane.getTabComponent().getSelectedComponent();
        if (cmp instanceof GenericListPanel)
        {
            ((GenericListPanel) cmp).startup();
        }
    }

    /**
     * Needs a current workflow, because the SDK palettes are defined from its factory;
     * setEditable(true) calls it only when edition starts.
     */
    private void checkPalettesLoaded()
    {
        if (!m_palettesLoaded)
        {

            // add the different groups to the tool bar
            editionPane.addPaletteGroup(LinkedPaletteGroupPlugin.createLinkedPaletteGroup());
            // now add the sdk plugin stuff
            IVSOFactoryClient factory = (IVSOFactoryClient) getWorkflow().getFactory();
            // SDK module palettes depend on the connected server's factory, so they cannot be
            // added in initialize, before any workflow is known.
            SDKModulePaletteHelper.defineSDKModulePalettes(editionPane, factory);

            // Set only after both palette steps complete, so if either step throws, the next
            // setEditable(true) tries again.
            m_palettesLoaded = true;
        }
    }

    /**
     * The same panel is handed out as the inspector and as the editor component.
     */
    public JComponent getInspector()
    {
        return rootPanel;
    }

    /**
     * Casts whatever data object the superclass holds; a null data object yields null, which
     * updateFields and validateActions test for.
     */
    public Workflow getWorkflow()
    {
        return (Workflow) getDataObject();
    }

    /**
     * Points every panel at the current workflow, or clears the editor when there is none, then
     * reapplies tab enablement.
     */
    public void updateFields()
    {
        Workflow workflow = getWorkflow();
        if (workflow != null)
        {
            // The token finder needs the factory and the workflow id before reset and doSearch, or
            // the search would run against the previous workflow.
            wtFinderPanel.setVSOFactory((IVSOFactoryClient) getWorkflow().getFactory());
            wtFinderPanel.setWorkflowId(getWorkflow().getId());
            wtFinderPanel.reset();
            wtFinderPanel.doSearch();
            editionPane.setCurrentWorkflow(getWorkflow());

            // Captures the content XML of the workflow as just loaded.
            oldPolicyContentXml = workflow.getWorkflowContent().getXmlContent();

            // update the logs
            logsView.loadForOwner(workflow);
        } else
        {
            editionPane.setCurrentWorkflow(null);
        }
        // Reloads whichever tab is showing, so a visible list follows the newly loaded workflow
        // without a tab switch.
        reloadTab();

        // The same canInspect result enables three tabs by index; the check also runs when
        // workflow is null.
        UIUtils.setTabbedPaneEnable(editionPane.getTabComponent(), 3, AccessRightsHelper.canInspect(workflow));
        UIUtils.setTabbedPaneEnable(editionPane.getTabComponent(), 4, AccessRightsHelper.canInspect(workflow));
        UIUtils.setTabbedPaneEnable(editionPane.getTabComponent(), 5, AccessRightsHelper.canInspect(workflow));
    }

    /**
     * Override from MVC controller
     */
    @Override
    public void setEditable(boolean flag)
    {
        // The superclass handles its own editable state before the palettes are loaded and the
        // editor switches mode.
        super.setEditable(flag);
        if (flag)
        {
            // Palettes are needed only for editing, so they are loaded on the first switch to
            // editable.
            checkPalettesLoaded();
        }
        // Called for both true and false, so ending edition also returns the editor to read-only.
        editionPane.setEditable(flag);
    }

    /**
     * Saves in a fixed order: editor content first, then the version history, then the content XML
     * snapshot, then access rights. Any exception goes to the error handler and triggers
     * cancelEdition, which reloads the workflow and reverts access rights.
     */
    public void doSave()
    {
        try
        {
            // make the edition pane do its job
            editionPane.saveEdition();
            // save the version history for this element
            Workflow workflow = getWorkflow();
            IVSOFactory factory = (IVSOFactory) workflow.getFactory();

            VersionHistory versionHistory = editionPane.getVersionHistory();
            // The version history taken from the editor is saved through the client factory
            // together with the workflow element.
            VersionableHelper.saveVersionableElement(workflow, (IVSOFactoryClient) factory, versionHistory);


            // update again at the end the new xml policy content
            oldPolicyContentXml = workflow.getWorkflowContent().getXmlContent();
            // Access rights are saved only after the content and version history succeed; a
            // failure earlier skips them and reverts them in cancelEdition.
            saveAccessRights();
        } catch (Exception e)
        {
            getViewerPane().errorHandler(e);
            cancelEdition();
        }
    }

    @Override
    public void cancelEdition()
    {
        // Does nothing when no workflow is loaded; otherwise the cached state is dropped before
        // content is reloaded, so the editor shows the server copy.
        Workflow workflow = getWorkflow();
        if (workflow != null)
        {
            workflow.invalidate();
            workflow.loadContent();
            // cancel the acl
            revertAccessRights();
        }
    }

    /**
     * Gere l'effacement d'un workflow
     */
    private void deleteThis()
    {
        // The workflow is final so the background Processable below can read it.
        final Workflow workflow = getWorkflow();
        Frame f = UIUtils.getParentFrame(rootPanel);
        // Any value other than -1 means deletion goes ahead; the dialogs below set ret, and -1
        // stands for cancel.
        int ret = 1;
        // When removal is not permitted, an error dialog offers only cancel and the method returns
        // before any server call.
        boolean canModify = WorkflowHelper.canRemoveWorkflow(workflow);
        if (!canModify)
        {

            String title = getResourceString("WORKFLOW_UNABLE_TO_MODIFY_TITLE");
            String header = getResourceString("WORKFLOW_UNABLE_TO_MODIFY_HEADER");
            String text = getResourceString("WORKFLOW_UNABLE_TO_MODIFY_TEXT");
            String[] actions =
            {
                getResourceString("CANCEL_ACTION")
            };
            // A single cancel button mapped to -1; the dialog's return value is not read because
            // the method returns right after.
            int[] options =
            {
                -1
            };
            DunesDialog2.runErrorDialog(f, title, header, text, actions, options);
            return;
        }
        boolean used = false;
        // The dependency check runs only when this application preference is enabled; otherwise
        // used stays false and the plain confirmation is shown.
        if (Application.getDefaultApplication().getBooleanPreference("CHECK_DEPENDENCIES_BEFORE_DELETE"))
        {
            // Runs checkWorkflowUsed inside ProcessDialog so the user sees progress while the
            // dependency lookup runs.
            Processable process = new Processable()
            {

                public Object execute() throws Exception
                {
                    boolean used = checkWorkflowUsed(workflow);
                    return new Boolean(used);
                }
            };
            String pName = getResourceString("CHECKING_DEPENDENCIES_TEXT");
            String pTitle = getResourceString("CHECKING_DEPENDENCIES_TITLE");
            Boolean bUsed = false;
            try
            {
                bUsed = (Boolean) ProcessDialog.executeProcess(f, process, pTitle, pName);
            } catch (Exception ex)
            {
            }
            used = bUsed.booleanValue();
        }
        if (used)
        {
            String title = getResourceString("WORKFLOW_USED_BY_OTHER_TITLE");
            String header = getResourceString("WORKFLOW_USED_BY_OTHER_HEADER");
            String text = getResourceString("WORKFLOW_USED_BY_OTHER_TEXT");
            String[] actions =
            {
                getResourceString("CANCEL_ACTION"), getResourceString("DELETE_ACTION")
            };
            // Cancel maps to -1 and delete maps to 1, so ret ends up matching the -1 test below.
            int[] options =
            {
                -1, 1
            };
            ret = DunesDialog2.runQuestionDialog(f, title, header, text, actions, options);
        } else
        {
            // Without known dependencies, the generic delete confirmation is used; it is expected
            // to return -1 on cancel like the dialog above.
            ret = DialogHelper.confirmeDelete(f, getResourceString("WORKFLOW"));

        }
        // Only an explicit cancel (-1) stops deletion.
        if (ret != -1)
        {
            // delete it from the factory
            VSOFactoryClient factory = (VSOFactoryClient) workflow.getFactory();
            // The category is read before the server delete so the workflow can still be removed
            // from its local list afterward.
            WorkflowCategory wc = workflow.getWorkflowCategory();
            try
            {
                // The server deletion runs first; the local category list, the viewer selection
                // and the open list panels are updated only if it succeeds.
                factory.deleteWorkflow(workflow);
                wc.getWorkflows().remove(workflow);
                getViewerPane().deleteCurrentSelection();
                GenericListPanel.notifyObjectDeleted(workflow);
            } catch (Exception e)
            {
                getViewerPane().errorHandler(e);
            }
        }
    }

    /**
     * Lets the user pick another category, then reparents the workflow locally, saves it and
     * refreshes both categories in the viewer.
     */
    private void moveWorkflow()
    {
        Workflow workflow = getWorkflow();
        Window win = UIUtils.getParentWindow(getEditorComponent());
        VSOFactoryClient factory = (VSOFactoryClient) workflow.getFactory();
        try
        {
            ServerDunesObject root = factory.getServerObject();
            // Final so the chooser adaptor can exclude the current category.
            final WorkflowCategory parent = workflow.getWorkflowCategory();
            WorkflowCategory result = null;
            ViewerView view = WorkflowViewerView.createChooserView(root);
            // A category is selectable only if it differs from the current parent and the user has
            // edit rights on it; anything that is not a category is never selectable.
            ViewerViewChooserAdaptor adaptor = new ViewerViewChooserAdaptor()
            {

                public boolean isSelectable(ViewerViewChooser chooser, Object object)
                {
                    if (object instanceof WorkflowCategory)
                    {
                        WorkflowCategory cat = (WorkflowCategory) object;
                        if (cat != parent)
                        {
                            return AccessRightsHelper.canEdit(cat);
                        }
                    }
                    return false;
                }
            };
            // The chooser opens on the current parent and returns null when cancelled.
            result = (WorkflowCategory) ViewerViewChooser.showChooser(win, view, adaptor, parent);
            if (result == null)
            {
                return;
            }
            WorkflowCategory newCat = result;
            // canBeMoved rechecks the target, rejecting a category that already lists this
            // workflow.
            if (canBeMoved(workflow, newCat))
            {
                // remove it from old place
                workflow.getWorkflowCategory().getWorkflows().remove(workflow);
                // set the new cat
                workflow.setWorkflowCategory(newCat);
                // save it
                factory.updateWorkflowOnly(workflow);
                // invalidate
                newCat.invalidate();
                // notify viewer
                getViewerPane().didModifyObject(parent);
                // Both the old and new categories are reported as modified so the tree redraws
                // both.
                getViewerPane().didModifyObject(newCat);

                // Reselects the moved workflow so the viewer follows it into its new category.
                ViewerSelection selection = new ViewerSelection(null, workflow, null);
                getViewerPane().setSelection(selection);
            } else
            {
                // Shown when canBeMoved refuses the move; nothing has been changed at that point.
                DialogHelper.notAllowed(win, this.getResourceString("WORKFLOW_CANNOT_BE_MOVED"));
                return;
            }
        } catch (Exception e)
        {
            getViewerPane().errorHandler(e);
            cancelEdition();
        }
    }

    /**
     * Returns false when the target already lists the workflow; otherwise the result is the user's
     * edit right on the target.
     */
    private boolean canBeMoved(Workflow moving, WorkflowCategory target)
    {
        // do not allow to move to the same root
        if (target.getWorkflows().contains(moving))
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
            } catch (Exception ex)
            {
            }
            if (root != null)
            {
                return AccessRightsHelper.canEdit(root);
            } else
            {
                return false;
            }
        }
        return AccessRightsHelper.canEdit(target);
    }

    /**
     * Duplication is handled entirely by Action_DuplicateWorkflow, which is given the viewer pane
     * and the current workflow.
     */
    private void duplicateWorkflow()
    {
        Action_DuplicateWorkflow.duplicateWorkflow(getViewerPane(), getWorkflow());
    }

    /*
     * Debug de test, ne pas utiliser
     */
    private void debugWorkflow()
    {
        Workflow workflow = getWorkflow();
        VSOFactoryClient factory = (VSOFactoryClient) workflow.getFactory();
        // Passes the same argument pattern as executeWorkflow (false, null, true), but to the
        // debug action.
        Action_DebugWorkflow.debugWorkflow(getViewerPane(), workflow, factory, false, null, true);
    }

    /**
     * execute the workflow
     */
    private void executeWorkflow()
    {
        Workflow workflow = getWorkflow();
        VSOFactoryClient factory = (VSOFactoryClient) workflow.getFactory();
        // The fourth argument false is the only difference from executeWorkflowAs.
        Action_ExecuteWorkflow.executeWorkflow(getViewerPane(), workflow, factory, false, null, true);
    }

    private void executeWorkflowAs()
    {
        Workflow workflow = getWorkflow();
        VSOFactoryClient factory = (VSOFactoryClient) workflow.getFactory();
        // Identical to executeWorkflow except that it passes true as the fourth argument.
        Action_ExecuteWorkflow.executeWorkflow(getViewerPane(), workflow, factory, true, null, true);
    }

    /**
     * schedule the workflow
     */
    private void scheduleWorkflow()
    {
        Workflow workflow = getWorkflow();
        VSOFactoryClient factory = (VSOFactoryClient) workflow.getFactory();
        // The last argument false separates this from scheduleWorkflowAs.
        Action_ScheduleWorkflow.scheduleWorkflow(getViewerPane(), workflow, factory, false);
    }

    private void scheduleWorkflowAs()
    {
        Workflow workflow = getWorkflow();
        VSOFactoryClient factory = (VSOFactoryClient) workflow.getFactory();
        // Same as scheduleWorkflow with true as the last argument.
        Action_ScheduleWorkflow.scheduleWorkflow(getViewerPane(), workflow, factory, true);
    }

    /**
     * The suggested file is the last save location followed by the workflow name and the
     * extension. For example, a stored location of exports/ and a workflow named Deploy give
     * exports/Deploy.workflow. With no stored location the name alone is used, and JFileChooser
     * with a null path starts in its default directory.
     */
    private void exportWorkflow()
    {
        JFrame frame = (JFrame) UIUtils.getParentFrame(rootPanel);
        String filePath = Application.getDefaultApplication().getPreference("LAST_SAVE_LOCATION");
        String fileName = "";
        if (filePath != null)
        {
            fileName += filePath;
        }
        fileName += getWorkflow().getName() + "." + "workflow";

        JFileChooser chooser = new JFileChooser(filePath);
        chooser.setSelectedFile(new File(fileName));
        chooser.addChoosableFileFilter(new WorkflowFileFilter());
        // The accessory supplies the owner string that saveWorkflow hands to the file writer
        // alongside the content.
        ObfuscatorAccessory ownerChooser = new ObfuscatorAccessory(getResourceString("OBFUSCATOR_OWNER_FIELD"), getResourceString("OBFUSCATOR_OWNER_TEXT"));
        chooser.setAccessory(ownerChooser);
        int returnVal = chooser.showSaveDialog(frame);
        if (returnVal == JFileChooser.APPROVE_OPTION)
        {
            String owner = ownerChooser.getString();
            File f = chooser.getSelectedFile();
            // The check is case-sensitive: Deploy becomes Deploy.workflow and Deploy.workflow
            // stays unchanged, but Deploy.WORKFLOW gets the extension appended again.
            if (!f.getAbsolutePath().endsWith(".workflow"))
            {
                f = new File(f.getAbsolutePath() + "." + "workflow");
            }
            // The overwrite check runs on the final name, after the extension has been added;
            // declining it (-1) leaves the file and the preference untouched.
            if (f.exists())
            {
                int ret = DialogHelper.confirmeOverwrite(frame);
                if (ret == -1)
                {
                    return;
                }
            }
            String fName = f.getAbsolutePath();
            // saveWorkflow reports its own errors, so the save location preference is updated even
            // when writing failed.
            saveWorkflow(fName, owner);
            String dir = FileHelper.getDirectory(fName);
            Application.getDefaultApplication().setPreference("LAST_SAVE_LOCATION", dir);
        }
    }

    /**
     * Loads the content before serializing so the XML reflects the full workflow, then writes the
     * content, the owner string and the version history XML into one file through
     * WorkflowFileManager.
     */
    private void saveWorkflow(String path, String obfuscator)
    {
        try
        {
            // save the workflow content into a file
            XmlWorkflowContentWriter writer = new XmlWorkflowContentWriter();
            getWorkflow().loadContent();
            String xml = writer.getXmlContentFromWorkflow(getWorkflow());

            // Repeats the extension rule from exportWorkflow so any caller's path ends in
            // .workflow.
            if (!path.endsWith(".workflow"))
            {
                path = path + "." + "workflow";
            }

            // get version history for the workflow
            XmlVersionHistoryWriter vhWriter = new XmlVersionHistoryWriter();
            // The workflow's version history is serialized to XML here and stored in the exported
            // file together with the content.
            String vhXml = vhWriter.writeAsXml(getWorkflow().getVersionHistory());
            WorkflowFileManager wfm = new WorkflowFileManager(path);
            /*
             * record the file
             */
            wfm.writeContent(xml, obfuscator, vhXml);
        } catch (Exception e)
        {
            getViewerPane().errorHandler(e);
        }
    }

    /**
     * Override from MVC controller
     */
    @Override
    public boolean isEditionAllowed()
    {
        if (!AccessRightsHelper.canEdit(getWorkflow()))
        {
            return false;
        }
        boolean ok = true;
        if (ok)
        {
            ok = !getWorkflow().isLocked();
        }
        if (ok)
        {
            ok = OperationsUtilities.isEditable(getWorkflow());
        }
        if (ok)
        {
            // try by calling the preliminar checking of the factory, ans ask for
            // update
            VSOFactoryClient factory = (VSOFactoryClient) getWorkflow().getFactory();
            try
            {
                // Any exception from this preliminary check counts as a refusal; the exception
                // itself is not reported.
                factory.checkIfMethodAllowed("updateWorkflowOnly");
            } catch (Exception ex)
            {
                ok = false;
            }
        }

        return ok;
    }

    @Override
    public JComponent getEditorComponent()
    {
        return rootPanel;
    }

    /**
     * If the superclass vetoes by throwing, setEditable is never reached and the palettes stay
     * unloaded.
     */
    @Override
    public void startEdition() throws VetoableEditionException
    {
        super.startEdition();

        // just after editable is true, check if the palette is set
        setEditable(true);
    }

    /**
     * Always accepts, so the superclass never blocks a save on validation here.
     */
    public boolean validateContent()
    {
        return true;
    }

    /**
     * Returns null with no work done; saving is handled in doSave through the editor panel.
     */
    public String fillObject(Object modelObject)
    {
        return null;
    }

    public JComponent getInitialFocusOwner()
    {
        // Focus goes to the editor panel when this controller is shown.
        return editionPane;
    }

    /**
     * Builds seven fixed test attributes, two of them with number and string types, each set to a
     * constant value; the initial capacity of 7 matches the count.
     */
    private Vector generateTestWfTokenAttributes()
    {
        Vector atts = new Vector(7);

        WorkflowTokenAttribute att = new WorkflowTokenAttribute("_test", "string");
        att.setValue("This is a test");
        atts.add(att);

        WorkflowTokenAttribute att2 = new WorkflowTokenAttribute("_test2", "string");
        att2.setValue("This is a test 2");
        atts.add(att2);

        WorkflowTokenAttribute att3 = new WorkflowTokenAttribute("_condition", "string");
        att3.setValue("This is test 3");

        atts.add(att3);

        WorkflowTokenAttribute att4 = new WorkflowTokenAttribute("wfNbOfTowers", "number");
        att4.setValue("3");
        atts.add(att4);

        WorkflowTokenAttribute att5 = new WorkflowTokenAttribute("wfSource", "string");
        att5.setValue("-Source-");
        atts.add(att5);

        WorkflowTokenAttribute att6 = new WorkflowTokenAttribute("wfDest", "string");
        att6.setValue("-Destination-");
        atts.add(att6);

        WorkflowTokenAttribute att7 = new WorkflowTokenAttribute("wfSpare", "string");
        att7.setValue("-Spare-");
        atts.add(att7);
        return atts;
    }

    /**
     * Dispatches on the command string from the command panel; unrecognized commands are ignored,
     * and edit is routed through the focused application frame.
     */
    @Override
    public void performAction(WorkflowCommandPanel panel, String cmd, final Workflow workflow)
    {
        if (cmd.equals("cmd.edit"))
        {
            Application.getDefaultApplication().getFocusFrame().startEdition();
        } else if (cmd.equals("cmd.start"))
        {
            executeWorkflow();
        } else if (cmd.equals("cmd.schedule"))
        {
            scheduleWorkflow();
        }
    }

    @Override
    public void listPanelSelectionChanged(ListPanelEvent e)
    {
    }

    /**
     * Ignored while the focused frame is editing, so selecting an event cannot pull the user away
     * from unsaved changes.
     */
    @Override
    public void listPanelDidSelect(ListPanelEvent e)
    {
        if (Application.getDefaultApplication().getFocusFrame().isEditing())
        {
            return;
        }
        Object target = e.getElement();
        // A log event is resolved through its originator URI to a workflow token by id, and that
        // token is selected; any other non-null element is selected directly.
        if (target instanceof LogEvent)
        {
            try
            {
                IModelObject mo = (IModelObject) getDataObject();
                String uriString = ((LogEvent) target).getOriginatorUri();
                // Events with a null or empty originator URI are ignored.
                if (uriString != null && uriString.length() > 0)
                {
                    URI uri = new URI(uriString);
                    // A token not found for the id returns null and leaves the selection as it is.
                    Object pol = ((VSOFactoryClient) mo.getFactory()).getWorkflowTokenForId(uri.getId());
                    if (pol != null)
                    {
                        VSOViewerHelper.setSelectedObject(this.getViewerPane(), pol);
                    }
                }
            } catch (Exception e1)
            {
                getViewerPane().errorHandler(e1);
            }
        } else if (target != null)
        {
            VSOViewerHelper.setSelectedObject(this.getViewerPane(), target);
        }
    }

    /**
     * Returns false while editing so the editor knows the linked object was not opened; otherwise
     * it selects the object in the viewer and returns true.
     */
    @Override
    public boolean selectLinkedObject(WorkflowEditorPanel panel, Object obj)
    {
        if (Application.getDefaultApplication().getFocusFrame().isEditing())
        {
            return false;
        }
        VSOViewerHelper.setSelectedObject(getViewerPane(), obj);
        return true;
    }

    /**
     * Gere l'effacement de toutes les executions terminees de ce workflow
     */
    private void deleteAllNonRunningWorkflowToken()
    {
        JFrame frame = (JFrame) UIUtils.getParentFrame(rootPanel);
        int ret = DialogHelper.confirmeDeleteAll(frame, getResourceString("WORKFLOW_TOKEN_EXECUTION"));
        if (ret == -1)
        {
            return;
        }
        Workflow workflow = getWorkflow();
        VSOFactoryClient factory = (VSOFactoryClient) workflow.getFactory();
        try
        {
            // Every finished token of this workflow is announced as deleted to the open lists
            // before the server removes them.
            for (Iterator iterator = workflow.getWorkflowTokens().iterator(); iterator.hasNext();)
            {
                Object wt = (WorkflowToken) iterator.next();
                // Only tokens whose global state counts as finished are announced; tokens still
                // running are left in the lists.
                if (WorkflowTokenHelper.isStateFinished(((WorkflowToken) wt).getGlobalState()))
                {
                    GenericListPanel.notifyObjectDeleted((WorkflowToken) wt);
                }
            }
            // The server removes completed tokens by root workflow id, and invalidating the
            // workflow makes the next read fetch a fresh token list.
            factory.deleteCompletedWorkflowTokensForRootWorkflowId(workflow.getId());
            workflow.invalidate();
            getViewerPane().didModifyObject(workflow);
            getViewerPane().refreshCurrentSelection();
        } catch (Exception e)
        {
            getViewerPane().errorHandler(e);
        }
    }

    /**
     * Retourne vrai si le workflow est utilise par un autre element
     *
     * @param toCheckWorkflow le workflow dont on doit verifier l'utilisation
     * @return vrai si le workflow est utilise
     */
    public boolean checkWorkflowUsed(Workflow toCheckWorkflow)
    {
        try
        {
            return PackageHelper.checkForUsed(toCheckWorkflow);
        } catch (Exception e)
        {
            getViewerPane().errorHandler(e);
        }
        return false;
    }

    private void findReferences()
    {
        ApplicationFrame af = Application.getDefaultApplication().getFocusFrame();
        Object obj = getDataObject();
        // Opens the reference panel in the focused application frame rather than in the viewer
        // pane.
        Action_DisplayReferences.displayReferencePanel(af, (IModelObject) obj);
    }

    private void findSubElements()
    {
        Object obj = getDataObject();
        // The data object is cast to DunesObject for the sub-element search.
        Action_DisplayReferences.displaySubElements(getViewerPane(), (DunesObject) obj);
    }

    /**
     * Builds an execution link from the factory's connection URL and copies it to the system
     * clipboard. The host is the part before the first colon, so a connection of srv:4000 gives
     * srv, and a connection with no colon is used whole. The link adds a fixed web port, the web
     * application name constant, the workflow id, autologin mode and a fixed return URL.
     */
    private void copyWorkflowUrlToClipboard()
    {
        Workflow w = getWorkflow();

        VSOFactoryClient factory = (VSOFactoryClient) w.getFactory();
        String con = factory.getConnectionUrl();
        String hostname = con;
        if (con.indexOf(':') != -1)
        {
            hostname = con.substring(0, con.indexOf(':'));
        }
        String url =
                "http://" + hostname + ":8080/"
                + JSWorkflow.WEBAPPNAME_3_0
                + "/execute.cmd?id=" + w.getId() + "&mode=autologin&returnUrl=http://www.vmware.com";

        // Copy to clipboard
        StringSelection stringSelection = new StringSelection(url);
        Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
        // A null owner means no one is told when the clipboard content is later replaced.
        clipboard.setContents(stringSelection, null);
    }

    private void validateWorkflow()
    {
        JFrame frame = (JFrame) UIUtils.getParentFrame(rootPanel);
        // The dialog gets the editor panel as well as the workflow, so it can work against what
        // the editor shows.
        ValidationDialog vd = new ValidationDialog(frame, getWorkflow(), editionPane);
        vd.setVisible(true);

    }

    /**
     * A workflow without a version history is given an empty one, so this call changes the
     * workflow object before the list is shown.
     */
    public void showVersionHistory()
    {
        VersionHistoryListPanel versionHistoryListPanel = new VersionHistoryListPanel();
        if (this.getWorkflow().getVersionHistory() == null)
        {
            this.getWorkflow().setVersionHistory(new VersionHistory(""));
        }

        versionHistoryListPanel.setElements(this.getWorkflow().getVersionHistory().getVersionHistoryItems());
        versionHistoryListPanel.showMeInDialog((JFrame) UIUtils.getParentFrame(getInspector()));
    }

    /**
     * Only workflow items are handled: the viewer named by context is selected first, then the
     * item is selected by name under the script tab; other objects are ignored.
     */
    public void selectSubElement(String context, Object toSelect)
    {
        if (toSelect instanceof WorkflowItem)
        {
            editionPane.selectViewer(context);
            editionPane.setSelectedItem(((WorkflowItem) toSelect).getName(), "script");
        }
    }

    /**
     * Type 1 selects the first converter, and any other value selects the second. The content is
     * saved and the selection refreshed only when the dialog returns true, and save errors go to
     * the error handler.
     */
    private void convertToVersion3(int type)
    {
        boolean saveIt = false;
        Frame f = UIUtils.getParentFrame(rootPanel);
        // 1: VMware, otherwise Microsoft
        if (type == 1)
        {
            saveIt = ScriptingConverterDialog.convertWorkflowForVMware(f, getWorkflow());
        } else
        {
            saveIt = ScriptingConverterDialog.convertWorkflowForMicrosoft(f, getWorkflow());
        }
        if (saveIt)
        {
            try
            {
                Workflow w = getWorkflow();
                w.saveWorkflowContent();
                getViewerPane().refreshCurrentSelection();
            } catch (Exception e)
            {
                getViewerPane().errorHandler(e);
            }
        }
    }

    /**
     * Does nothing when no workflow is loaded, so actions keep their previous state. Each
     * isEditionAllowed call repeats the factory's permission check, and the token action's
     * hasToken fetches the token list.
     */
    public void validateActions()
    {
        if( getWorkflow() != null)
        {
            action_exportWorkflow.setEnabled(OperationsUtilities.isExportable(getWorkflow()));
            action_deleteThis.setEnabled(isEditionAllowed() && !getWorkflow().isLocked());
            action_moveWorkflow.setEnabled(isEditionAllowed() && !getWorkflow().isLocked());
            action_duplicateWorkflow.setEnabled(AccessRightsHelper.canView(getWorkflow()));
            // Locking needs admin rights and LockableHelper's approval for the locked state;
            // unlocking below mirrors this with false.
            action_lock.setEnabled(AccessRightsHelper.canAdmin(getWorkflow()) && (LockableHelper.isLockStateAllowed(getWorkflow(), true)));
            // Recursive locking depends only on edit and admin rights, not on the workflow's
            // current lock state.
            action_lockRecursive.setEnabled(AccessRightsHelper.canEdit(getWorkflow()) && AccessRightsHelper.canAdmin(getWorkflow()));
            action_unlock.setEnabled(AccessRightsHelper.canAdmin(getWorkflow()) && (LockableHelper.isLockStateAllowed(getWorkflow(), false)));
            action_convertToVersion3ForVMware.setEnabled(isEditionAllowed() && !getWorkflow().isLocked());
            action_convertToVersion3ForMicrosoft.setEnabled(isEditionAllowed() && !getWorkflow().isLocked());
            action_scheduleWorkflow.setEnabled(AccessRightsHelper.canExecute(getWorkflow()));
            action_scheduleWorkflowAs.setEnabled(AccessRightsHelper.canExecute(getWorkflow()));
            action_executeWorkflow.setEnabled(AccessRightsHelper.canExecute(getWorkflow()));
            action_executeWorkflowAs.setEnabled(AccessRightsHelper.canExecute(getWorkflow()));
            action_deleteAllNonRunningWorkflowToken.setEnabled(AccessRightsHelper.canEdit(getWorkflow()) && hasToken());
            action_synchronize.setEnabled(isEditionAllowed());
            action_editAccessRights.setEnabled(AccessRightsHelper.canAdmin(getWorkflow()));
        }
    }

    /**
     * Any remote or server error is printed and treated as no tokens, which disables the
     * delete-finished-tokens action.
     */
    private boolean hasToken()
    {
        try {
            if(this.getWorkflow().getWorkflowTokens().size() > 0)
                return true;
        } catch (RemoteException ex) {
            ex.printStackTrace();
        } catch (DunesServerException ex) {
            ex.printStackTrace();
        }
        return false;
    }

    /**
     * Records the selected tab under "tab" and the selected workflow item's name under "item", so
     * setSelectedContext can restore the view later.
     */
    public ViewerControllerContext getSelectionContext()
    {
        ViewerControllerContext context = new ViewerControllerContext();
        String tabName = editionPane.getSelectedTab();
        if (tabName != null)
        {
            context.putValue("tab", tabName);
        }
        // sub item
        WorkflowItem item = editionPane.getSelectedWorkflowItem();
        if (item != null)
        {
            String itemname = item.getName();
            context.putValue("item", itemname);
        }
        return context;
    }

    /**
     * Also reads "item-tab-name", which getSelectionContext never writes, so that value is null
     * unless another source supplies it; each key is applied only when present.
     */
    public void setSelectedContext(ViewerControllerContext context)
    {
        String tabName = context.getStringValue("tab");
        String itemname = context.getStringValue("item");
        String itemTabName = context.getStringValue("item-tab-name");
        if (tabName != null)
        {
            editionPane.setSelectedTab(tabName);
        }
        if (itemname != null)
        {
            editionPane.setSelectedItem(itemname, itemTabName);
        }
    }

    public String updateObject(Object data)
    {
        return null;
    }

    /**
     * Built on first call with execute, schedule, a separator and export; later calls return the
     * same toolbar.
     */
    @Override
    public JToolBar getToolBar()
    {
        if (toolBar == null)
        {
            toolBar = UIUtils.createToolBar();
            toolBar.add(createToolBarButton(action_executeWorkflow));
            toolBar.add(createToolBarButton(action_scheduleWorkflow));
            toolBar.add(new JSeparator());
            toolBar.add(createToolBarButton(action_exportWorkflow));
        }
        return toolBar;
    }

    /**
     * Built once; since the menu items share the action objects, later calls to validateActions
     * update their enabled state without rebuilding.
     */
    public JPopupMenu getPopupMenu()
    {
        if (popupMenu == null)
        {
            popupMenu = UIUtils.getContextualMenu();
            popupMenu.add(UIUtils.getMenuItem(action_executeWorkflow, null));
            popupMenu.add(UIUtils.getMenuItem(action_executeWorkflowAs, null));
            popupMenu.add(UIUtils.getMenuSeparator());
            popupMenu.add(UIUtils.getMenuItem(action_scheduleWorkflow, null));
            popupMenu.add(UIUtils.getMenuItem(action_scheduleWorkflowAs, null));
            popupMenu.add(UIUtils.getMenuSeparator());
            popupMenu.add(UIUtils.getMenuItem(action_moveWorkflow, null));
            popupMenu.add(UIUtils.getMenuItem(action_duplicateWorkflow, null));
            popupMenu.add(UIUtils.getMenuItem(action_exportWorkflow, null));
            popupMenu.add(UIUtils.getMenuSeparator());

            // Lock submenu with recursive lock first, then lock and unlock.
            JMenu menuLock = UIUtils.getMenu(getResourceString("LOCKING_MENU"), null);
            menuLock.add(UIUtils.getMenuItem(action_lockRecursive, null));
            menuLock.add(UIUtils.getMenuItem(action_lock, null));
            menuLock.add(UIUtils.getMenuItem(action_unlock, null));
            popupMenu.add(menuLock);

            popupMenu.add(UIUtils.getMenuSeparator());
            JMenu menuRef = UIUtils.getMenu(getResourceString("REFERENCES"), null);
            menuRef.add(UIUtils.getMenuItem(action_findReferences, null));
            menuRef.add(UIUtils.getMenuItem(action_findSubElements, null));
            popupMenu.add(menuRef);

            popupMenu.add(UIUtils.getMenuItem(action_validateWorkflow, null));
            popupMenu.add(UIUtils.getMenuItem(action_showVersionHistory, null));

            popupMenu.add(UIUtils.getMenuSeparator());
            popupMenu.add(UIUtils.getMenuItem(action_deleteAllNonRunningWorkflowToken, null));
            popupMenu.add(UIUtils.getMenuItem(action_deleteThis, null));

            popupMenu.add(UIUtils.getMenuSeparator());
            popupMenu.add(UIUtils.getMenuItem(action_synchronize, null));

            popupMenu.add(UIUtils.getMenuSeparator());
            popupMenu.add(UIUtils.getMenuItem(action_editAccessRights, null));
            // The edit action comes from the superclass rather than from this class's fields.
            popupMenu.add(UIUtils.getMenuItem(getEditAction(), null));
        }
        return popupMenu;
    }

    /**
     * Mirrors the popup layout, with "sep" strings marking separators for MenuHelper. The lock and
     * references submenus are built again because a Swing component can have only one parent, so
     * the popup's submenus cannot be reused.
     */
    @Override
    public JComponent[] getSelectionMenuItems()
    {
        if (menuItems == null)
        {
            JMenu menuLock = UIUtils.getMenu(getResourceString("LOCKING_MENU"), null);
            menuLock.add(UIUtils.getMenuItem(action_lockRecursive, null));
            menuLock.add(UIUtils.getMenuItem(action_lock, null));
            menuLock.add(UIUtils.getMenuItem(action_unlock, null));

            JMenu menuRef = UIUtils.getMenu(getResourceString("REFERENCES"), null);
            menuRef.add(UIUtils.getMenuItem(action_findReferences, null));
            menuRef.add(UIUtils.getMenuItem(action_findSubElements, null));

            menuItems = MenuHelper.createMenuItems(new Object[]
                    {
                action_executeWorkflow,
                action_executeWorkflowAs,
                "sep",
                action_scheduleWorkflow,
                action_scheduleWorkflowAs,
                "sep",
                action_moveWorkflow,
                action_duplicateWorkflow,
                action_exportWorkflow,
                "sep",
                menuLock,
                "sep",
                menuRef,
                action_validateWorkflow,
                action_showVersionHistory,
                "sep",
                action_deleteAllNonRunningWorkflowToken,
                action_deleteThis,
                "sep",
                action_synchronize,
                "sep",
                action_editAccessRights,
                getEditAction()
                    });
        }
        return menuItems;
    }

    /**
     * Unlocking first scans the tokens and, if any is running, requires the confirmation dialog to
     * return 1. The viewer is refreshed only when setElementLocked reports a change, and errors go
     * to the error handler.
     */
    protected void setLocked(boolean b)
    {
        try
        {
            if (!b)
            {
                // test if someone runs!
                Collection<WorkflowToken> tokens = getWorkflow().getWorkflowTokens();
                boolean oneIsRunning = false;
                // Stops at the first running token, since one is enough to ask for confirmation.
                for (WorkflowToken token : tokens)
                {
                    if (WorkflowTokenHelper.isRunning(token))
                    {
                        oneIsRunning = true;
                        break;
                    }
                }
                if (oneIsRunning)
                {
                    Window w = UIUtils.getParentWindow(editionPane);
                    int ret = DialogHelper.confirmeUnlockingWorkflow(w);
                    if (ret != 1)
                    {
                        return;
                    }
                }
            }

            if (LockableHelper.setElementLocked(getWorkflow(), b))
            {
                getViewerPane().refreshCurrentSelection();
            }
        } catch (Exception e)
        {
            getViewerPane().errorHandler(e);
        }
    }

    /**
     * Applies the same running-token confirmation as setLocked when unlocking. It then lists the
     * workflow's used sub-elements in a dialog and applies the lock state b to each lockable one,
     * but only if the user presses the confirm button.
     */
    protected void setLockedRecursive(boolean b)
    {
        try
        {
            if (!b)
            {
                // test if someone runs!
                Collection<WorkflowToken> tokens = getWorkflow().getWorkflowTokens();
                boolean oneIsRunning = false;
                for (WorkflowToken token : tokens)
                {
                    if (WorkflowTokenHelper.isRunning(token))
                    {
                        oneIsRunning = true;
                        break;
                    }
                }
                if (oneIsRunning)
                {
                    Window w = UIUtils.getParentWindow(editionPane);
                    int ret = DialogHelper.confirmeUnlockingWorkflow(w);
                    if (ret != 1)
                    {
                        return;
                    }
                }

            }

            Collection subs = PackageHelper.findUsedSubElement(getWorkflow());
            PackageableListPanel panel = new PackageableListPanel();
            panel.setElements(subs);
            String ok = getViewerPane().getResourceString("LOCK_ALL");
            String cancel = getViewerPane().getResourceString("CANCEL_ACTION");
            // Buttons are cancel then confirm; showInDialog returns the label of the pressed
            // button, which is compared against ok below.
            String ret = panel.showInDialog(getViewerPane(),
                    getViewerPane().getResourceString("LOCK_ALL_TITLE"),
                    new String[]
                                {
                                    cancel,
                                    ok
                                });
            // Compared as ok.equals(ret), so a null result from a closed dialog counts as cancel.
            if (ok.equals(ret))
            {
                for (Object object : subs)
                {
                     // Sub-elements that are not ILockable are skipped; each changed element is
                     // reported to the viewer on its own, followed by one refresh at the end.
                     if(object instanceof ILockable)
                     {
                         LockableHelper.setElementLocked((ILockable)object,b);
                         getViewerPane().didModifyObject(object);
                     }
                }
                getViewerPane().refreshCurrentSelection();
            }
        } catch (Exception e)
        {
            getViewerPane().errorHandler(e);
        }
    }
}
