/*
 * Builds the inspector shown for the server root object: an outer tabbed pane with a general tab,
 * workflow tokens, workflow inputs, tasks and access rights. The general tab holds a welcome
 * header, two action buttons and a nested tabbed pane of workflow launch history, last edited
 * elements and, optionally, locally modified elements. The constructor builds every component at
 * once. After that, setUp loads the shared histories and updateFields fills the user name, mode,
 * tasks and inputs from the root object. History listeners keep the lists in sync, tab changes
 * start panels or reload data, and list selections navigate the viewer pane.
 */
package ch.dunes.vso.app.controller;

import ch.dunes.gui.ImagePanel;
import ch.dunes.gui.ProcessDialog;
import ch.dunes.gui.Processable;
import ch.dunes.gui.SoloLineBorder;
import ch.dunes.gui.UIUtils;
import ch.dunes.gui.accessrights.editor.AccessRightsEditor;
import ch.dunes.gui.application.Application;
import ch.dunes.gui.graphics.VCOColors;
import ch.dunes.gui.graphics.VCOFonts;
import ch.dunes.gui.plaf.VMOAbstractButtonUI;
import ch.dunes.gui.plaf.VMOGradientBorder;
import ch.dunes.gui.plaf.VMOLabelUI;
import ch.dunes.gui.plaf.VMOLightPanelUI;
import ch.dunes.gui.viewer.MenuHelper;
import ch.dunes.gui.viewer.ViewerControllerContext;
import ch.dunes.gui.viewer.ViewerPane;
import ch.dunes.model.IModelObject;
import ch.dunes.model.IVSOFactory;
import ch.dunes.model.ServerDunesObject;
import ch.dunes.model.ar.AccessRights;
import ch.dunes.model.ar.IAccessRightsOwner;
import ch.dunes.model.client.IVSOFactoryClient;
import ch.dunes.model.client.VSOFactoryClient;
import ch.dunes.model.dunes.VersionableHelper;
import ch.dunes.model.users.VSOUser;
import ch.dunes.util.DunesServerException;
import ch.dunes.util.Localizator;
import ch.dunes.vso.app.VSOApplicationFrame;
import ch.dunes.vso.app.today.LastEditedHistory;
import ch.dunes.vso.app.today.URIHistory;
import ch.dunes.vso.app.today.URIHistoryListener;
import ch.dunes.vso.app.today.WorkflowLaunchHistory;
import ch.dunes.vso.app.views.VSOViewerHelper;
import ch.dunes.vso.list.GenericListPanel;
import ch.dunes.vso.list.ListPanelEvent;
import ch.dunes.vso.list.ListPanelListener;
import ch.dunes.vso.list.LocallyModifiedListPanel;
import ch.dunes.vso.list.TaskListPanel;
import ch.dunes.vso.list.VSOListPanel;
import ch.dunes.vso.list.WorkflowInputListPanel;
import ch.dunes.vso.list.WorkflowListPanel;
import ch.dunes.vso.list.WorkflowTokenFinderListPanel;
import ch.dunes.vso.plaf.VSOUIUtils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.rmi.RemoteException;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTabbedPane;
import javax.swing.JToolBar;
import javax.swing.SwingConstants;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Tabbed Inspector
 */
public class Controller_Root_Today extends AccessRightsOwnerController implements ListPanelListener {

