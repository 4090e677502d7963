/*
 * Drives the inspector for the root object's packages: a tabbed pane with a package list and an
 * access-rights editor, plus the actions, toolbar and menus that act on that root. initialize must
 * run first, because updateFields, getInspector and addPackage all use the tab pane and list panel
 * it creates. updateFields loads the root's package collection into the list. Choosing a row moves
 * the viewer pane's selection to that element, unless the focused frame is editing. Creating a
 * package asks for a name, refuses a taken one, inserts it through the client factory, and then
 * adds the returned package to the root's collection and to the viewer selection.
 */
package ch.dunes.vso.app.controller;

import ch.dunes.gui.StringChooser;
import ch.dunes.gui.UIUtils;
import ch.dunes.gui.application.Application;
import ch.dunes.gui.viewer.MenuHelper;
import ch.dunes.gui.viewer.ViewerControllerContext;
import ch.dunes.model.IVSOFactory;
import ch.dunes.model.ServerDunesObject;
import ch.dunes.model.ar.AccessRightsHelper;
import ch.dunes.model.client.VSOFactoryClient;
import ch.dunes.model.pkg.PackageHelper;
import ch.dunes.util.Localizator;
import ch.dunes.vso.app.DialogHelper;
import ch.dunes.vso.app.views.VSOViewerHelper;
import ch.dunes.vso.list.ListPanelEvent;
import ch.dunes.vso.list.ListPanelListener;
import ch.dunes.vso.list.PackageListPanel;

import java.awt.Frame;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.JComponent;
import javax.swing.JPopupMenu;
import javax.swing.JTabbedPane;
import javax.swing.JToolBar;
import javax.swing.UIManager;

