/*
 * Controls the viewer pane for the root of all workflows through a four-tab inspector: workflows,
 * workflow tokens, log events and an access-rights editor. updateFields points the two finder
 * lists at the root's factory and loads the logs, and each change of tab restarts the visible list
 * panel through reloadTab. The popup and selection menus offer adding a top-level workflow
 * category, a group validation dialog for the root, and bulk deletion of canceled, completed or
 * failed tokens. That deletion checks the edit right on each token's workflow. Editing covers only
 * access rights, gated by the root's edit right and the server's consent to updateWorkflowOnly.
 */
package ch.dunes.vso.app.controller;

import ch.dunes.gui.ProcessCenter;
import ch.dunes.gui.Processable;
import ch.dunes.gui.StringChooser;
import ch.dunes.gui.UIUtils;
import ch.dunes.gui.application.Application;
import ch.dunes.gui.viewer.MenuHelper;
import ch.dunes.gui.viewer.ViewerControllerContext;
import ch.dunes.gui.workflow.validate.GroupValidationDialog;
import ch.dunes.model.ServerDunesObject;
import ch.dunes.model.URIGenerator;
import ch.dunes.model.ar.AccessRightsException;
import ch.dunes.model.ar.AccessRightsHelper;
import ch.dunes.model.client.VSOFactoryClient;
import ch.dunes.model.dunes.LogEvent;
import ch.dunes.model.type.ConvertorContext;
import ch.dunes.model.workflow.Workflow;
import ch.dunes.model.workflow.WorkflowCategory;
import ch.dunes.model.workflow.WorkflowToken;
import ch.dunes.query.DunesQuery;
import ch.dunes.query.DunesQueryResult;
import ch.dunes.query.QueryExpression;
import ch.dunes.query.QueryExpressionEqual;
import ch.dunes.query.QueryOr;
import ch.dunes.util.DunesServerException;
import ch.dunes.util.Localizator;
import ch.dunes.util.URI;
import ch.dunes.vso.app.DialogHelper;
import ch.dunes.vso.app.views.VSOViewerHelper;
import ch.dunes.vso.list.GenericListPanel;
import ch.dunes.vso.list.ListPanelEvent;
import ch.dunes.vso.list.ListPanelListener;
import ch.dunes.vso.list.WorkflowFinderListPanel;
import ch.dunes.vso.list.WorkflowTokenFinderListPanel;
import ch.dunes.vso.log.LogListPanel;

import java.awt.Component;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.rmi.RemoteException;
import java.util.Collection;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JPopupMenu;
import javax.swing.JTabbedPane;
import javax.swing.JToolBar;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * This is the controller class for the "Root-Workflow" viewer controller.
 */