    /**
     * tabInspector is the component returned by getEditorComponent, with tabs at fixed indexes (0
     * general, 1 tokens, 2 inputs, 3 tasks, 4 access rights) that actionPerformed,
     * getSelectionContext and setSelectedContext rely on; totalPanel is the nested history pane
     * inside the general tab.
     */
    private JTabbedPane tabInspector,  totalPanel;
    /**
     * Guard for reloadLocallyModified: set to true on the first reload and cleared in the shown
     * code only by the refresh action, so later selections of the locally modified tab return
     * early until the refresh button is used.
     */
    private boolean refreshing = false;
    private TaskListPanel taskList;
    private WorkflowTokenFinderListPanel workflowTokenList;
    private WorkflowInputListPanel workflowInputList;
    private JLabel titleLabel,  modeLabel;
    private WorkflowListPanel lastExecutedWorkflowListPanel;
    private GenericListPanel lastEditedElementsListPanel;
    private LocallyModifiedListPanel locallyModifiedElementsListPanel;
    /**
     * Built lazily on the first getSelectionMenuItems call and reused afterwards.
     */
    private JComponent[] menuItems;
    // Actions
    private Action actionImportLibrary = new AbstractAction(getResourceString("IMPORT_LIBRARY"), UIUtils.getIconImage(getClass(), "/ch/dunes/gui/graphics/buttons/import_16x16.png")) {

        public void actionPerformed(ActionEvent e) {
            Action_ImportPackage.importLibrary(getViewerPane(), getRootObject());
        }
    };
    /**
     * Shared by the general tab's button row and the selection menu items, so both trigger the
     * same import.
     */
    private Action actionImportPackage = new AbstractAction(getResourceString("IMPORT_PACKAGE"), UIUtils.getIconImage(getClass(), "/ch/dunes/gui/graphics/buttons/importPackage_60x60.png")) {

        public void actionPerformed(ActionEvent e) {
            Action_ImportPackage.importPackage(getViewerPane(), getRootObject());
        }
    };
    /**
     * Casts the root object's factory to the client factory, so a root object must already be set
     * when the action fires.
     */
    private Action actionStartWorkflow = new AbstractAction(getResourceString("START_WORKFLOW"), UIUtils.getIconImage(getClass(), "/ch/dunes/gui/graphics/buttons/startWorkflow_60x60.png")) {

        public void actionPerformed(ActionEvent e) {
            Action_StartWorkflow.startWorkflow(getViewerPane(), (IVSOFactoryClient) getRootObject().getFactory());
        }
    };
    /**
     * Clears the refreshing guard before reloading, so the button forces a reload even after an
     * earlier reload left the guard set.
     */
    private Action refreshLocallyModifiedTab = new AbstractAction(getResourceString("REFRESH_LOCALLY_MODIFIED_ELEMENT"), UIUtils.getIconImage(Controller_Root_Today.this, "/ch/dunes/gui/graphics/buttons/reload_16x16.png")) {

        public void actionPerformed(ActionEvent e) {
            refreshing = false;
            reloadLocallyModified();
        }
    };

    /**
     * Asks the root factory for every element that can be locally modified, filters that set down
     * to the locally modified ones, and replaces the panel's contents with the result. The work
     * runs through ProcessDialog, using the reloading title and text. Remote and server errors
     * inside the task, and any exception from the dialog itself, go to the viewer pane's error
     * handler.
     */
    public void reloadLocallyModified() {
        if (refreshing) {
            return;
        }
        refreshing = true;

        try {
            // The list panel is passed as the dialog's owner component.
            ProcessDialog.executeProcess(locallyModifiedElementsListPanel, new Processable() {

                public Object execute() {

                    try {
                        locallyModifiedElementsListPanel.setElements(VersionableHelper.getLocallyModifiedElements(VersionableHelper.getAllCanBeLocallyModifiedElement((IVSOFactory) getRootObject().getFactory())));
                    } catch (RemoteException ex) {
                        getViewerPane().errorHandler(ex);
                    } catch (DunesServerException ex) {

                        getViewerPane().errorHandler(ex);
                    }

                    // The Processable result is not used; the panel is updated as a side effect.
                    return null;
                }
            }, getResourceString("RELOADING_TITLE"), getResourceString("RELOADING_TEXT"));
        } catch (Exception ex) {
            getViewerPane().errorHandler(ex);
        }
    }

    /**
     * Building the UI here means taskList, the history panels and the labels exist before setUp,
     * updateFields or any listener touches them.
     */
    public Controller_Root_Today(Localizator local, ViewerPane viewerPane) {
        super(local, viewerPane.getActionMap());
        createUI();
    }

    public void initialize() {
    }

