/*
 * Main window of the client: it builds a ViewerPane with its registered views, wires actions,
 * menus and toolbars, and keeps the display in step with change notifications from the connected
 * VSOFactoryClient. Object-change tokens from factoryObjectsChanged are merged per object key into
 * m_modifiedObjectTable by registerObjectChanged. RefreshThread polls once a second, and
 * treatObjectChanged drains that table on the Swing event thread through refreshObject, but not
 * while an edit is in progress or a dialog has focus. Messages received through factoryJMSReceived
 * refresh the current selection or the inventory view directly. The edit hooks (startEditing,
 * saveEditing, revertEditing, cancelEditing, didEndEdition) all act on the controller held in
 * editionController. Debugger mode, finder navigation and cloning the window into a second
 * connection are also handled here.
 */
package ch.dunes.vso.app;

import ch.dunes.gui.DunesDialog2;
import ch.dunes.gui.ProcessDialog;
import ch.dunes.gui.Processable;
import ch.dunes.gui.RolloverButton;
import ch.dunes.gui.UIUtils;
import ch.dunes.gui.application.AppMenu;
import ch.dunes.gui.application.Application;
import ch.dunes.gui.application.ApplicationFrame;
import ch.dunes.gui.application.EditionPane;
import ch.dunes.gui.debugger.DebuggerFrame;
import ch.dunes.gui.debugger.DebuggerPane;
import ch.dunes.gui.debugger.DebuggerPaneDelegate;
import ch.dunes.gui.editor.EditorFactory;
import ch.dunes.gui.graphics.VCOColors;
import ch.dunes.gui.graphics.VCOIcons;
import ch.dunes.gui.policy.editor.EditorComponentFactory;
import ch.dunes.gui.viewer.ViewerController;
import ch.dunes.gui.viewer.ViewerControllerChangedListener;
import ch.dunes.gui.viewer.ViewerControllerContext;
import ch.dunes.gui.viewer.ViewerPane;
import ch.dunes.gui.viewer.ViewerPaneHistoryRenderer;
import ch.dunes.gui.viewer.ViewerSelection;
import ch.dunes.gui.viewer.ViewerSelectionListener;
import ch.dunes.gui.viewer.ViewerView;
import ch.dunes.gui.viewer.ViewerViewChangedListener;
import ch.dunes.gui.viewer.defaults.DefaultViewerController;
import ch.dunes.gui.viewer.tree.ViewerViewTree;
import ch.dunes.gui.workflow.editor.plugin.SDKModulePaletteHelper;
import ch.dunes.log.ScriptingExecutionLog;
import ch.dunes.messaging.MessagingConstants;
import ch.dunes.model.IModelObject;
import ch.dunes.model.ModelObjectInfo;
import ch.dunes.model.ServerDunesObject;
import ch.dunes.model.client.IVSOFactoryClient;
import ch.dunes.model.client.VSOFactoryChangeToken;
import ch.dunes.model.client.VSOFactoryClient;
import ch.dunes.model.client.VSOFactoryClientListener;
import ch.dunes.model.client.VSOFactoryMessage;
import ch.dunes.model.debugger.Breakpoint;
import ch.dunes.model.debugger.DebugLocation;
import ch.dunes.model.dunes.DunesObject;
import ch.dunes.model.dunes.PolicyEventDescriptor;
import ch.dunes.model.dunes.PolicyGeneric;
import ch.dunes.model.dunes.PolicyTemplate;
import ch.dunes.model.dunes.ScriptModule;
import ch.dunes.model.dunes.ScriptModuleCategory;
import ch.dunes.model.sdk.FinderResult;
import ch.dunes.model.sdk.ModuleInfo;
import ch.dunes.model.sdk.SDKModuleConverterHelper;
import ch.dunes.model.task.Task;
import ch.dunes.model.type.ConvertorContext;
import ch.dunes.model.webview.WebView;
import ch.dunes.model.workflow.Workflow;
import ch.dunes.model.workflow.WorkflowCategory;
import ch.dunes.model.workflow.WorkflowItem;
import ch.dunes.model.workflow.WorkflowToken;
import ch.dunes.util.DunesServerException;
import ch.dunes.util.DynamicInfo;
import ch.dunes.util.IDHolder;
import ch.dunes.util.Localizator;
import ch.dunes.util.UserToken;
import ch.dunes.vso.api.view.ApiFrame;
import ch.dunes.vso.app.controller.Action_CreateTask;
import ch.dunes.vso.app.finder.ApiFound;
import ch.dunes.vso.app.finder.FinderDelegate;
import ch.dunes.vso.app.finder.FinderDialog;
import ch.dunes.vso.app.sdk.SDKModulesInfoPanel;
import ch.dunes.vso.app.today.LastEditedHistory;
import ch.dunes.vso.app.today.SearchWidget;
import ch.dunes.vso.app.today.TodayViewer;
import ch.dunes.vso.app.today.WorkflowLaunchHistory;
import ch.dunes.vso.app.views.AuthorizationViewerView;
import ch.dunes.vso.app.views.ConfigurationViewerView;
import ch.dunes.vso.app.views.InventoryDataPathHelper;
import ch.dunes.vso.app.views.InventoryViewerView;
import ch.dunes.vso.app.views.PackageViewerView;
import ch.dunes.vso.app.views.PolicyTemplateView;
import ch.dunes.vso.app.views.PolicyView;
import ch.dunes.vso.app.views.ResourcesViewerView;
import ch.dunes.vso.app.views.ScriptModuleView;
import ch.dunes.vso.app.views.TaskViewerView;
import ch.dunes.vso.app.views.WebViewViewerView;
import ch.dunes.vso.app.views.WorkflowViewerView;
import ch.dunes.vso.app.x509.CertificatesManagementFrame;
import ch.dunes.vso.gui.VMATableCell;
import ch.dunes.vso.gui.VMATableHeader;
import ch.dunes.vso.list.GenericListPanel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.rmi.RemoteException;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.Vector;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.FocusManager;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JSeparator;
import javax.swing.JToolBar;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

/**
 * The basic filling frame for the VCO application.
 */
@SuppressWarnings("deprecation")
public class VSOApplicationFrame extends ApplicationFrame implements VSOFactoryClientListener, FinderDelegate, ViewerPaneHistoryRenderer, DebuggerPaneDelegate {
	/**
	 * Menu names that createMenu compares against appMenu.getName() to decide which menus get a
	 * custom build or are left out.
	 */
	public final static String ADMIN_TOOLS_MENU_NAME = "ADMIN_TOOLS";
	public final static String DEBUGGER_MENU_NAME = "DEBUGGER";
	public final static String VIEW_MENU_NAME = "VIEWER";
	public final static String SELECTION_MENU_NAME = "SELECTION";

	/**
	 * Static, so one API explorer window is shared by every frame in the JVM. showApiExplorer
	 * creates it on first use and reuses it afterwards.
	 */
	private static ApiFrame apiFrame;

	private String entered_licence;

	private ViewerPane viewerPane;
	private FinderDialog vsoFinder;
	private SearchWidget searchWidget;
	/**
	 * Controller of the view being edited. startEditing and isEditable set it, the save, revert,
	 * cancel and end hooks use it, and didEndEdition sets it back to null.
	 */
	private ViewerController editionController;
	/**
	 * Kept apart from the other registered views so that factoryJMSReceived can push SDK object
	 * edits, invalidations and deletions straight into the inventory tree.
	 */
	private ViewerViewTree inventoryViewerView;

	private CertificatesManagementFrame certificatesFrame;
	private DebuggerFrame debuggerFrame;
	
	/**
	 * Set by the first connection-lost callback so that only one quit dialog is shown. It is never
	 * reset, because the dialog ends the process.
	 */
	private boolean inDisconnection;

	/**
	 * Show in new window
	 */
	private Action action_showNewWindow = new AbstractAction(getResourceString("SHOW_IN_NEW_WINDOW"), UIUtils.getIconImage(this,
																														  "/ch/dunes/gui/graphics/buttons/newWindow_16x16.png")) {
		// Clones this window onto a fresh connection through newWindow.
		public void actionPerformed(ActionEvent e) {
			newWindow();
		}
	};

