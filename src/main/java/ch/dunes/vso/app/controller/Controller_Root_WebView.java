/*
 * Drives the viewer pane for the node that holds every web view. It builds a two-tab inspector,
 * with an icon list of the root's web views and an access-rights editor. updateFields fills the
 * list from the root object, and a click in the list becomes the viewer's selection. Editing
 * touches only access rights, so save and cancel go to the inherited access-rights support.
 * Permission to edit, or to add a web view, needs both the edit right on the root and the server's
 * consent to updateWebViewOnly.
 */
package ch.dunes.vso.app.controller;

import ch.dunes.gui.UIUtils;
import ch.dunes.gui.application.Application;
import ch.dunes.gui.viewer.MenuHelper;
import ch.dunes.gui.viewer.ViewerControllerContext;
import ch.dunes.model.ServerDunesObject;
import ch.dunes.model.ar.AccessRightsHelper;
import ch.dunes.model.client.VSOFactoryClient;
import ch.dunes.util.Localizator;
import ch.dunes.vso.app.views.VSOViewerHelper;
import ch.dunes.vso.list.ListPanelEvent;
import ch.dunes.vso.list.ListPanelListener;
import ch.dunes.vso.list.WebViewListPanel;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.JComponent;
import javax.swing.JPopupMenu;
import javax.swing.JTabbedPane;
import javax.swing.JToolBar;
import javax.swing.UIManager;

/**
 * This class is the controller for the 'root webview' node
 * It display a iconlist with all Webviews
 * @see WebViewListPanel
 */
public class Controller_Root_WebView 
	extends AccessRightsOwnerController 
	implements ListPanelListener {

	/**
	 * Returned by both getInspector and getEditorComponent, so one tabbed pane serves inspection
	 * and editing; it stays null until initialize runs.
	 */
	private JTabbedPane tabInspector;
	private WebViewListPanel webViewListPanel;
	private JPopupMenu popupMenu;
	private JComponent[] menuItems;
	
	
	public Controller_Root_WebView(Localizator local, ActionMap map) {
		super(local, map);
	}
	
	public void initialize() {
		
		tabInspector = UIUtils.getTabbedPane();
		tabInspector.setBackground(UIManager.getColor("title-background"));
		tabInspector.setOpaque(false);
		tabInspector.setBorder(null);

		webViewListPanel = new WebViewListPanel();
		// Registering the controller routes clicks in the list to listPanelDidSelect.
		webViewListPanel.addListPanelListener(this);
		tabInspector.add(getResourceString("WEBVIEW_VIEWER"), webViewListPanel);
		tabInspector.add(getResourceString("ACCESS_RIGHTS_TAB"), 
			getAccessRightsEditor());
	}
	
	public void listPanelDidSelect(ListPanelEvent e) {
		
		// Clicks are ignored while the focus frame is editing, so choosing a web view cannot move
		// the viewer away from an open edit.
		if (Application.getDefaultApplication().getFocusFrame()
				.isEditing()) {
	  		return;
		}
		
		Object target = e.getElement();
		
		if(target != null) {
			VSOViewerHelper.setSelectedObject(getViewerPane(), target);
	    }
	}
	
	public void listPanelSelectionChanged(ListPanelEvent e) {}	

	public JComponent getInspector() {
		
		return tabInspector;
	}
	
	public JComponent getEditorComponent() {
		
		return tabInspector;
	}
	
	public void updateFields() {
		
		// With no data object, the list keeps whatever elements it showed before.
		if(getRootObject() != null) {
			webViewListPanel.setElements(getRootObject().getAllWebViews());
		}
	}
	public ServerDunesObject getRootObject() {
		// A data object of any other type makes this cast, and every caller, throw
		// ClassCastException.
		return (ServerDunesObject)this.getDataObject();
	}
	
	private void addWebView() {

		ServerDunesObject root = getRootObject();
		Action_NewWebView.createWebView(getViewerPane(), root);
	}
	
	public void startEdition(){
		
		setEditable(true);
	}

	public boolean validateContent(){return true;}
	
	public void doSave(){

		// Only access rights are saved, and a failure goes to the viewer pane's error handler
		// instead of leaving this method.
		try {
			this.saveAccessRights();
		} catch (Exception e) {
			getViewerPane().errorHandler(e);
		}
	}
	
	public boolean isEditionAllowed(){
		
		// Both the edit right on the root and the server check for updateWebViewOnly must pass,
		// and any exception from the check counts as a refusal.
		boolean ok = AccessRightsHelper.canEdit(getRootObject());
		if (ok) {
			VSOFactoryClient factory = (VSOFactoryClient)getRootObject()
				.getFactory();
			try {
				factory.checkIfMethodAllowed("updateWebViewOnly");
			} catch (Exception ex) {
				ok = false;
			}
		}
		return ok;
	}

	public void cancelEdition(){
		
		this.revertAccessRights();
	}
	
	public String fillObject(Object modelObject){
		return null;
	}
	
	public JComponent getInitialFocusOwner() {
		return getAccessRightsEditor();
	}
	
	public void validateActions() {

		// Adding a web view uses the same permission as editing.
		action_addWebView.setEnabled(isEditionAllowed());
	}
	
	public ViewerControllerContext getSelectionContext() {
		
		return null;
	}

	public void setSelectedContext(ViewerControllerContext context) {}

	public String updateObject(Object data){return null;}
	
	public JToolBar getToolBar() {
		return null;
	}
	
	public JPopupMenu getPopupMenu() {
		
		// Built on first request and then cached; the items wrap the action objects, so enabling
		// done in validateActions shows up in them.
		if (popupMenu == null) {
			popupMenu = UIUtils.getContextualMenu();
			popupMenu.add(UIUtils.getMenuItem(action_addWebView, null));
			popupMenu.add(UIUtils.getMenuSeparator());
	   		popupMenu.add(UIUtils.getMenuItem(getEditAction(), null));
		}
		return popupMenu;
	}
	
	public JComponent[] getSelectionMenuItems() {
		
		if (menuItems == null) {
			
			// The "sep" entry sits where the popup menu has its separator, so both menus list the
			// same entries.
			menuItems = MenuHelper.createMenuItems(new Object[] {
				action_addWebView,
				"sep",
				getEditAction()
			});
		}
		return menuItems;
	}
	
   /**
    * Created during construction, after the superclass constructor has run, so its label and icon
    * are resolved once.
    */
   protected Action action_addWebView = new AbstractAction(
	getResourceString("ADD_WEB_VIEW"),
	UIUtils.getIconImage(this, "/ch/dunes/gui/graphics/buttons/addWebview_16x16.png")) 
   {
		public void actionPerformed(ActionEvent e) {
			addWebView();
		}
   };
}