    /**
     * Tabs are added in a fixed order, and other methods depend on that order through hard-coded
     * indexes; adding or moving a tab means updating those switch statements and index calls too.
     */
    public void createUI() {
        tabInspector = UIUtils.getTabbedPane();
        tabInspector.setOpaque(true);
        tabInspector.setBorder(null);

        // Building the general tab also creates totalPanel, the history panels and their history
        // listeners.
        tabInspector.add(getResourceString("TODAY_GENERAL"), createGeneralTab());

        workflowTokenList = new WorkflowTokenFinderListPanel();
        workflowTokenList.addListPanelListener(this);
        tabInspector.add(getResourceString("WORKFLOW_TOKENS"), workflowTokenList);

        workflowInputList = new WorkflowInputListPanel();
        workflowInputList.addListPanelListener(this);
        tabInspector.add(getResourceString("WORKFLOW_INPUT_LIST_NAME"), workflowInputList);

        taskList = new TaskListPanel();
        taskList.addListPanelListener(this);
        tabInspector.add(getResourceString("TASKS"), taskList);
        tabInspector.add(getResourceString("ACCESS_RIGHTS_TAB"), getAccessRightsEditor());

        // Runs on every selection change. A selected GenericListPanel gets startup(), and
        // selecting the token tab also runs a fresh search each time.
        tabInspector.getModel().addChangeListener(new ChangeListener() {

            public void stateChanged(ChangeEvent e) {
                Component cmp = tabInspector.getSelectedComponent();

                if (cmp instanceof GenericListPanel) {
                    ((GenericListPanel) cmp).startup();
                }

                if (cmp == workflowTokenList) {
                    workflowTokenList.doSearch();
                }
            }
        });
    }

    /**
     * Does nothing while the root object is null. The displayed name is the user's display name,
     * then the LDAP login name, then the LDAP id, each used only if the earlier one is null or
     * empty. For example, an empty display name with login "ops1" gives the welcome header text, a
     * space, then "ops1".
     */
    public void updateFields() {
        if (getRootObject() != null) {
            VSOUser user = getRootObject().getLoggedUser();
            // The token list needs the factory before any search; it is reassigned on each update.
            workflowTokenList.setVSOFactory((VSOFactoryClient) getRootObject().getFactory());
            String uname = user.getDisplayName();

            if ((uname == null) || ((uname != null) && (uname.length() <= 0))) {
                uname = getRootObject().getLoggedUser().getLdapUser().getLdapLoginName();
            }

            if ((uname == null) || ((uname != null) && (uname.length() <= 0))) {
                uname = getRootObject().getLoggedUser().getLdapUser().getId();
            }

            titleLabel.setText(getResourceString("WELCOME_HEADER") + " " + uname);

            // The mode label switches between administrator and user text based on the logged
            // user's admin rights.
            if (user.hasAdminRights()) {
                modeLabel.setText(getResourceString("ADMINISTRATOR_MODE"));
            } else {
                modeLabel.setText(getResourceString("USER_MODE"));
            }

            // Tasks and workflow inputs are replaced wholesale from the root object on every
            // update.
            taskList.setElements(getRootObject().getAllTasks());
            workflowInputList.setElements(getRootObject().getAllWorkflowInputs());
        }
    }

    /**
     * The corner image may be null if the icon resource is not found; when present, it is painted
     * at the top right behind the header and action components.
     */
    private JComponent createGeneralTab() {
        ImageIcon cornerIcon = UIUtils.getIconImage(getClass(), "/ch/dunes/gui/graphics/images/TodayCornerImage.png");
        Image image = null;

        if (cornerIcon != null) {
            image = cornerIcon.getImage();
        }

        ImagePanel viewComponent = UIUtils.getDunesImagePanel(image, 1.0, 0.75f);
        viewComponent.setLayout(new BorderLayout());
        viewComponent.setOpaque(true);
        viewComponent.setBackImage(image);
        // corner image aligned right / top
        viewComponent.setHorizontalAlignement(SwingConstants.RIGHT);
        viewComponent.setVerticalAlignement(SwingConstants.TOP);
        viewComponent.setBackground(VCOColors.TABCONTENTBACKGROUND);


        // panels
        viewComponent.add(createTopComponent(), BorderLayout.NORTH);

        // Kept transparent so the panel's background and corner image show through behind the
        // buttons and history tabs.
        JPanel middlePanel = new JPanel();
        middlePanel.setOpaque(false);
        middlePanel.setLayout(new BorderLayout());
        middlePanel.add(createActionsComponent(), BorderLayout.CENTER);
        viewComponent.add(middlePanel, BorderLayout.CENTER);
        return viewComponent;
    }