	/**
	 * Enable debugger
	 */
	private Action action_enableDebugger = new AbstractAction(getResourceString("ENABLE_DEBUGGER"), UIUtils.getIconImage(this,
																														"/ch/dunes/gui/graphics/buttons/enableDebugger_16x16.png")) {
		public void actionPerformed(ActionEvent e) {
			// Enabling goes through setDebugMode, which first asks the user to confirm.
			setDebugMode(true);
		}
	};

	/**
	 * Disable debugger
	 */
	private Action action_disableDebugger = new AbstractAction(getResourceString("DISABLE_DEBUGGER"), UIUtils.getIconImage(this,
																														 "/ch/dunes/gui/graphics/buttons/disableDebugger_16x16.png")) {
		public void actionPerformed(ActionEvent e) {
			setDebugMode(false);
		}
	};

	/**
	 * Show Debugger
	 */
	private Action action_showDebugger = new AbstractAction(getResourceString("SHOW_DEBUGGER"), UIUtils.getIconImage(this,
																													 "/ch/dunes/gui/graphics/buttons/showDebugger_16x16.png")) {
		public void actionPerformed(ActionEvent e) {
			// Creates the debugger frame on first use and then shows it.
			showDebuggerFrame();
		}
	};

	/**
	 * Send Admin Message
	 */
	private Action action_sendAdminMessage = new AbstractAction(getResourceString("SEND_ADMIN_MESSAGE"), UIUtils.getIconImage(this,
																															  "/ch/dunes/gui/graphics/buttons/adminSendAdminMessage_16x16.png")) {
		public void actionPerformed(ActionEvent e) {
			// Hands this frame to the admin-message helper as the dialog parent.
			Action_AdminMessage.sendAdminMessage(VSOApplicationFrame.this);
		}
	};

	/**
	 * Show current sessions
	 */
	private Action action_showActiveSession = new AbstractAction(getResourceString("SHOW_ACTIVE_SESSIONS"), UIUtils.getIconImage(this,
																																"/ch/dunes/gui/graphics/buttons/adminShowActiveSessions_16x16.png")) {
		public void actionPerformed(ActionEvent e) {
			// The connected-user list is shown by a helper, with this frame as parent.
			Action_ShowConnectedUser.showConnectedUserInformations(VSOApplicationFrame.this);
		}
	};

	// Show current locks
	private Action action_showActiveLocks = new AbstractAction(getResourceString("SHOW_ACTIVE_LOCKS"), UIUtils.getIconImage(this,
																														  "/ch/dunes/gui/graphics/buttons/lock_12x12.png")) {
		public void actionPerformed(ActionEvent e) {
			// This action is added to the admin menu only when the locking system property is
			// true.
			Action_ShowActiveLocks.showLockingInformations(VSOApplicationFrame.this);
		}
	};