public class Controller_Root_Workflow
	extends AccessRightsOwnerController
	implements ListPanelListener {

	/**
	 * The order of the tabs fixes their indexes: 0 workflows, 1 tokens, 2 events, 3 access rights.
	 * deleteAllNonRunningWorkflowToken and setSelectedContext select tabs by these numbers.
	 */
	private JTabbedPane tabInspector;
	private WorkflowFinderListPanel workflowList;
	private WorkflowTokenFinderListPanel tokenList;
	private LogListPanel logsView;

	private JPopupMenu popupMenu;
	private JComponent[] menuItems;
	
	
	public Controller_Root_Workflow(Localizator local, ActionMap map) {
		super(local, map);
	}
	
	public void initialize() {
		
		tabInspector = UIUtils.getTabbedPane();
		tabInspector.setBackground(UIManager.getColor("title-background"));
		tabInspector.setOpaque(false);
		tabInspector.setBorder(null);

		// All three list panels report to this controller, so a click in any of them arrives at
		// listPanelDidSelect.
		workflowList = new WorkflowFinderListPanel();
		workflowList.addListPanelListener(this);
		tabInspector.add(getResourceString("WORKFLOWS"), workflowList);

		tokenList = new WorkflowTokenFinderListPanel();
		tokenList.addListPanelListener(this);
		tabInspector.add(getResourceString("WORKFLOW_TOKENS"), tokenList);

		logsView = new LogListPanel();
		logsView.addListPanelListener(this);
		tabInspector.add(getResourceString("EVENTS_TAB"), logsView);
		
		tabInspector.add(getResourceString("ACCESS_RIGHTS_TAB"), 
			getAccessRightsEditor());
		
		// Listening on the selection model means any change of tab, including setSelectedIndex
		// calls made in code, reloads the panel that becomes visible.
		ChangeListener changeListener = 
			new ChangeListener() {
				public void stateChanged(ChangeEvent e) {
					reloadTab();
				}
			};
		tabInspector.getModel().addChangeListener(changeListener);
	}

	protected void reloadTab() {

		// Only a GenericListPanel is restarted; any other tab, such as the access-rights editor,
		// is left as it is.
		Component cmp = tabInspector.getSelectedComponent();
		if (cmp instanceof GenericListPanel) {
			((GenericListPanel)cmp).startup();
		}
	}
	
	public void updateFields() {

		ServerDunesObject root = getRootObject();
		if(root != null) {
			// The finder panels get the factory to query through, while the logs load at once; a
			// server error there is reported, and reloadTab below still runs.
			workflowList.setVSOFactory((VSOFactoryClient)root.getFactory());
			tokenList.setVSOFactory((VSOFactoryClient)root.getFactory());
			try {
				logsView.setLogFactory(((VSOFactoryClient)root.getFactory())
					.getLogFactory());
				logsView.loadAll();
			} catch (DunesServerException e) {
				getViewerPane().errorHandler(e);
			}
		} else {
			// Without a root, the two finder lists are emptied, but the log panel keeps its
			// contents.
			workflowList.setElements(null);
			tokenList.setElements(null);
		}
		reloadTab();
	}

	public JComponent getInspector() {
		return tabInspector;
	}

	private void addWorkflowCategory() {
		
		// chooser for Category name
		Frame f = UIUtils.getParentFrame(tabInspector);
		String choice = StringChooser.chooseString(
			f, 
			getResourceString("CATEGORY_NAME_TITLE"), 
			getResourceString("NAME_FIELD"),
			getResourceString("NEW_CATEGORY"));

		// A null choice means the dialog was closed, so no category is created.
		if(choice != null) {
			
			// compare category names
			ServerDunesObject root = getRootObject();
			Collection<WorkflowCategory> col = 
					root.getRootWorkflowCategorys();
			Iterator<WorkflowCategory> iter = col.iterator();
			while (iter.hasNext()) {
				WorkflowCategory wc = iter.next();
				// String.equals makes the check case-sensitive: if "Reports" exists, "reports" is
				// still accepted.
				if (wc.getName().equals(choice)) {
					DialogHelper.elementAlreadyExist(f);
					return;
				}
			}

			VSOFactoryClient factory = (VSOFactoryClient)root.getFactory();
			WorkflowCategory newCategory = new WorkflowCategory(
					root.getFactory(), null);
			
			newCategory.setName(choice);

			try {
				// The object the server returns replaces the local one, and only that object is
				// added to the root's list and selected. If the insert throws, neither step
				// happens.
				newCategory = factory.insertWorkflowCategory(newCategory);
				root.getRootWorkflowCategorys().add(newCategory);
				getViewerPane().insertObjectInSelection(newCategory, true);
			} catch(Exception e) {
				getViewerPane().errorHandler(e);
			}
		}
	}

	private void validateWorkflows() {
		
		// Assumes the parent frame is a JFrame; any other Frame subclass throws ClassCastException
		// here.
		JFrame frame = (JFrame)UIUtils.getParentFrame(tabInspector);
		GroupValidationDialog vd = new GroupValidationDialog(
				frame, 
				getRootObject(),
				null);		
		vd.setVisible(true);
	}
	
	private void deleteAllNonRunningWorkflowToken() {

		// confirmation dialog 
		Window win = 
			Application.getDefaultApplication().getFocusFrame();
		int ret;
		ret = ret = DialogHelper.confirmeDeleteAll(win, 
			getResourceString("WORKFLOW_TOKEN_EXECUTION"));

		// The confirmation helper returns -1 when the user declines; any other value goes on to
		// delete.
		if(ret == -1) {
			return;
		}

		// doit
		final ServerDunesObject root = getRootObject();
		// The deletion runs as a Processable given to ProcessCenter, which is why root is captured
		// as a final local.
		Processable proc = new Processable() {
			public Object execute() throws Exception {

				VSOFactoryClient factory = 
					(VSOFactoryClient)root.getFactory();

				QueryExpression ex1 = 
					new QueryExpressionEqual(
						"globalState", "canceled");
				QueryExpression ex2 = 
					new QueryExpressionEqual(
						"globalState", "completed");
				QueryExpression ex3 = 
					new QueryExpressionEqual(
							"globalState", "failed");
				
				// Combines the equality tests into (canceled OR completed) OR failed on
				// globalState, so tokens in any other state are not matched.
				QueryOr or = new QueryOr(ex1, ex2);
				QueryOr or1 = new QueryOr(or, ex3);
				
				Collection allToken = new Vector();				
				DunesQueryResult result = factory.findForQuery(
						"WorkflowToken", 
						new DunesQuery(or1));				
				// A null element list leaves allToken empty, and the loop below then deletes
				// nothing.
				if (result.getElements() != null) {
					allToken.addAll(result.getElements());
				}
				
				// check 'edit' rights and delete
				Workflow w;
				Iterator iter = allToken.iterator();
				while (iter.hasNext()) {
					WorkflowToken token = (WorkflowToken)iter.next();
					w = token.getRootWorkflow();
					// Rights are checked token by token as the loop goes. A token whose root
					// workflow the user cannot edit stops the run with AccessRightsException, and
					// tokens deleted before it stay deleted.
					if (!AccessRightsHelper.canEdit(w)) {
						throw new AccessRightsException("Unable to remove "
								+ "workflow execution, you have no 'edit' "
								+ "rights");
					}
					factory.deleteWorkflowToken(token);
					// notify list panels
					GenericListPanel.notifyObjectDeleted(token);
					getViewerPane().didDeleteObject(token);
				}
				
				return null;
			}
		};

		// Switches to the workflows tab first; if another tab was showing, the change listener
		// restarts the workflows list.
		tabInspector.setSelectedIndex(0);
		try {
			// Failures from the process are reported, and the selection refresh after the try
			// block runs in both cases.
			ProcessCenter.getProcessCenter().executeProcessable(
				proc, this, 
				getResourceString("DELETE_WORKFLOW_TOKEN_PROCESS"), true);
		} catch(Exception e) {
			getViewerPane().errorHandler(e);
		}
	    // refresh all selections
	    getViewerPane().refreshCurrentSelection();
	}

	public ServerDunesObject getRootObject() {
		return (ServerDunesObject)this.getDataObject();
	}

	public void listPanelDidSelect(ListPanelEvent e) {

		// Clicks are blocked only when the focus frame is editing and the viewer pane has no
		// parent. Otherwise, list clicks navigate even during an edit.
		if (Application.getDefaultApplication().getFocusFrame()
				.isEditing()
				&& getViewerPane().getParent() == null) {
	  		return;
		}
		
		Object target = e.getElement();
		
		if(target != null) {
			Object toSelect = target;
			// A log event with an originator URI is not selected itself. Its URI is resolved
			// through the root's factory, and the object it names is selected; an event without
			// one is selected as is.
			if (toSelect instanceof LogEvent) {
				String uriStr = ((LogEvent)toSelect).getOriginatorUri();
				if (uriStr != null) {
					try {
						toSelect = URIGenerator.fromUri(
								new URI(uriStr), 
								getRootObject().getFactory(), 
								ConvertorContext.REMOTE_CONTEXT);
					} catch (NoSuchElementException nsee) {
						// originator not found
						toSelect = null;
					} catch (Exception e1) { // other exception
						toSelect = null;
						getViewerPane().errorHandler(e1);
					}
				}
			}
			if (toSelect != null) {
				VSOViewerHelper.setSelectedObject(getViewerPane(), toSelect);
			}
	    }
	}

	public void listPanelSelectionChanged(ListPanelEvent e) { }

	public JComponent getEditorComponent(){
	
		return tabInspector;
	}
	
	public void startEdition(){
	
		setEditable(true);
	}
	
	public boolean validateContent(){return true;}

	public void doSave(){
		// Only access rights are saved, and a failure goes to the error handler instead of leaving
		// this method.
		try {
			this.saveAccessRights();
		} catch (Exception e) {
			getViewerPane().errorHandler(e);
		}
	}

	public boolean isEditionAllowed(){
		// Needs both the edit right on the root and the server check for updateWorkflowOnly; any
		// exception from the check counts as a refusal.
		boolean ok = AccessRightsHelper.canEdit(getRootObject());
		if (ok) {
			VSOFactoryClient factory = (VSOFactoryClient)getRootObject()
				.getFactory();
			try {
				factory.checkIfMethodAllowed("updateWorkflowOnly");
			} catch (Exception ex) {
				ok = false;
			}
		}
		return ok;
	}

	public void cancelEdition(){
		this.revertAccessRights();
	}
	
	public String updateObject()
	{
		return null;
	}
	
	public String fillObject(Object modelObject){
	
		return null;
	}

	public JComponent getInitialFocusOwner() {
		return getAccessRightsEditor();
	}

	public void validateActions() {
		// With no data object, all three actions are disabled, because the checks below need a
		// root.
		if (getDataObject() != null) {
			action_addWorkflowCategory.setEnabled(isEditionAllowed());
			// Bulk deletion needs admin rights on the root and at least one workflow with tokens,
			// but each token still needs the edit right on its workflow when deleted.
			action_deleteAllNonRunningWorkflowToken.setEnabled(
				AccessRightsHelper.canAdmin(getRootObject())
				&& hasToken());
			action_editAccessRights.setEnabled(
				AccessRightsHelper.canAdmin(getRootObject()));
		} else {
			action_addWorkflowCategory.setEnabled(false);
			action_deleteAllNonRunningWorkflowToken.setEnabled(false);
			action_editAccessRights.setEnabled(false);
		}
	}	
	
	/**
	 * Checks if any workflow of the root object has workflow tokens.
	 * @return true if found any workflow token.
	 */
	private boolean hasToken() {
		// Stops at the first workflow with a non-empty token collection. A workflow whose tokens
		// fail to load is skipped after its stack trace prints, so if every lookup fails the
		// result is false. Tokens in any state count here.
		for (Workflow w : (Collection<Workflow>) getRootObject().getAllWorkflows()) {
			try {
				if (w.getWorkflowTokens().size() > 0) {
					return true;
				}
			} catch (RemoteException e) {
				e.printStackTrace();
			} catch (DunesServerException e) {
				e.printStackTrace();
			}
		}
		return false;
	}

	public ViewerControllerContext getSelectionContext() {
		
		return null;
	}
	
	public void setSelectedContext(ViewerControllerContext context) {

		// A value of -1 keeps the current tab; any other value is used as an index, so 1 shows
		// workflow tokens and triggers its reload.
		int tab = context.getIntegerValue("tab");
		if (tab != -1) {
			tabInspector.setSelectedIndex(tab);
		}
	}
	
	public String updateObject(Object data){return null;}

	
	public JToolBar getToolBar() {
		return null;
	}
	
	public JPopupMenu getPopupMenu() {
		
		// Built on first request and cached; the items wrap the action fields, so enabling done in
		// validateActions shows up in them.
		if (popupMenu == null) {
			popupMenu = UIUtils.getContextualMenu();
			
			popupMenu.add(UIUtils.getMenuItem(action_addWorkflowCategory, 
				null));
			
			popupMenu.add(UIUtils.getMenuSeparator());
			popupMenu.add(UIUtils.getMenuItem(action_validateWorkflow, 
				null));
	
			popupMenu.add(UIUtils.getMenuSeparator());
			popupMenu.add(UIUtils.getMenuItem(
				action_deleteAllNonRunningWorkflowToken, null));

			popupMenu.add(UIUtils.getMenuSeparator());
			popupMenu.add(UIUtils.getMenuItem(action_editAccessRights, null));
	   		popupMenu.add(UIUtils.getMenuItem(getEditAction(), null));
		}
		return popupMenu;
	}
	
	public JComponent[] getSelectionMenuItems() {
		
		if (menuItems == null) {
			// Same entries and order as the popup menu, with "sep" where the popup has separators.
			menuItems = MenuHelper.createMenuItems(new Object[] {
				action_addWorkflowCategory,
				"sep",
				action_validateWorkflow,
				"sep",
				action_deleteAllNonRunningWorkflowToken,
				"sep",
				action_editAccessRights,
				getEditAction()
			});
		}
		return menuItems;
	}
	
   /**
    * Like the other action fields, created during construction, so the label and icon are resolved
    * once.
    */
   protected Action action_addWorkflowCategory = new AbstractAction(
	getResourceString("ADD_WORKFLOW_CATEGORY"),
	UIUtils.getIconImage(this, 
	"/ch/dunes/gui/graphics/buttons/newWorkflowCategory_16x16.png")) {
		public void actionPerformed(ActionEvent e) {
			addWorkflowCategory();
		}
   };   

   protected Action action_validateWorkflow = new AbstractAction(
	getResourceString("VALIDATE_WORKFLOWS"),
	UIUtils.getIconImage(this, 
	"/ch/dunes/gui/graphics/buttons/validateWorkflow_16x16.png")) {
		public void actionPerformed(ActionEvent e) {
			validateWorkflows();
		}
   };   
   
   protected Action action_deleteAllNonRunningWorkflowToken = 
		new AbstractAction(
	getResourceString("DELETE_ALL_FINISHED_WORKFLOW_TOKEN"),
	UIUtils.getIconImage(this, 
	"/ch/dunes/gui/graphics/buttons/deleteSelected_16x16.png")) 
   {
		public void actionPerformed(ActionEvent e) {
			deleteAllNonRunningWorkflowToken();
		}
   }; 
}