    /**
     * Stacks a horizontal row with the import package and start workflow buttons above the history
     * tabbed pane from createCenterPanel.
     */
    private JComponent createActionsComponent() {
        JPanel fullPanel = new JPanel(new BorderLayout());
        fullPanel.setOpaque(false);

        JPanel panel = new JPanel();
        panel.setBorder(new EmptyBorder(4, 0, 0, 0));
        BoxLayout boxLayout = new BoxLayout(panel, BoxLayout.X_AXIS);
        panel.setLayout(boxLayout);
        panel.setOpaque(false);
        panel.add(getActionButton(actionImportPackage));
        panel.add(getActionButton(actionStartWorkflow));

        fullPanel.add(panel, BorderLayout.NORTH);
        fullPanel.setBorder(new EmptyBorder(0, 0, 0, 0));
        fullPanel.add(createCenterPanel(), BorderLayout.CENTER);

        return fullPanel;
    }

    /**
     * Each history list subscribes to a shared history object. Inserts add the object, removals
     * remove it, with null objects ignored, and a full load replaces the list. This keeps the
     * panels in sync after setUp's initial fill.
     */
    private JComponent createCenterPanel() {
        totalPanel = VSOUIUtils.getTabbedPane();
        totalPanel.setOpaque(false);

        // workflow launch history
        JPanel workflowHistoryPanel = new JPanel(new BorderLayout());
        workflowHistoryPanel.setOpaque(false);

        lastExecutedWorkflowListPanel = new WorkflowListPanel();
        lastExecutedWorkflowListPanel.setFilterPanelVisible(false);

        WorkflowLaunchHistory.getCommonWorkflowLaunchHistory().addURIHistoryListener(new URIHistoryListener() {

            public void objectInserted(URIHistory history, int index, IModelObject object) {
                if (object != null) {
                    lastExecutedWorkflowListPanel.addElement(object);
                }
            }

            public void objectRemoved(URIHistory history, int index, IModelObject object) {
                if (object != null) {
                    lastExecutedWorkflowListPanel.removeElement(object);
                }
            }

            public void listLoaded(URIHistory history) {
                lastExecutedWorkflowListPanel.setElements(history.getObjects());
            }
        });

        lastExecutedWorkflowListPanel.addListPanelListener(this);
        lastExecutedWorkflowListPanel.setUI(new VMOLightPanelUI());
        workflowHistoryPanel.add(lastExecutedWorkflowListPanel);

        JLabel lastExecutedLabel = new JLabel(getResourceString("WORKFLOW_LAUNCH_HISTORY"));
        lastExecutedLabel.setOpaque(false);
        totalPanel.addTab(getResourceString("WORKFLOW_LAUNCH_HISTORY"), workflowHistoryPanel);


        // last edited history
        JPanel lastEditedPanel = new JPanel(new BorderLayout());
        lastEditedPanel.setOpaque(false);

        // Last edited elements use the generic VSO list panel, since they can be of any element
        // type.
        lastEditedElementsListPanel = new VSOListPanel();
        lastEditedElementsListPanel.setFilterPanelVisible(false);

        LastEditedHistory.getCommonLastEditedHistory().addURIHistoryListener(new URIHistoryListener() {

            public void objectInserted(URIHistory history, int index, IModelObject object) {
                if (object != null) {
                    lastEditedElementsListPanel.addElement(object);
                }
            }

            public void objectRemoved(URIHistory history, int index, IModelObject object) {
                if (object != null) {
                    lastEditedElementsListPanel.removeElement(object);
                }
            }

            public void listLoaded(URIHistory history) {
                lastEditedElementsListPanel.setElements(history.getObjects());
            }
        });

        lastEditedElementsListPanel.addListPanelListener(this);
        lastEditedElementsListPanel.setUI(new VMOLightPanelUI());
        lastEditedPanel.add(lastEditedElementsListPanel);

        JLabel lastEditedLabel = new JLabel(getResourceString("LAST_EDITED_HISTORY"));
        lastEditedLabel.setOpaque(false);
        totalPanel.addTab(getResourceString("LAST_EDITED_HISTORY"), lastEditedPanel);

        // locally-modified elements
        locallyModifiedElementsListPanel = new LocallyModifiedListPanel();
        locallyModifiedElementsListPanel.setOpaque(true);
        locallyModifiedElementsListPanel.setUI(new VMOLightPanelUI());
        locallyModifiedElementsListPanel.setFilterPanelVisible(false);
        locallyModifiedElementsListPanel.addListPanelListener(this);

        // Places the refresh button inside the locally modified panel, so a reload can be forced
        // from the panel itself.
        locallyModifiedElementsListPanel.setAccesoryComponent(getLocallyModifiedRefreshAction());
        locallyModifiedElementsListPanel.setUI(new VMOLightPanelUI());

        JLabel locallyModifiedLabel = new JLabel(getResourceString("LOCALLY_MODIFIED_ELEMENT"));
        locallyModifiedLabel.setOpaque(false);

        // The tab is added only when the system property com.vmware.vmo.islocallymodified is
        // "true". Otherwise the panel is built but never shown, so the change listener below never
        // reloads it.
        if (Boolean.getBoolean("com.vmware.vmo.islocallymodified")) {
            totalPanel.addTab(getResourceString("LOCALLY_MODIFIED_ELEMENT"), locallyModifiedElementsListPanel);
        }



        Border in = new SoloLineBorder(5, UIUtils.dunesGrayBorder);
        Border out = new EmptyBorder(0, 0, 0, 0);
        Border full = new CompoundBorder(out, in);

        totalPanel.setBorder(full);

        // Selecting the locally modified tab requests a reload, which the refreshing guard turns
        // into a no-op after the first one.
        totalPanel.getModel().addChangeListener(new ChangeListener() {

            public void stateChanged(ChangeEvent e) {
                Component cmp = totalPanel.getSelectedComponent();
                if (cmp instanceof LocallyModifiedListPanel) {
                    reloadLocallyModified();
                }
            }
        });

        // A 1x1 grid makes the tabbed pane fill the whole wrapper; the empty border adds a 5-pixel
        // gap above it.
        JPanel panel = new JPanel(new GridLayout(1, 1));

        panel.setBorder(new EmptyBorder(5, 0, 0, 0));
        panel.setOpaque(false);
        panel.add(totalPanel);


        return panel;
    }