	/**
	 * The constructor loads in a fixed order, and each step posts its status text to
	 * ProcessDialog. The steps are: listener registration, the scripting API, plug-in modules and
	 * custom types, workflow palettes, the search widget, the editor factories and the history
	 * stores. The refresh thread starts last.
	 */
	public VSOApplicationFrame(Application app, Object root) {
		super(app, root);

		ProcessDialog.setAdditionalProcessText("Loading root elements...");
		ServerDunesObject pRoot = getServerDunesObject();
		VSOFactoryClient pFactory = (VSOFactoryClient)pRoot.getFactory();
		// From here on, this frame receives the factory's change, message, error and connection
		// callbacks.
		pFactory.addPolicyFactoryClientListener(this);

		ProcessDialog.setAdditionalProcessText("Loading Scripting API...");
		ScriptModuleApiHelper.defineDefaultScriptModuleInApi(pFactory);

		ProcessDialog.setAdditionalProcessText("Loading Plug-ins...");
		ScriptModuleApiHelper.defineDefaultSDKModuleInApi(pFactory);
		SDKModuleConverterHelper.defineCustomTypes(pFactory);

		ProcessDialog.setAdditionalProcessText("Creating Workflow palettes...");
		SDKModulePaletteHelper.fillVSOFactoryPaletteGroup(pFactory);

		ProcessDialog.setAdditionalProcessText("Registering GUI actions...");

		// The widget is created only if it does not exist yet, so an existing instance is kept.
		if(searchWidget == null) {
			searchWidget = new SearchWidget();
			searchWidget.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// Non-empty text opens the finder already searching for it. Empty text opens
					// it with a null term.
					if(searchWidget.getText().length() > 0) {
						getFinderDialog().show("TitleSearch", searchWidget.getText()); //$NON-NLS-1$
					} else {
						getFinderDialog().show("TitleSearch", null); //$NON-NLS-1$
					}
				}
			});
		}

		ProcessDialog.setAdditionalProcessText("Loading basic editors...");
		// Called only for its side effect of creating the shared editor factory before any editor
		// is needed.
		EditorFactory.getSharedFactory(); // initialize factory

		ProcessDialog.setAdditionalProcessText("Loading policy editor...");
		EditorComponentFactory.getDefault();

		ProcessDialog.setAdditionalProcessText("Opening window...");
		// A failure in either history setup is swallowed so the window still opens without that
		// history.
		try {
			WorkflowLaunchHistory.setupCommonWorkflowLaunchHistory(pFactory);
		} catch(Exception e) {
			// ignored
		}
		try {
			LastEditedHistory.setupCommonWorkflowLaunchHistory(pFactory);
		} catch(Exception e) {
			// ignored
		}

		// Begins the one-second poll that drains queued object changes. dispose and finalize stop
		// it by interrupting it.
		m_refreshThread.start();
	}

	/**
	 * Return the ServerDunesObject of this frame.
	 * 
	 * @return the server dunes object
	 */
	public ServerDunesObject getServerDunesObject() {
		// The cast needs the root object given to the constructor to be a ServerDunesObject.
		return (ServerDunesObject)getRootObject();
	}

	/**
	 * Toolbars go into named slots: "frame" and "viewer" are set here, and the listeners in
	 * createViewer later replace "controller" and "view". This relies on viewerPane having been
	 * built already by createMainComponent.
	 */
	protected void createUI() {
		super.createUI();
		setupActions();
		setToolbar("frame", this.getToolBar(), SwingConstants.RIGHT); //$NON-NLS-1$
		setToolbar("viewer", viewerPane.getToolBar(), SwingConstants.RIGHT); //$NON-NLS-1$
		getTopPanel().add(searchWidget, BorderLayout.EAST);

		updateConnectionLabel();

		ServerDunesObject pRoot = getServerDunesObject();
		VSOFactoryClient pFactory = (VSOFactoryClient)pRoot.getFactory();
		// The version lookup goes to the same URL the factory is connected to.
		displayServerVersion(pFactory.getConnectionUrl());
	}

	/**
	 * A single icon-only button: the text is cleared, and the action name is moved into the
	 * tooltip.
	 */
	private JComponent getToolBar() {
		JToolBar toolBar = UIUtils.createToolBar();
		toolBar.setOpaque(false);

		RolloverButton showInNewWindowButton = new RolloverButton(action_showNewWindow);
		showInNewWindowButton.setToolTipText((String)action_showNewWindow.getValue(Action.NAME));
		showInNewWindowButton.setText(null);
		toolBar.add(showInNewWindowButton);

		return toolBar;
	}

	/**
	 * Registers frame commands under "cmd.frame.*" keys so menus and toolbars can look them up by
	 * name. action_showDebugger is a field because setDebugMode and the debugger menu toggle its
	 * enabled state.
	 */
	private void setupActions() {
		Action action_showApiBrowser = new AbstractAction("SHOW_API") { //$NON-NLS-1$
			public void actionPerformed(ActionEvent e) {
				showApiExplorer();
			}
		};

		Action action_showFinder = new AbstractAction("SHOW_FINDER") { //$NON-NLS-1$
			public void actionPerformed(ActionEvent e) {
				showSimpleFinder();
			}
		};

		Action action_refreshRoot = new AbstractAction("REFRESH_ROOT") {
			public void actionPerformed(ActionEvent e) {
				refreshRoot();
			}
		};

		Action action_showSDKInfo = new AbstractAction("SHOW_SDK_INFO") {
			public void actionPerformed(ActionEvent e) {
				showSDKModulesInformations();
			}
		};

		// show certificates management panel
		Action action_showCertificatesManager = new AbstractAction("SHOW_CERTIFICATE_MANAGER") {
			public void actionPerformed(ActionEvent e) {
				showCertificatesManager();
			}
		};

		registerAction("cmd.frame.showSDKInfo", action_showSDKInfo);
		registerAction("cmd.frame.showApiBrowser", action_showApiBrowser); //$NON-NLS-1$
		registerAction("cmd.frame.showDebugger", action_showDebugger);
		registerAction("cmd.frame.showFinder", action_showFinder); //$NON-NLS-1$
		registerAction("cmd.frame.refreshRoot", action_refreshRoot); //$NON-NLS-1$
		registerAction("cmd.frame.showCertificatesManager", action_showCertificatesManager);
	}

	/**
	 * The viewer pane is the frame's main component, so building it here sets viewerPane for every
	 * later method that uses it.
	 */
	protected JComponent createMainComponent() {
		createViewer();
		return viewerPane;
	}

	/**
	 * Enabling needs confirmation: the buttons map to -1 for cancel and 1 for enable. Disabling
	 * goes ahead without asking. The server flag is changed first, then the debugger frame, the
	 * show action and the status banner follow. If the server call throws, the error is reported
	 * and none of the display changes are made.
	 */
	public void setDebugMode(boolean flag) {
		if(flag == true) {
			String title = getResourceString("CONFIRM_OPERATION_TITLE");
			String header = getResourceString("CONFIRM_OPERATION_HEADER");
			String text = getResourceString("ENABLE_DEBUGGER_ALERT_TEXT");
			String[] actions = new String[]{getResourceString("CANCEL_ACTION"), getResourceString("ENABLE_DEBUG_BUTTON")};
			int[] options = {-1, 1};

			int ret = DunesDialog2.runQuestionDialog(this, title, header, text, actions, options);
			// Cancel returns -1, which leaves the debug mode as it was.
			if(ret == -1) return;
		}

		try {
			getServerDunesObject().setInDebugMode(flag);
			// On disable the debugger frame is only hidden, not disposed, so createDebugger reuses
			// it later.
			if(flag == false && debuggerFrame != null) debuggerFrame.setVisible(false);
			// Showing the debugger is allowed only while debug mode is on.
			action_showDebugger.setEnabled(flag);

			setDebugModeDisplay(flag);
		} catch(Exception e) {
			errorHandle(e);
		}
	}

	public void showDebuggerFrame() {
		createDebugger();
		debuggerFrame.setVisible(true);
	}

	/**
	 * Builds the debugger frame once. It uses this frame's factory, and this frame acts as its
	 * delegate for errors, navigation and breakpoint removal.
	 */
	private void createDebugger() {
		if(debuggerFrame == null) {
			debuggerFrame = new DebuggerFrame();
			debuggerFrame.setTitle(getResourceString("DEBUGGER_MENU"));
			debuggerFrame.setIconImage(getIconImage());
			debuggerFrame.setDebuggerFactory(getClientFactory());
			debuggerFrame.setDebuggerDelegate(this);
		}
	}

	/**
	 * Builds the pane, merges its commands into the frame, registers every view, and adds
	 * listeners that keep the "controller" and "view" toolbar slots and the edit command in step
	 * with the pane.
	 */
	private void createViewer() {
		viewerPane = new ViewerPane(getActionMap());
		// The pane's commands (cmd.viewer.*) join the frame's, where menus and toolbar look them up.
		for(Object key : viewerPane.getActionMap().keys()) {
			registerAction((String)key, viewerPane.getActionMap().get(key));
		}
		viewerPane.setLocalizator(getApplication().getLocalizator());
		viewerPane.setOpaque(true);
		viewerPane.setBackground(VCOColors.RIGHTBACKGROUND);

		viewerPane.action_navigateBack.putValue(Action.SMALL_ICON,
												UIUtils.getIconImage(this, "/ch/dunes/gui/graphics/buttons/back_16x16.png")); //$NON-NLS-1$
		viewerPane.action_navigateForward.putValue(Action.SMALL_ICON,
												   UIUtils.getIconImage(this, "/ch/dunes/gui/graphics/buttons/forward_16x16.png")); //$NON-NLS-1$

		// Each view factory gets the same pane and root object. The inventory view is also stored
		// in a field for use by message handling.
		viewerPane.registerView(TodayViewer.createViewerView(viewerPane, getServerDunesObject()));
		viewerPane.registerView(ConfigurationViewerView.createViewerView(viewerPane, getServerDunesObject()));
		viewerPane.registerView(PackageViewerView.createViewerView(viewerPane, getServerDunesObject()));
		viewerPane.registerView(WebViewViewerView.createViewerView(viewerPane, getServerDunesObject()));
		viewerPane.registerView(TaskViewerView.createViewerView(viewerPane, getServerDunesObject()));
		viewerPane.registerView(WorkflowViewerView.createViewerView(viewerPane, getServerDunesObject()));
		viewerPane.registerView(ScriptModuleView.createViewerView(viewerPane, getServerDunesObject()));
		viewerPane.registerView(ResourcesViewerView.createViewerView(viewerPane, getServerDunesObject()));
		viewerPane.registerView(PolicyTemplateView.createViewerView(viewerPane, getServerDunesObject()));
		viewerPane.registerView(PolicyView.createViewerView(viewerPane, getServerDunesObject()));
		viewerPane.registerView(AuthorizationViewerView.createViewerView(viewerPane, getServerDunesObject()));
		inventoryViewerView = InventoryViewerView.createViewerView(viewerPane, getServerDunesObject());
		viewerPane.registerView(inventoryViewerView);

		// When the controller changes, its toolbar replaces the "controller" slot (a null
		// controller clears it). The edit command is enabled only if the new controller allows
		// edition.
		viewerPane.addViewerControllerChangedListener(new ViewerControllerChangedListener() {
			public void viewerControllerChanged(ViewerPane pane, ViewerController controller) {
				JToolBar tb = controller != null ? controller.getToolBar() : null;
				if(tb != null) tb.setOpaque(false);
				setToolbar("controller", tb, SwingConstants.RIGHT); //$NON-NLS-1$

				boolean editable = false;
				if(controller != null) editable = controller.isEditionAllowed();
				getActionNamed("cmd.frame.edit").setEnabled(editable); //$NON-NLS-1$
			}
		});

		// A change of selection re-checks whether the current controller allows editing, because
		// the same controller may allow it for one object and not for another.
		viewerPane.addViewerSelectionListener(new ViewerSelectionListener() {
			public void selectionChanged(ViewerPane pane, ViewerSelection selection) {
				ViewerController controller = pane.getCurrentViewerController();
				boolean editable = false;
				if(controller != null) editable = controller.isEditionAllowed();
				getActionNamed("cmd.frame.edit").setEnabled(editable); //$NON-NLS-1$
			}

			public void inspectorSelectionChanged(ViewerPane pane, Object object) {
			}
		});

		// The new view's toolbar replaces the "view" slot. The listener reads newOne without a
		// null check, so the pane must always pass a view.
		viewerPane.addViewerViewChangedListener(new ViewerViewChangedListener() {
			public void viewerViewChanged(ViewerPane pane, ViewerView old, ViewerView newOne) {
				JComponent tb = newOne.getViewToolBar();
				if(tb != null) tb.setOpaque(false);
				setToolbar("view", newOne.getViewToolBar(), SwingConstants.RIGHT); //$NON-NLS-1$
			}
		});

		// The pane calls back setupHistoryMenuItem to label its back and forward history entries.
		viewerPane.setViewerPaneHistoryRenderer(this);
	}

	/**
	 * Builds the label from the localized view title, then " - " and the object's displayable name
	 * unless the object is the root, then " ..." when a context is attached. Example: view
	 * "workflow", object named Backup, with a context, gives the VIEWER_TITLE_workflow text
	 * followed by " - Backup ...". With no view name and no object, the label is empty.
	 */
	public void setupHistoryMenuItem(JMenuItem menuItem, ViewerSelection selection) {
		String title = ""; //$NON-NLS-1$

		if(selection.getViewName() != null) {
			title += getResourceString("VIEWER_TITLE_" + selection.getViewName()); //$NON-NLS-1$
		}

		if(selection.getObject() != null && !(selection.getObject() instanceof ServerDunesObject)) {
			title += " - " + ModelObjectInfo.getSharedInfo().getDisplayableName(selection.getObject()); //$NON-NLS-1$
		}

		if(selection.getContext() != null) {
			title += " ..."; //$NON-NLS-1$
		}

		menuItem.setText(title);
	}

	protected void finalize() throws Throwable {
		// Stops the poller if the frame is collected without dispose having run.
		m_refreshThread.interrupt();
		super.finalize();
	}

	/**
	 * The poller is stopped before the connection closes, so no refresh runs against a
	 * disconnected factory. Preferences are saved while the pane still exists. Disconnect errors
	 * are ignored so that closing always goes on to super.dispose.
	 */
	public void dispose() {
		m_refreshThread.interrupt();
		savePreferences();
		try {
			// close the connection
			getClientFactory().disconnect();
		} catch(RemoteException re) {
		} catch(DunesServerException e) {
		}
		super.dispose();
	}

	/**
	 * Saved bounds and split are applied only once loading has finished.
	 */
	public void finishLoading() {
		loadPreferences();
	}

	/**
	 * Restores the saved bounds: width and height are capped at the screen size and a negative
	 * origin is moved to 0. Example: saved 2000x1200 at (-10, 5) on a 1920x1080 screen becomes
	 * 1920x1080 at (0, 5).
	 */
	private void loadPreferences() {
		Rectangle rec = Application.getDefaultApplication().getRectanglePreference("MAIN_FRAME_BOUNDS"); //$NON-NLS-1$

		if(rec != null) {
			Dimension max = Toolkit.getDefaultToolkit().getScreenSize();
			if(rec.width > max.width) rec.width = max.width;
			if(rec.height > max.height) rec.height = max.height;
			if(rec.x < 0) rec.x = 0;
			if(rec.y < 0) rec.y = 0;
			setBounds(rec);
		}

		invalidate();

		// A stored split of 0 is treated as "no saved value", and the pane keeps its default
		// divider.
		int div = Application.getDefaultApplication().getIntegerPreference("MAIN_FRAME_SPLIT_LOCATION"); //$NON-NLS-1$
		if(div != 0) viewerPane.setSplitViewLocation(div);

		// The fixed-size preference can only switch resizing off here, never back on.
		if(Application.getDefaultApplication().getBooleanPreference("MAIN_FRAME_FIXED_SIZE")) setResizable(false); //$NON-NLS-1$
	}

	private void savePreferences() {
		Application.getDefaultApplication().setRectanglePreferences("MAIN_FRAME_BOUNDS", getBounds()); //$NON-NLS-1$
		Application.getDefaultApplication()
		.setIntegerPreference("MAIN_FRAME_SPLIT_LOCATION", viewerPane.getSplitViewLocation()); //$NON-NLS-1$
	}

	/**
	 * Return the current logged user name.
	 * 
	 * @return the logged user name
	 */
	public String getOwnerUserName() {
		// Uses the display name, or the directory login name when the display name is null or
		// empty. Then " (Administrator)" or " (User)" is appended according to admin rights. It
		// returns "" when there is no root object.
		if(getServerDunesObject() != null) {
			String uname = getServerDunesObject().getLoggedUser().getDisplayName();
			if(uname == null || (uname != null && uname.length() <= 0))
				uname = getServerDunesObject().getLoggedUser().getLdapUser().getLdapLoginName();

			if(getServerDunesObject().getLoggedUser().hasAdminRights()) uname += " (Administrator)"; //$NON-NLS-1$
			else uname += " (User)"; //$NON-NLS-1$

			return uname;
		}
		return ""; //$NON-NLS-1$
	}

	/**
	 * Size and centering are reset only when the window is hidden, so an already visible explorer
	 * stays where the user put it.
	 */
	public void showApiExplorer() {
		if(apiFrame == null) {
			apiFrame = new ApiFrame(this);
		}

		if(!apiFrame.isVisible()) {
			apiFrame.setSize(800, 600);
			UIUtils.centerWindow(apiFrame);
		}
		apiFrame.setVisible(true);
	}

	/**
	 * While editing, a close request only cancels the edit and refuses to close. The next request
	 * then asks for confirmation, and the frame closes only when the dialog returns 1.
	 */
	public boolean shouldClose(boolean forceQuit) {
		if(isEditing()) {
			cancelEdition();
			return false;
		}
		if(DialogHelper.confirmeClose(this) == 1) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * The inDisconnection guard lets only the first loss report show the dialog. The dialog is
	 * posted to the event thread, and after it is dismissed the stack trace is printed and the JVM
	 * exits with status 0.
	 */
	public void factoryConnectionLost(VSOFactoryClient factory, final Exception ex) {
		if(inDisconnection == false) {
			inDisconnection = true;

			if(isEditing()) {
				if(editionController != null) {
				}
			}

			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					String title = getResourceString("CONNECTION_LOST_TITLE");
					String header = getResourceString("CONNECTION_LOST_HEADER");
					String text = getResourceString("CONNECTION_LOST_TEXT");
					String[] actions = {getResourceString("QUIT_ACTION")};
					int[] options = {-1};

					DunesDialog2.runErrorDialog(VSOApplicationFrame.this, title, header, text, actions, options);
					ex.printStackTrace();
					System.exit(0);
				}
			});
		}
	}

	public void factoryConnectionAvailable(VSOFactoryClient factory) {
		setMessageText(getResourceString("WORKING")); //$NON-NLS-1$
	}

	/**
	 * Shows the error in the status line and prints the stack trace. The connection is kept.
	 */
	public void factoryError(VSOFactoryClient factory, Exception ex) {
		setMessageText(getResourceString("ERROR") + " : " + ex.getMessage()); //$NON-NLS-1$//$NON-NLS-2$
		ex.printStackTrace();
	}

	////////////////////////////////////////////////////////////////////////////
	// Interface VSOFactoryClientListener
	////////////////////////////////////////////////////////////////////////////
	public void factoryObjectsChanged(VSOFactoryClient factory, VSOFactoryChangeToken token) {
		log.debug("Object Changed : " + token.getOwner() + " op : " + token.getOperation() + " target : " + token.getChild());

		if(token.getOwner() instanceof DebugLocation) {
			DebugLocation dl = (DebugLocation)token.getOwner();
			if(debuggerFrame != null) debuggerFrame.debugLocationChanged(dl);
			checkRefreshCurrentId(dl.getWorkflowTokenId());
		}

		registerObjectChanged(factory, token);
	}

	/**
	 * Returns the data object only while editing and only for a DefaultViewerController. Otherwise
	 * it returns null.
	 */
	protected Object getEditedObject() {
		if(isEditing()) {
			ViewerController controller = viewerPane.getCurrentViewerController();
			if(controller instanceof DefaultViewerController) {
				return ((DefaultViewerController)controller).getDataObject();
			}
		}
		return null;
	}

	/**
	 * Merges a new change into the pending one for the same key, which is the id when the owner is
	 * an IDHolder and the owner itself otherwise. A pending del is never replaced. A pending ins
	 * is removed by a later del and otherwise stays. A pending edit is replaced by a change whose
	 * timestamp is equal or newer, unless that change is ins-root, and older changes are dropped.
	 * A pending ins-root is removed by del and replaced by edit. Example: ins then del for the
	 * same id leaves nothing to refresh.
	 */
	protected void registerObjectChanged(VSOFactoryClient factory, VSOFactoryChangeToken factoryToken) {
		Object identifier = factoryToken.getOwner();
		String newOperation = factoryToken.getOperation();

		if(identifier instanceof IDHolder) {
			identifier = ((IDHolder)identifier).getId();
		}

		// Locks the table against the drain in treatObjectChanged, which copies and clears it
		// under the same monitor.
		synchronized(m_modifiedObjectTable) {
			ObjectRefreshToken token = m_modifiedObjectTable.get(identifier);
			String currentOperation = null;
			long currentTimestamp = -1;
			if(token != null) {
				currentOperation = token.getOperation();
				currentTimestamp = token.getTimestamp();
			}

			// to keep coherence managing the timestamp of JMS msg
			if(currentOperation == null) { // nothing referenced
				token = new ObjectRefreshToken(factoryToken, factory);
				m_modifiedObjectTable.put(identifier, token);
			} else {
				if(currentOperation.equals("del")) { //$NON-NLS-1$
					// a pending deletion is kept as it is
				} else if(currentOperation.equals("ins")) { //$NON-NLS-1$
					if(newOperation.equals("del")) { //$NON-NLS-1$
						m_modifiedObjectTable.remove(identifier);
					}
				} else if(currentOperation.equals("edit")) { //$NON-NLS-1$
					if(factoryToken.getTimestamp() >= currentTimestamp) {
						if(!factoryToken.getOperation().equals("ins-root")) { //$NON-NLS-1$
							token = new ObjectRefreshToken(factoryToken, factory);
							m_modifiedObjectTable.put(identifier, token);
						}
					} else {
						log.debug("Received an old JMS message , skip it !");
					}
				} else if(currentOperation.equals("ins-root")) { //$NON-NLS-1$
					if(newOperation.equals("del")) { //$NON-NLS-1$
						m_modifiedObjectTable.remove(identifier);
					} else if(newOperation.equals("edit")) { //$NON-NLS-1$
						token = new ObjectRefreshToken(factoryToken, factory);
						m_modifiedObjectTable.put(identifier, token);
					}
				}
			}
		}
	}

	/**
	 * Runs before a save. The key used is the object's id, the same key registerObjectChanged
	 * builds for an IDHolder owner.
	 */
	protected void willSave() {
		Object obj = viewerPane.getSelection().getObject();
		if(obj instanceof DunesObject) {
			String id = ((DunesObject)obj).getId();
			// clear the object from the refresh Table (otherwise the selection will change !)
			m_modifiedObjectTable.remove(id);
		}
	}

	protected void didSave() {
	}

	/**
	 * Called from the refresh thread. Pending changes stay queued when the table is empty, while
	 * editing, or while a dialog has focus, and a later poll picks them up. Setting treating stops
	 * the poller from posting another drain until this one has finished.
	 */
	protected void treatObjectChanged() {
		if(m_modifiedObjectTable.size() == 0) return;

		if(isEditing()) return;
		Window win = FocusManager.getCurrentManager().getFocusedWindow();
		if(win instanceof Dialog) return;

		m_refreshThread.treating = true;

		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				try {
					Vector toTreat = null;

					synchronized(m_modifiedObjectTable) {
						// Copying and then clearing under the lock means changes that arrive
						// during the refresh go into the next batch and are not lost.
						toTreat = new Vector(m_modifiedObjectTable.values());
						m_modifiedObjectTable.clear();
					}

					Iterator iter = toTreat.iterator();
					while(iter.hasNext()) {
						ObjectRefreshToken refreshToken = (ObjectRefreshToken)iter.next();
						refreshObject(refreshToken.getOwner(), refreshToken.getOperation(), refreshToken.getChild());
					}
				} finally {
					m_refreshThread.treating = false;
				}
			}
		});
	}

	/**
	 * Works only on the event thread; from any other thread it just logs an error and does
	 * nothing. The operation is matched ignoring case. edit notifies list panels and the pane, ins
	 * and ins-root mark the object modified, ins-root also refreshes the selection, and del
	 * removes the object from the pane and the lists.
	 */
	protected void refreshObject(final Object not, final String op, final Object child) {
		if(EventQueue.isDispatchThread()) {
			log.debug("**** (" + op + ") ***** \n\t owner : " + not + "\n\t child : " + child); //$NON-NLS-1$ //$NON-NLS-2$

			if(not instanceof DebugLocation) {
				if(debuggerFrame != null) debuggerFrame.debugLocationChanged((DebugLocation)not);
			}

			if(op.equalsIgnoreCase("edit")) { //$NON-NLS-1$
				GenericListPanel.notifyObjectChanged(not);
				viewerPane.didModifyObject(not);
			} else if(op.equalsIgnoreCase("ins")) { //$NON-NLS-1$
				viewerPane.didModifyObject(not);
			} else if(op.equalsIgnoreCase("ins-root")) { //$NON-NLS-1$
				viewerPane.didModifyObject(not);
				// refresh the current selection
				viewerPane.refreshCurrentSelection();
				log.debug("Inserting an object on the root node !" + not);
			} else if(op.equalsIgnoreCase("del")) { //$NON-NLS-1$
				viewerPane.didDeleteObject(not);
				GenericListPanel.notifyObjectDeleted(not);
			} else {
				System.err.println("Unknown operation : " + op); //$NON-NLS-1$
			}
		} else {
			log.error("Not the dispatch thread, refreshObject not invoked"); //$NON-NLS-1$
		}
	}

	/**
	 * Unless editing, the selection is refreshed first when the message's ownerId matches it. The
	 * message type then picks the handler: errors are only logged, SDK messages are ignored, log
	 * batches refresh by id, SDK object changes update the inventory view, and admin messages are
	 * shown.
	 */
	public void factoryJMSReceived(VSOFactoryClient factory, VSOFactoryMessage m) {
		if(!isEditing()) checkRefreshCurrent(m);

		int type = m.getIntProperty("type");
		if(type == MessagingConstants.V_TYPE_VMA_ERROR) {
			String text = m.getTextValue();
			int code = m.getIntProperty("errCode"); //$NON-NLS-1$
			String kind = m.getStringProperty("errKind");
			log.debug("Received VMA Error : [" + code + "] - " + kind + "\n\t" + text); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		} else if(type == MessagingConstants.V_TYPE_SDK_MESSAGE) {
			// ignored
		} else if(type == MessagingConstants.V_TYPE_LOG_2) {
			if(!isEditing()) {
				// Each execution log in the batch is checked against the selection, so a selected
				// object that logged output is redrawn.
				Collection<ScriptingExecutionLog> logs = (Collection<ScriptingExecutionLog>)m.getObjectValue();
				for(ScriptingExecutionLog scriptingExecutionLog : logs) {
					checkRefreshCurrentId(scriptingExecutionLog.getId());
				}
			}
		} else if(type == MessagingConstants.V_TYPE_SDK_OBJECT_CHANGED) {
			// The SDK change properties are read even when no inventory view exists. They are then
			// used only inside the view check.
			String changeOperation = m.getStringProperty("changeType");
			String ownerId = m.getStringProperty("ownerId");
			String ownerType = m.getStringProperty("ownerType");

			if(inventoryViewerView != null) {
				// A FinderResult is resolved to the full object through findForId. If the lookup
				// fails, the FinderResult itself is what replaces the data object.
				if(changeOperation.equals("sdk-edit")) {
					Object objValue = m.getObjectValue();
					if(objValue instanceof FinderResult) {
						FinderResult fr = (FinderResult)objValue;
						try {
							objValue = factory.findForId(fr.getType(), fr.getId(), ConvertorContext.REMOTE_CONTEXT);
						} catch(Exception ex) {
							log.warn("Unable to find object type:'" + fr.getType() + "' - id:'" + fr.getId() //$NON-NLS-1$//$NON-NLS-2$ //$NON-NLS-3$
								+ "' (Reason : " + ex.getMessage() + ")"); //$NON-NLS-1$ //$NON-NLS-2$
						}
					}
					inventoryViewerView.replaceDataObject(objValue);

					Object sel = getViewerPane().getSelection().getObject();
					int same = inventoryViewerView.getViewerComparisonAdaptor().isSameObject(sel, objValue);
					// isSameObject returns an int, and only 1 triggers the redraw of the current
					// selection.
					if(same == 1) getViewerPane().refreshCurrentSelection();
				} else if(changeOperation.equals("sdk-invalidate")) {
					// The value is used as the target when present. When it is null, the module
					// list is searched for a module whose name equals ownerId.
					Object target = m.getObjectValue();

					// the message may carry no value: look the module up by its name
					if(target == null) {
						try {
							ModuleInfo[] infos = factory.getAllModuleInfo();
							for(ModuleInfo mi : infos) {
								if(mi.getModuleName().equals(ownerId)) {
									target = mi;
									break;
								}
							}
						} catch(Exception e) {
							e.printStackTrace();
						}
					}

					// If no module matched or the lookup failed, null is passed on as the target.
					inventoryViewerView.didModifyObject(target);
				} else if(changeOperation.equals("sdk-del")) {
					// Keeps everything after the first '/'. When there is no '/', indexOf gives -1
					// and the whole id is kept. Example: "a/b/c" gives "b/c".
					String realId = ownerId.substring(ownerId.indexOf('/') + 1);
					// A FinderResult built from type and id stands for the deleted object, so the
					// view can locate it.
					FinderResult placeholder = new FinderResult(ownerType, realId);

					inventoryViewerView.didDeleteObject(placeholder);
				}
			}
		} else if(type == MessagingConstants.V_TYPE_ADMIN) {
			String text = m.getTextValue();
			int mode = m.getIntProperty("adminMessageMode");
			// The mode from the message is passed on as is and decides how the text is presented.
			Action_AdminMessage.receiveAdminMessage(this, mode, text);
		}
	}

	/**
	 * Returns early while the pane or its selection is not set up yet. Messages without an ownerId
	 * property do nothing.
	 */
	private void checkRefreshCurrent(VSOFactoryMessage m) {
		if(viewerPane == null || viewerPane.getSelection() == null) return;

		if(m.properyExists("ownerId")) { //$NON-NLS-1$
			String ownerId = m.getStringProperty("ownerId"); //$NON-NLS-1$
			checkRefreshCurrentId(ownerId);
		}
	}

	/**
	 * Refreshes only when the selected object is an IDHolder whose id equals ownerId. ownerId must
	 * be non-null, because equals is called on it.
	 */
	private void checkRefreshCurrentId(String ownerId) {
		if(viewerPane == null || viewerPane.getSelection() == null) return;

		if(viewerPane.getSelection().getObject() instanceof IDHolder) {
			String selId = ((IDHolder)viewerPane.getSelection().getObject()).getId();
			if(ownerId.equals(selId)) viewerPane.refreshCurrentSelection();
		}
	}

	/**
	 * Module infos are fetched before any UI is built, so a failure is reported without an empty
	 * dialog. The dialog is modal, so this call returns only after it closes.
	 */
	public void showSDKModulesInformations() {
		VSOFactoryClient pFactory = getClientFactory();
		try {
			ModuleInfo[] infos = pFactory.getAllModuleInfo();
			Localizator localizator = new Localizator(this.getClass().getClassLoader(), "ch/dunes/vso/app/resources/VSO");

			SDKModulesInfoPanel panel = new SDKModulesInfoPanel();
			panel.setCellRenderer(new VMATableCell());
			panel.setHeaderCellRenderer(new VMATableHeader());

			String title = localizator.getResourceString("SDK_MODULES_INFO_TITLE");
			JDialog dialog = new JDialog(this, title, true);
			dialog.getContentPane().setLayout(new BorderLayout());
			dialog.getContentPane().add(panel, BorderLayout.CENTER);
			dialog.setSize(400, 300);
			UIUtils.centerWindow(dialog);

			panel.setModuleInfos(infos);
			dialog.setVisible(true);
		} catch(Exception e) {
			errorHandle(e);
		}
	}

	/**
	 * Read-only wrapper over a change token that exposes the four values the merge and drain steps
	 * use.
	 */
	private class ObjectRefreshToken {
		private VSOFactoryChangeToken token;

		private ObjectRefreshToken(VSOFactoryChangeToken t, IVSOFactoryClient factory) {
			token = t;
		}

		private String getOperation() {
			return token.getOperation();
		}

		private Object getOwner() {
			return token.getOwner();
		}

		private Object getChild() {
			return token.getChild();
		}

		private long getTimestamp() {
			return token.getTimestamp();
		}
	}

	protected void save() {
		super.save();
	}

	/**
	 * Table of refreshed objects.
	 */
	private final Hashtable<Object, ObjectRefreshToken> m_modifiedObjectTable = new Hashtable<Object, ObjectRefreshToken>();
	/**
	 * Created during field initialization and named after the runtime class. It is started at the
	 * end of the constructor.
	 */
	private RefreshThread m_refreshThread = new RefreshThread(this.getClass().getName() + " - refresh"); //$NON-NLS-1$

	/**
	 * Background poller that drains m_modifiedObjectTable. Priority 3 is below
	 * Thread.NORM_PRIORITY (5). The loop ends only when an interrupt arrives, as sent from
	 * dispose and finalize.
	 */
	private class RefreshThread extends Thread {
		/**
		 * Written and read only by the refresh thread's own loop.
		 */
		boolean interupted = false;
		/**
		 * Volatile because the event thread clears it while the refresh thread reads it.
		 */
		volatile boolean treating = false;

		public RefreshThread(String name) {
			super(name);
			setPriority(3);
		}

		/**
		 * Polls, then sleeps one second. An interrupt that arrives outside sleep keeps the
		 * thread's interrupt status set, so the next sleep throws at once and the loop still ends.
		 */
		public void run() {
			interupted = false;
			while(interupted == false) {
				try {
					if(treating == false) treatObjectChanged();
					sleep(1000);
				} catch(InterruptedException e) {
					interupted = true;
				}
			}
		}
	}

	/**
	 * Show the simple finder for the application.
	 */
	public void showSimpleFinder() {
		// Opens the finder with no search term.
		getFinderDialog().show("TitleSearch", null); //$NON-NLS-1$
	}

	/**
	 * Created once with this frame as both its parent and its delegate, so that found items come
	 * back through navigateSelection.
	 */
	public FinderDialog getFinderDialog() {
		if(vsoFinder == null) {
			this.vsoFinder = new FinderDialog(this, this, null);
		}

		return vsoFinder;
	}

	/**
	 * API hits open the API explorer on the source element. Anything else is selected inside a
	 * ProcessDialog task that shows searching text while the selection loads. Types are mapped to
	 * view names; a type that matches none is selected with a null view name. Errors raised by the
	 * task are reported through errorHandle.
	 */
	public void navigateSelection(FinderDialog finder, final Object element) {
		if(element instanceof ApiFound) {
			Object source = ((ApiFound)element).getSource();
			showApiExplorer();
			apiFrame.selectElement(source);
			return;
		}

		try {
			ProcessDialog.executeProcess(this, new Processable() {
				public Object execute() throws Exception {
					Object toSelect = element;

					// to display a workflow item, its parent workflow must be selected
					if(toSelect instanceof WorkflowItem) {
						Workflow wf = ((WorkflowItem)toSelect).getWorkflow();
						ViewerControllerContext context = new ViewerControllerContext();
						context.putValue("tab", "schema"); //$NON-NLS-1$ //$NON-NLS-2$
						context.putValue("item", toSelect); //$NON-NLS-1$
						ViewerSelection selection = new ViewerSelection("workflow", wf, context); //$NON-NLS-1$
						viewerPane.setSelection(selection);
					} else if(toSelect instanceof PolicyEventDescriptor) {
						PolicyGeneric pol = ((PolicyEventDescriptor)toSelect).getPolicyGeneric();
						String view = null;

						ViewerControllerContext context = new ViewerControllerContext();
						context.putValue("tab", "schema"); //$NON-NLS-1$ //$NON-NLS-2$
						context.putValue("item", toSelect); //$NON-NLS-1$
						if(pol instanceof PolicyTemplate) {
							view = "policytemplate"; //$NON-NLS-1$
						} else {
							view = "policy"; //$NON-NLS-1$
						}

						ViewerSelection selection = new ViewerSelection(view, pol, context);
						viewerPane.setSelection(selection);
					} else if(toSelect instanceof Workflow) {
						ViewerSelection selection = new ViewerSelection("workflow", toSelect, null); //$NON-NLS-1$
						viewerPane.setSelection(selection);
					} else if(toSelect instanceof WorkflowCategory) {
						ViewerSelection selection = new ViewerSelection("workflow", toSelect, null); //$NON-NLS-1$
						viewerPane.setSelection(selection);
					} else if(toSelect instanceof ScriptModule) {
						ViewerSelection selection = new ViewerSelection("action", toSelect, null); //$NON-NLS-1$
						viewerPane.setSelection(selection);
					} else if(toSelect instanceof ScriptModuleCategory) {
						ViewerSelection selection = new ViewerSelection("action", toSelect, null); //$NON-NLS-1$
						viewerPane.setSelection(selection);
					} else if(toSelect instanceof WebView) {
						ViewerSelection selection = new ViewerSelection("webview", toSelect, null); //$NON-NLS-1$
						viewerPane.setSelection(selection);
					} else if(toSelect instanceof ch.dunes.model.pkg.Package) {
						ViewerSelection selection = new ViewerSelection("package", toSelect, null); //$NON-NLS-1$
						viewerPane.setSelection(selection);
					} else if(toSelect instanceof Task) {
						ViewerSelection selection = new ViewerSelection("task", toSelect, null); //$NON-NLS-1$
						viewerPane.setSelection(selection);
					} else if(toSelect instanceof FinderResult) {
						ServerDunesObject pRoot = getServerDunesObject();
						VSOFactoryClient pFactory = (VSOFactoryClient)pRoot.getFactory();
						InventoryDataPathHelper.setSelectedObject(pFactory, viewerPane, toSelect);
					} else {
						ViewerSelection selection = new ViewerSelection(null, toSelect, null);
						viewerPane.setSelection(selection);
					}
					// Focus goes back to the pane so the user can keep working from the keyboard
					// after the finder.
					viewerPane.grabFocus();
					return null;
				}
			}, getResourceString("SEARCHING_ELEMENT_TITLE"), getResourceString("SEARCHING_ELEMENT_TEXT")); //$NON-NLS-1$//$NON-NLS-2$
		} catch(Exception e) {
			errorHandle(e);
		}
	}

	/**
	 * The finder searches through the same factory connection as this frame.
	 */
	public IVSOFactoryClient getFinderFactory(FinderDialog finder) {
		return getClientFactory();
	}

	protected void setupFrame(Properties options) {
	}

	protected JComponent createEditionTitleComponent() {
		return new VSOBrowserTitlePane();
	}

	protected void activate() {
		viewerPane.activated();
	}

	/**
	 * The resource lock is taken before edition starts. If tryLockResource throws, nothing else is
	 * set up and the exception goes to the caller. The title pane cast needs the pane made by
	 * createEditionTitleComponent. With no current controller, nothing happens.
	 */
	protected void startEditing(EditionPane editionPane) throws Exception {
		editionController = viewerPane.getCurrentViewerController();
		if(editionController != null) {
			editionController.tryLockResource();
			editionController.startEdition();

			Object o = getViewerPane().getSelection().getObject();
			((VSOBrowserTitlePane)editionPane.getTitlePane()).setTitleObject(o);
			editionPane.setEditionComponent(editionController.getEditorComponent());

			editionController.setEditable(true);
		}
	}

	/**
	 * When saveEdition returns null, the selected model object is recorded in the last-edited
	 * history. The returned collection goes back to the caller unchanged.
	 */
	protected Collection<String> saveEditing() {
		Collection<String> ret = editionController.saveEdition();
		if(ret == null) {
			Object o = getViewerPane().getSelection().getObject();
			// record the saved object in the last edited history
			if(o instanceof IModelObject) LastEditedHistory.getCommonLastEditedHistory().addToHistory((IModelObject)o);
		}
		return ret;
	}

	/**
	 * The selected object is invalidated before the controller reverts, so its cached state is
	 * dropped first.
	 */
	protected void revertEditing() {
		Object o = getViewerPane().getSelection().getObject();
		if(o instanceof IModelObject) ((IModelObject)o).invalidate();
		editionController.revertEdition();
	}

	protected void cancelEditing() {
		editionController.cancelEdition();
	}

	/**
	 * The current selection is applied again and refreshed before the lock is released and the
	 * edition ended. The controller is then cleared, so the other hooks need a new startEditing.
	 */
	protected void didEndEdition() {
		viewerPane.setSelection(viewerPane.getSelection());
		viewerPane.refreshCurrentSelection();

		editionController.unlockResource();
		editionController.endEdition();
		editionController = null;
	}

	/**
	 * Also overwrites editionController with the current controller, even when no edit follows.
	 */
	protected boolean isEditable() {
		editionController = viewerPane.getCurrentViewerController();
		if(editionController != null) return editionController.isEditionAllowed();
		return false;
	}

	protected boolean setSelection(ViewerSelection selection) {
		viewerPane.setSelection(selection);
		return true;
	}

	protected ViewerSelection getSelection() {
		return viewerPane.getSelection();
	}

	/**
	 * Passes no view name. The properties become the controller context.
	 */
	protected boolean setSelectedObject(Object object, Properties properties) {
		ViewerSelection selection = new ViewerSelection(null, object, new ViewerControllerContext(properties));
		viewerPane.setSelection(selection);
		return true;
	}

	protected boolean setSelectedView(String viewName) {
		// Selects the named view with no object and no context.
		ViewerSelection selection = new ViewerSelection(viewName, null, null);
		viewerPane.setSelection(selection);
		return true;
	}

	public ViewerPane getViewerPane() {
		return viewerPane;
	}

	/**
	 * instanceof is false for null, so a missing root gives the UNKNOWN text.
	 */
	public String getDocumentName() {
		if(this.getServerDunesObject() instanceof ServerDunesObject) {
			return getServerDunesObject().getDisplayName();
		} else {
			return getResourceString("UNKNOWN");
		}
	}

	/**
	 * Patch to have the select menu item created correctly.
	 */
	protected JMenu createMenu(Application app, AppMenu appMenu) {
		// The selection and view menus are rebuilt from the pane's items every time they open. The
		// debugger menu exists only when its system property is true, and the admin menu only for
		// users with admin rights. For both, null is returned otherwise. All other menus use the
		// base implementation.
		if(SELECTION_MENU_NAME.equals(appMenu.getName())) {
			JMenu menu = super.createMenu(app, appMenu);
			menu.setName(SELECTION_MENU_NAME);
			menu.addMenuListener(new MenuListener() {
				public void menuCanceled(MenuEvent e) {
				}

				public void menuDeselected(MenuEvent e) {
				}

				public void menuSelected(MenuEvent e) {
					menu.removeAll();
					JComponent[] items = viewerPane.getSelectionMenuItems();
					if(items != null) {
						for(JComponent item : items) {
							menu.add(item);
						}
					}
				}
			});
			return menu;
		} else if(VIEW_MENU_NAME.equals(appMenu.getName())) {
			JMenu menu = super.createMenu(app, appMenu);
			menu.addMenuListener(new MenuListener() {
				public void menuCanceled(MenuEvent e) {
				}

				public void menuDeselected(MenuEvent e) {
				}

				public void menuSelected(MenuEvent e) {
					menu.removeAll();
					JComponent[] items = viewerPane.getViewMenuItem();
					if(items != null) {
						for(JComponent item : items) {
							menu.add(item);
						}
					}
				}
			});
			return menu;
		} else if(DEBUGGER_MENU_NAME.equals(appMenu.getName())) {
			// Boolean.getBoolean is true only when the system property exists and equals "true",
			// ignoring case.
			if(Boolean.getBoolean("ch.dunes.vso.debugger-enable")) {
				JMenu menu = super.createMenu(app, appMenu);
				menu.addMenuListener(new MenuListener() {
					public void menuCanceled(MenuEvent e) {
					}

					public void menuDeselected(MenuEvent e) {
					}

					public void menuSelected(MenuEvent e) {
						menu.removeAll();

						// debug mode command
						if(getServerDunesObject().isInDebugMode()) {
							menu.add(UIUtils.getMenuItem(action_disableDebugger, null));
						} else {
							menu.add(UIUtils.getMenuItem(action_enableDebugger, null));
						}

						// show debugger command
						action_showDebugger.setEnabled(isDebugEnabled());
						menu.add(UIUtils.getMenuItem(action_showDebugger,
													 UIUtils.getIconImage(this, "/ch/dunes/vso/app/resources/images/Debug-16x16.png"))); //$NON-NLS-1$
					}
				});
				return menu;
			} else {
				return null;
			}
		} else if(ADMIN_TOOLS_MENU_NAME.equals(appMenu.getName())) {
			if(getServerDunesObject().getLoggedUser().hasAdminRights()) {
				JMenu menu = super.createMenu(app, appMenu);
				menu.addMenuListener(new MenuListener() {
					public void menuCanceled(MenuEvent e) {
					}

					public void menuDeselected(MenuEvent e) {
					}

					public void menuSelected(MenuEvent e) {
						menu.removeAll();

						// The menu starts with a separator and then the admin commands.
						menu.add(new JSeparator(SwingConstants.HORIZONTAL));
						menu.add(UIUtils.getMenuItem(action_sendAdminMessage, null));
						menu.add(UIUtils.getMenuItem(action_showActiveSession, null));
						// Locking information is offered only when this system property is true.
						if(Boolean.getBoolean("com.vmware.service.locking-enable")) {
							menu.add(UIUtils.getMenuItem(action_showActiveLocks, null));
						}
					}
				});
				return menu;
			} else {
				return null;
			}
		} else {
			return super.createMenu(app, appMenu);
		}
	}

	/**
	 * Builds a naming context: the system properties are used when set, and built-in defaults
	 * otherwise. It looks up the server version string and shows it. When an application version
	 * is known, it adds that version and the build number. A naming error is only printed, and the
	 * info line is left as it was.
	 */
	protected void displayServerVersion(String url) {
		// Set a verbose message ...
		try {
			// create initial context
			// use system property when set
			Properties props = new Properties();
			String initial = System.getProperty("java.naming.factory.initial", "org.jnp.interfaces.NamingContextFactory");
			props.setProperty("java.naming.factory.initial", initial);
			String pkgs = System.getProperty("java.naming.factory.url.pkgs", "org.jboss.naming:org.jnp.interfaces");
			props.setProperty("java.naming.factory.url.pkgs", pkgs);

			// A null URL leaves the provider URL unset, so the naming context falls back to its
			// own configuration.
			if(url != null) props.setProperty(Context.PROVIDER_URL, url);

			// Initial context
			InitialContext ctx = new InitialContext(props);

			String serverVersion = (String)ctx.lookup("dunes/vso/version");
			setServerInfo(getResourceString("SERVER_VERSION") + " : " + serverVersion, null, null);

			String appVersion = DynamicInfo.getApplicationVersion();
			if(appVersion != null) {
				try {
					String appBuild = DynamicInfo.getBuildNumber();
					// Replaces the first text with one line of the form "<server label> : S |
					// <application label> : A build B".
					setServerInfo(getResourceString("SERVER_VERSION") + " : " + serverVersion + " | " + getResourceString("APPLICATION_VERSION") + " : " + appVersion
						+ " build " + appBuild, null, null);
				} catch(Exception e) {
					// If the build number can't be read, the version line is replaced by an error
					// icon and the exception message.
					setServerInfo(null, VCOIcons.EVENTLOG.ERROR, e.getMessage());
				}
			}
		} catch(NamingException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Clone the current window (warm clone).
	 */
	public void newWindow() {
		// Opens a separate connection to the same URL with the logged user's token, shows a new
		// frame on its root, and applies this frame's selection to it. Any failure is reported and
		// no window is opened.
		try {
			ViewerSelection oldSelection = getSelection();

			VSOFactoryClient client = new VSOFactoryClient(true);
			String url = getServerDunesObject().getConnectionURL();
			UserToken token = getServerDunesObject().getLoggedUser().getInputUserToken();
			client.connect(url, token);
			VSOApplicationFrame frame = (VSOApplicationFrame)Application.getDefaultApplication().showWindow(
																											client.getServerObject());
			frame.setSelection(oldSelection);
		} catch(Exception e) {
			errorHandle(e);
		}
	}

	/**
	 * Walks up to the enclosing frame. It returns false when the component is not inside a
	 * VSOApplicationFrame.
	 */
	public static boolean isDebugEnabled(Component cmp) {
		Frame frame = UIUtils.getParentFrame(cmp);
		if(frame instanceof VSOApplicationFrame) {
			return ((VSOApplicationFrame)frame).isDebugEnabled();
		} else {
			return false;
		}
	}

	public boolean isDebugEnabled() {
		return getServerDunesObject().isInDebugMode();
	}

	/**
	 * Breakpoints are reloaded only if the debugger frame has been created.
	 */
	public static void breakpointChanged(Component cmp) {
		Frame frame = UIUtils.getParentFrame(cmp);
		if(frame instanceof VSOApplicationFrame) {
			if(((VSOApplicationFrame)frame).debuggerFrame != null) {
				((VSOApplicationFrame)frame).debuggerFrame.reloadBreakpoints();
			}
		}
	}

	/**
	 * Created on first use and reused, so its state is kept between openings.
	 */
	public void showCertificatesManager() {
		if(certificatesFrame == null) {
			certificatesFrame = new CertificatesManagementFrame(this, getClientFactory());
		}
		certificatesFrame.setVisible(true);
	}

	public void showHelp() {
		((VSOApplication)getApplication()).showHelp();
	}

	public void createNewTask() {
		// The last argument passes false to the task creation helper.
		Action_CreateTask.createTask(this, getClientFactory(), false);
	}

	/**
	 * Applies the EXECUTION_LOG_SIZE preference to the factory before the base refresh. A
	 * non-numeric value is logged and skipped, and the refresh still runs.
	 */
	public void refreshSelection() {
		String temp = "EXECUTION_LOG_SIZE"; //$NON-NLS-1$
		String logSize = getApplication().getPreference(temp);
		if(logSize != null && getClientFactory() != null) {
			try {
				int size = Integer.parseInt(logSize);
				getClientFactory().setMaximumExecutionLogSize(size);
			} catch(NumberFormatException e) {
				log.error("Preferences corrupted"); //$NON-NLS-1$
			}
		}
		super.refreshSelection();
	}

	/**
	 * Clears the factory cache, invalidates the root, and then invalidates every view in the pane,
	 * in that order, so the views reload from the server. Errors are reported.
	 */
	protected void refreshRootAction() {
		IModelObject holder = getServerDunesObject();
		try {
			((VSOFactoryClient)holder.getFactory()).clearCache();
			holder.invalidate();
			getViewerPane().invalidateAll();
		} catch(Exception e) {
			errorHandle(e);
		}
	}

	/**
	 * Reports any failure and returns null, so callers must allow for a null factory.
	 */
	public VSOFactoryClient getClientFactory() {
		try {
			return (VSOFactoryClient)getServerDunesObject().getFactory();
		} catch(Exception ex) {
			errorHandle(ex);
			return null;
		}
	}

	/**
	 * @see ch.dunes.gui.debugger.DebuggerPaneDelegate#errorHandler(DebuggerPane, Exception)
	 */
	public void errorHandler(DebuggerPane pane, Exception e) {
		errorHandle(e);
	}

	/**
	 * @see ch.dunes.gui.debugger.DebuggerPaneDelegate#navigateObject(DebuggerPane, Object, Properties)
	 */
	public void navigateObject(DebuggerPane pane, Object object, Properties userdata) {
		// Workflow and WorkflowToken objects open in the "workflow" view. Other objects get a null
		// view name. The user data becomes the controller context.
		String viewer = null;
		if(object instanceof Workflow) {
			viewer = "workflow"; //$NON-NLS-1$
		} else if(object instanceof WorkflowToken) {
			viewer = "workflow"; //$NON-NLS-1$
		}

		ViewerSelection selection = new ViewerSelection(viewer, object, new ViewerControllerContext(userdata));
		viewerPane.setSelection(selection);
	}

	/**
	 * @see ch.dunes.gui.debugger.DebuggerPaneDelegate#breakpointRemoved(DebuggerPane, Breakpoint)
	 */
	public void breakpointRemoved(DebuggerPane pane, Breakpoint bp) {
		// If the removed breakpoint belongs to the selected object, the object is redrawn.
		checkRefreshCurrentId(bp.getDunesObjectId());
	}

	/**
	 * The debug banner makes the status label opaque with a pale yellow background, black text and
	 * the debug icon. Turning it off clears the text and icon and makes the label transparent
	 * again.
	 */
	private void setDebugModeDisplay(boolean flag) {
		if(flag) {
			getMessageLabel().setOpaque(true);
			getMessageLabel().setBackground(new Color(255, 230, 150));
			getMessageLabel().setForeground(Color.black);

			ImageIcon ii = UIUtils.getIconImage(this, "/ch/dunes/vso/app/resources/images/Debug-16x16.png"); //$NON-NLS-1$
			getMessageLabel().setIcon(ii);
			getMessageLabel().setText(" " + getResourceString("DEBUG_MODE_ENABLE_STATUS_TEXT"));
		} else {
			getMessageLabel().setOpaque(false);
			getMessageLabel().setText(""); //$NON-NLS-1$
			getMessageLabel().setIcon(null);
		}
	}

	public void redisplayTitle() {
		super.redisplayTitle();

		// After each title redraw, the debug banner is set again from the server's current debug
		// mode.
		setDebugModeDisplay(getServerDunesObject().isInDebugMode());
	}
}