public class Controller_Root_Packages extends AccessRightsOwnerController
		implements ListPanelListener {


	private JTabbedPane tabInspector;
	private PackageListPanel packageListPanel;
	private JPopupMenu popupMenu;
	/**
	 * Menu entries built on the first getSelectionMenuItems call and reused on every later call.
	 */
	private JComponent[] menuItems;
	private JToolBar toolBar;

	/**
	 * Field initializers run after the superclass constructor returns, so every action exists
	 * before initialize is called; this action's name is the literal key string passed here.
	 */
	private Action action_addPackage = new AbstractAction("NEW_PACKAGE",
			UIUtils.getIconImage(this,"/ch/dunes/gui/graphics/buttons/addPackage_16x16.png")) {
		@Override
		public void actionPerformed(ActionEvent e) {
			addPackage();
		}
	};

	private Action action_importPackage = new AbstractAction("IMPORT_PACKAGE",
			UIUtils.getIconImage(this,"/ch/dunes/gui/graphics/buttons/import_16x16.png")) {
		@Override
		public void actionPerformed(ActionEvent e) {
			importPackage();
		}
	};

	private Action action_importOldPackage = new AbstractAction("IMPORT_OLD_PACKAGE",
			UIUtils.getIconImage(this,"/ch/dunes/gui/graphics/buttons/import_16x16.png")) {
		@Override
		public void actionPerformed(ActionEvent e) {
			importOldPackage();
		}
	};	
	
	// SVN check-out action, currently without effect
	private Action action_svn_checkout = new AbstractAction("SVN_CHECKOUT",
			UIUtils.getIconImage(this,"/ch/dunes/gui/graphics/buttons/svnCheckout_16x16.png")) {
		@Override
		public void actionPerformed(ActionEvent e) {
		}
	};	
	
	
	public Controller_Root_Packages(Localizator local, ActionMap map) {
		super(local, map);
	}

	/**
	 * Adds the tabs in a fixed order, with the package list at index 0 and the access-rights
	 * editor at index 1; registering this controller is what routes list selections to
	 * listPanelDidSelect.
	 */
	public void initialize() {
		tabInspector = UIUtils.getTabbedPane();
		tabInspector.setBackground(UIManager.getColor("title-background"));
		tabInspector.setOpaque(false);
		tabInspector.setBorder(null);
		
		packageListPanel = new PackageListPanel();
		packageListPanel.addListPanelListener(this);
		tabInspector.add(getResourceString("PACKAGE_VIEWER"), packageListPanel);
		
		tabInspector.add(getResourceString("ACCESS_RIGHTS_TAB"),getAccessRightsEditor());
	}


	@Override
	public void listPanelDidSelect(ListPanelEvent e) {
		// we don't change selection while the inspector is editing
		if (Application.getDefaultApplication().getFocusFrame().isEditing())
			return;
		// A null element is ignored, so the viewer keeps its current selection.
		Object target = e.getElement();
		if (target != null)
			VSOViewerHelper.setSelectedObject(getViewerPane(), target);
	}

	@Override
	public void listPanelSelectionChanged(ListPanelEvent e) {
	}

	public JComponent getInspector() {
		return tabInspector;
	}

	/**
	 * With no root, the list is given null rather than an empty collection.
	 */
	public void updateFields() {
		if (getRootObject() != null)
			packageListPanel.setElements(getRootObject().getAllPackages());
		else
			packageListPanel.setElements(null);

	}

	public ServerDunesObject getRootObject() {
		return (ServerDunesObject) getDataObject();
	}
	

	/**
	 * Exceptions thrown inside the try, including from the duplicate check, go to the viewer
	 * pane's error handler rather than to the caller.
	 */
	private void addPackage() {
		Frame f =  UIUtils.getParentFrame(tabInspector);
		String choice = StringChooser.chooseString(f, getResourceString("PACKAGE_NAME_TITLE"), getResourceString("NAME_FIELD"),getResourceString("NEW_PACKAGE")  );
		// A null answer from the chooser ends the method with nothing created.
		if (choice==null) {
			return;
		}
		ServerDunesObject root = getRootObject();

		try {
			
			// A taken name shows the already-exists dialog and returns before any insert.
			boolean already = PackageHelper.nameAlreadyExists(choice,(IVSOFactory)root.getFactory(),null);
			if (!already) {
				VSOFactoryClient factory = (VSOFactoryClient)root.getFactory();
				ch.dunes.model.pkg.Package newPackage = new ch.dunes.model.pkg.Package(root.getFactory(), null);
				newPackage.setName(choice);
				// The new package's owner is the issuer's X.500 distinguished name from the
				// factory's own certificate, in the string form returned by
				// X500Principal.getName().
				String alternateDN=factory.getSelfCertificate().getIssuerX500Principal().getName();
				newPackage.setOwner(alternateDN);
				// The package returned by the insert replaces the local one, so content loading,
				// the root collection and the selection all use that returned instance. If
				// insertPackage or loadContent throws, the later steps are skipped: the package is
				// neither added to the root's collection nor selected.
				newPackage = factory.insertPackage(newPackage);
				newPackage.loadContent(factory);
				root.getAllPackages().add(newPackage);
				getViewerPane().insertObjectInSelection(newPackage, true);
			} else  {
				DialogHelper.elementAlreadyExist(f);
				return;
			}
		
		
		} catch (Exception e) {
			getViewerPane().errorHandler(e);
		}
	}
	
	private void importPackage() {
		Action_ImportPackage.importPackage(getViewerPane(), getRootObject());
	}

	
	private void importOldPackage() {
		Action_importOldPackages.importPackage(getViewerPane(), getRootObject());
	}
	
	@Override
	public JComponent getEditorComponent() {
		return tabInspector;
	}

	@Override
	public void startEdition() {
		setEditable(true);
	}

	public boolean validateContent() {
		return true;
	}

	/**
	 * Only access rights are saved; a failure goes to the viewer pane's error handler and is not
	 * rethrown.
	 */
	public void doSave() {
		try {
			saveAccessRights();
		} catch (Exception e) {
			getViewerPane().errorHandler(e);
		}
	}

	/**
	 * Reports that editing is not allowed for this view, whatever the root's rights.
	 */
	@Override
	public boolean isEditionAllowed() {
		return false;
	}

	@Override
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
	 * All four actions share one rule: each is enabled exactly when AccessRightsHelper.canEdit
	 * allows editing the root.
	 */
	public void validateActions() {
		action_addPackage.setEnabled(AccessRightsHelper.canEdit(getRootObject()));
		action_importPackage.setEnabled(AccessRightsHelper.canEdit(getRootObject()));
		action_importOldPackage.setEnabled(AccessRightsHelper.canEdit(getRootObject()) );
		
		action_svn_checkout.setEnabled(AccessRightsHelper.canEdit(getRootObject()) );
	}

	public ViewerControllerContext getSelectionContext() {
		return null;
	}

	public void setSelectedContext(ViewerControllerContext context) {}

	public String updateObject(Object data) {
		return null;
	}

	
	/**
	 * Built on first use and cached; only the import action gets a toolbar button.
	 */
	@Override
	public JToolBar getToolBar() {
		if (toolBar==null) {
			toolBar = UIUtils.createToolBar();
			toolBar.add(createToolBarButton(action_importPackage));
		}
		return toolBar;		
	}

	
	/**
	 * Created once and cached, with import, new package, SVN check-out and edit, each followed by
	 * a separator except the last.
	 */
	public JPopupMenu getPopupMenu() {
		if (popupMenu==null) {
			popupMenu = UIUtils.getContextualMenu();
			popupMenu.add(UIUtils.getMenuItem(action_importPackage,null));
			popupMenu.add(UIUtils.getMenuSeparator());
			popupMenu.add(UIUtils.getMenuItem(action_addPackage,null));
			popupMenu.add(UIUtils.getMenuSeparator());
			
			// Add the SVN check-out option in the context menu
			popupMenu.add(UIUtils.getMenuItem(action_svn_checkout,null));
			popupMenu.add(UIUtils.getMenuSeparator());
			
			popupMenu.add(UIUtils.getMenuItem(getEditAction(),null));
		}
		return popupMenu;
	}
	
	/**
	 * Holds the same four actions as the popup, but with SVN check-out before new package; the
	 * "sep" strings stand between the groups.
	 */
	@Override
	public JComponent[] getSelectionMenuItems() {
		if (menuItems==null) {
			menuItems = MenuHelper.createMenuItems(new Object[] {
					action_importPackage,
					"sep",
					action_svn_checkout,
					"sep",					
					action_addPackage,
					"sep",
					getEditAction()});
		}
		return menuItems;
	}	

}