    /**
     * A vertical box with a 4-pixel margin around the single refresh button.
     */
    private JComponent getLocallyModifiedRefreshAction() {
        JPanel panel = new JPanel();
        panel.setOpaque(false);

        BoxLayout layout = new BoxLayout(panel, BoxLayout.Y_AXIS);
        panel.setLayout(layout);
        panel.setBorder(new EmptyBorder(4, 4, 4, 4));

        JButton refresh = UIUtils.getActionButton(refreshLocallyModifiedTab);
        refresh.setBorder(new EmptyBorder(1, 1, 1, 1));

        panel.add(refresh);

        return panel;
    }

    /**
     * Styles the large welcome buttons. ButtonBorder draws a frame only while the button is
     * pressed or rolled over, so rollover must be enabled for the model to report the hover state.
     */
    private AbstractButton getActionButton(Action action) {
        JButton button = new JButton(action);
        button.setOpaque(false);
        button.setFont(VCOFonts.WELCOMEBUTTON);
        button.setForeground(VCOColors.WELCOME_BUTTON_TEXT);

        button.setVerticalTextPosition(SwingConstants.CENTER);
        button.setHorizontalTextPosition(SwingConstants.RIGHT);
        button.setBorder(new ButtonBorder());
        button.setRolloverEnabled(true);


        // mouse support
        button.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        button.setIconTextGap(2);

        button.setUI(new VMOAbstractButtonUI());
        return button;
    }

    /**
     * The title sits in the center and the mode label at the bottom. Their placeholder texts are
     * replaced by updateFields once a root object exists.
     */
    private JComponent createTopComponent() {
        JPanel panel = new JPanel(new BorderLayout());
        panel.setOpaque(false);
        panel.setBorder(new EmptyBorder(6, 6, 6, 6));

        titleLabel = new JLabel("Welcome");
        titleLabel.setFont(VCOFonts.WELCOMEFONT);
        titleLabel.setForeground(VCOColors.WELCOME_TITLE);
        titleLabel.setHorizontalAlignment(SwingConstants.LEFT);
        Border out = new VMOGradientBorder(5, VCOColors.WELCOME_LINE_COLOR1, VCOColors.WELCOME_LINE_COLOR2, 1);
        Border in = new EmptyBorder(2, 2, 6, 2);

        titleLabel.setBorder(new CompoundBorder(out, in));
        titleLabel.setUI(new VMOLabelUI());

        panel.add(titleLabel);
        modeLabel = new JLabel("mode");
        modeLabel.setFont(VCOFonts.GLOBALFONT);
        modeLabel.setForeground(VCOColors.WELCOME_MODE);
        modeLabel.setHorizontalAlignment(SwingConstants.LEFT);


        in = new EmptyBorder(2, 2, 2, 2);
        modeLabel.setBorder(in);
        modeLabel.setUI(new VMOLabelUI());

        panel.add(modeLabel, BorderLayout.SOUTH);
        return panel;
    }

    /**
     * Handles two commands: "cmd.task.create" opens task creation in the focused frame, and
     * "show-execution-tab" selects index 1, the workflow tokens tab. The root, factory and frame
     * are cast before the command is checked, so both need a server root object and an application
     * frame.
     */
    public void actionPerformed(ActionEvent e) {
        ServerDunesObject root = getRootObject();
        VSOFactoryClient factory = (VSOFactoryClient) root.getFactory();
        VSOApplicationFrame frame = (VSOApplicationFrame) Application.getDefaultApplication().getFocusFrame();

        String action = e.getActionCommand();

        if (action.equals("cmd.task.create")) {
            Action_CreateTask.createTask(frame, factory, false);
        } else if (action.equals("show-execution-tab")) {
            tabInspector.setSelectedIndex(1);
        }
    }

    /**
     * Sets up this controller.
     */
    @Override
    public void setUp(ViewerPane viewerPane, Object toInspect) {
        // The superclass setUp runs first, then both history lists get their initial contents;
        // later changes reach them through the history listeners.
        super.setUp(viewerPane, toInspect);

        lastExecutedWorkflowListPanel.setElements(WorkflowLaunchHistory.getCommonWorkflowLaunchHistory().getObjects());
        lastEditedElementsListPanel.setElements(LastEditedHistory.getCommonLastEditedHistory().getObjects());
    }

    /**
     * The data object is cast directly, so callers must have set a ServerDunesObject before asking
     * for it.
     */
    public ServerDunesObject getRootObject() {
        return (ServerDunesObject) getDataObject();
    }

    /**
     * General list panel event
     */
    public void listPanelDidSelect(ListPanelEvent e) {

        // Selections are ignored while the focused frame is in editing mode.
        if (Application.getDefaultApplication().getFocusFrame().isEditing()) {
            return;
        } // else navigate to the selected object.

        Object target = e.getElement();

        // Navigates the viewer pane to the element selected in any of the lists this controller
        // listens to.
        VSOViewerHelper.setSelectedObject(getViewerPane(), target);


    }

    public void listPanelSelectionChanged(ListPanelEvent e) {
    }

    public JComponent getEditorComponent() {
        return tabInspector;
    }

    public boolean isEditionAllowed() {
        return false;
    }

    /**
     * Maps tab indexes 0 to 3 to names. The access rights tab (index 4) or no selection (-1) gives
     * null. The mapping must stay the reverse of setSelectedContext.
     */
    public ViewerControllerContext getSelectionContext() {

        String tabName = null;

        switch (tabInspector.getSelectedIndex()) {
            case 0:
                tabName = "general";
                break;
            case 1:
                tabName = "token";
                break;
            case 2:
                tabName = "inputs";
                break;
            case 3:
                tabName = "tasks";
                break;
            default:
                break;
        }
        if (tabName != null) {
            return new ViewerControllerContext("tab", tabName);
        }

        return null;
    }

    /**
     * Unknown tab names are ignored. A fetchTokenWithStatus value works on its own: it sets the
     * token status filter and searches. With tab "token" plus a status, selecting index 1 may
     * already trigger a search through the change listener, then a second search runs with the
     * status applied.
     */
    public void setSelectedContext(ViewerControllerContext context) {

        if ((context != null) && (context.getStringValue("tab") != null)) {
            String tabName = context.getStringValue("tab");
            if ("general".equals(tabName)) {
                tabInspector.setSelectedIndex(0);
            } else if ("token".equals(tabName)) {
                tabInspector.setSelectedIndex(1);
            } else if ("inputs".equals(tabName)) {
                tabInspector.setSelectedIndex(2);
            } else if ("tasks".equals(tabName)) {
                tabInspector.setSelectedIndex(3);
            }
        }
        if ((context != null) && (context.getStringValue("fetchTokenWithStatus") != null)) {
            String status = context.getStringValue("fetchTokenWithStatus");
            workflowTokenList.setSearchingStatus(status);
            workflowTokenList.doSearch();
        }
    }

    /**
     * This controller offers no editing, so updateObject, setEditable, doSave and the toolbar and
     * popup getters are empty or return null.
     */
    public String updateObject(Object data) {
        return null;
    }

    public void setEditable(boolean flag) {
    }

    public void doSave() {
    }

    public void validateActions() {
    }

    public JToolBar getToolBar() {
        return null;
    }

    public JPopupMenu getPopupMenu() {
        return null;
    }

    /**
     * Helpers
     */
    class ButtonBorder implements Border {

        /**
         * A single fixed 3-pixel inset object, returned for every component.
         */
        private Insets insets = new Insets(3, 3, 3, 3);

        public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {

            AbstractButton button = ((AbstractButton) c);
            boolean drawIt = false;
            Color color = null;

            // Pressed takes priority over rollover; in any other state nothing is painted, so the
            // button looks borderless.
            if (button.getModel().isPressed()) {
                color = VCOColors.WELCOME_BUTTON_FOCUSED;
            } else if (button.getModel().isRollover()) {
                color = VCOColors.WELCOME_BUTTON_SELECTED;
            }

            if (color != null) {
                g.setColor(color);
                // The frame is drawn 1 pixel inside the bounds. For a 100x40 button at (0,0), it
                // is drawn from (1,1) with size 97x37, so its right edge falls at x=98.
                g.drawRect(x + 1, y + 1, width - 3, height - 3);
            }
        }

        public Insets getBorderInsets(Component c) {

            return insets;
        }

        public boolean isBorderOpaque() {

            return false;
        }
    }

    @Override
    public JComponent[] getSelectionMenuItems() {

        // The same two actions as the general tab's buttons, created once and cached in menuItems.
        if (menuItems == null) {
            menuItems = MenuHelper.createMenuItems(new Object[]{
                        actionImportPackage,
                        actionStartWorkflow
                    });
        } // else we already have the menu - returns it directly

        return menuItems;
    }

    @Override
    public void setDataObject(Object dataObject) {
        // Access rights become editable only for a ServerDunesObject. If enabling them throws, the
        // stack trace is printed and the editor falls back to read-only.
        super.setDataObject(dataObject);

        if (dataObject instanceof ServerDunesObject) {
            try {
                setupAccessRightsEditable(true);
            } catch (Exception e) {
                e.printStackTrace();
                setupAccessRightsEditable(false);
            }
        } else {
            setupAccessRightsEditable(false);
        }
    }

    /**
     * Each insert, delete or modify in the access rights editor saves immediately, with failures
     * sent to the viewer pane's error handler; the delete and modify handlers below work the same
     * way.
     */
    public void accessRightInserted(AccessRightsEditor editor, AccessRights ar, IAccessRightsOwner owner) {
        try {
            getAccessRightsEditor().saveEditor();
        } catch (Exception e) {
            getViewerPane().errorHandler(e);
        }
    }

    public void accessRightDeleted(AccessRightsEditor editor, AccessRights ar, IAccessRightsOwner owner) {
        try {
            getAccessRightsEditor().saveEditor();
        } catch (Exception e) {
            getViewerPane().errorHandler(e);
        }
    }

    public void accessRightModified(AccessRightsEditor editor, AccessRights ar, IAccessRightsOwner owner) {
        try {
            getAccessRightsEditor().saveEditor();
        } catch (Exception e) {
            getViewerPane().errorHandler(e);
        }
    }
}
