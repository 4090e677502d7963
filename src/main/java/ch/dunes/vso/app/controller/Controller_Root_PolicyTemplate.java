/*
 * Drives the inspector for the root object's policy templates: a tabbed pane with a template list
 * and an access-rights editor, plus an action that creates a top-level template category.
 * updateFields fills the list from the root's templates. A row chosen in the list becomes the
 * viewer pane's selection, unless the focused frame is editing. Edit permission combines the
 * root's edit right with a server check of a named method. validateActions reuses that result for
 * the add action and gates the access-rights action on admin right.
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
import ch.dunes.model.dunes.PolicyTemplateCategory;
import ch.dunes.util.Localizator;
import ch.dunes.vso.app.DialogHelper;
import ch.dunes.vso.app.views.VSOViewerHelper;
import ch.dunes.vso.list.ListPanelEvent;
import ch.dunes.vso.list.ListPanelListener;
import ch.dunes.vso.list.PolicyTemplateListPanel;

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

public class Controller_Root_PolicyTemplate extends AccessRightsOwnerController implements ListPanelListener {

	private JTabbedPane tabInspector;
	private PolicyTemplateListPanel templateList;
	private JPopupMenu popupMenu;
	private JComponent[] menuItems;
	
	/**
	 * The label is looked up in a field initializer, which runs only after super(local, map) has
	 * returned.
	 */
	protected Action action_addPolicyTemplateCategory = new AbstractAction(
			getResourceString("ADD_POLICY_TEMPLATE_CATEGORY"),UIUtils.getIconImage(this, "/ch/dunes/gui/graphics/buttons/newTemplateCategory_16x16.png")) {
		@Override
		public void actionPerformed(ActionEvent e) {
			addPolicyTemplateCategory();
		}
	};

	public Controller_Root_PolicyTemplate(Localizator local, ActionMap map) {
		super(local, map);
	}

	/**
	 * Tabs are added in order, with the template list at index 0 and the access-rights editor at
	 * index 1.
	 */
	public void initialize() {
		tabInspector = UIUtils.getTabbedPane();
		tabInspector.setBackground(UIManager.getColor("title-background"));
		tabInspector.setOpaque(false);
		tabInspector.setBorder(null);
		createGeneralPanel();
		templateList = new PolicyTemplateListPanel();
		templateList.addListPanelListener(this);
		tabInspector.add(getResourceString("POLICY_TEMPLATES"), templateList);
		tabInspector.add(getResourceString("ACCESS_RIGHTS_TAB"),getAccessRightsEditor());

	}

	/**
	 * Each call returns a new opaque BorderLayout panel painted with the shared control
	 * background.
	 */
	private JPanel createGeneralPanel() {
	    JPanel generalPanel = new JPanel(new BorderLayout());
	    generalPanel.setBackground(UIUtils.dunesControlBackground);
	    generalPanel.setOpaque(true);
		return generalPanel;
	}

	/**
	 * With a null root, the list keeps whatever elements it last showed.
	 */
	public void updateFields() {
		if (getRootObject() != null) {
			templateList.setElements(getRootObject().getAllPolicyTemplates());
		}
	}

	public JComponent getInspector() {
		return tabInspector;
	}

	public ServerDunesObject getRootObject() {
		return (ServerDunesObject) getDataObject();
	}

	/**
	 * Names are compared with String.equals against root-level categories only, so the check is
	 * case-sensitive: if "Net" exists, "net" is still accepted and inserted. A null chooser result
	 * or a taken name stops before any insert.
	 */
	private void addPolicyTemplateCategory() {
		Frame f = UIUtils.getParentFrame(tabInspector);
		String choice = StringChooser.chooseString(f, getResourceString("CATEGORY_NAME_TITLE"), getResourceString("NAME_FIELD"), getResourceString("NEW_CATEGORY"));
		if (choice == null) return;
		ServerDunesObject root = getRootObject();
		Collection col = root.getRootPolicyTemplateCategorys();
		Iterator iter = col.iterator();
		while (iter.hasNext()) {
			PolicyTemplateCategory ptc = (PolicyTemplateCategory) iter.next();
			if (ptc.getName().equals(choice)) {
				DialogHelper.elementAlreadyExist(f);
				return;
			}
		}
		// Only the insert and the steps after it are guarded; on failure the error goes to the
		// viewer pane, and the category is neither added to the root nor selected.
		VSOFactoryClient factory = (VSOFactoryClient) root.getFactory();
		PolicyTemplateCategory newCategory = new PolicyTemplateCategory(root.getFactory(), null);
		newCategory.setName(choice);
		try {
			// The category returned by the factory replaces the local object before it is stored
			// and selected.
			newCategory = factory.insertPolicyTemplateCategory(newCategory);
			root.getRootPolicyTemplateCategorys().add(newCategory);
			getViewerPane().insertObjectInSelection(newCategory, true);
		} catch (Exception e) {
			getViewerPane().errorHandler(e);
		}
	}

	@Override
	public void listPanelDidSelect(ListPanelEvent e) {
		// we don't change selection while the inspector is editing
		if (Application.getDefaultApplication().getFocusFrame().isEditing())
			return;
		Object target = e.getElement();
		if (target != null)
			VSOViewerHelper.setSelectedObject(getViewerPane(), target);
	}

	@Override
	public void listPanelSelectionChanged(ListPanelEvent e) {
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

	public void doSave() {
		try {
			saveAccessRights();
		} catch (Exception e) {
			getViewerPane().errorHandler(e);
		}
	}

	/**
	 * Starts from the edit right; only when that passes is the server asked whether the named
	 * method may run. Any exception from that check turns the answer to false, and each call
	 * repeats the check.
	 */
	@Override
	public boolean isEditionAllowed() {
		boolean ok = AccessRightsHelper.canEdit(getRootObject());
		if (ok) {
			VSOFactoryClient factory = (VSOFactoryClient) getRootObject().getFactory();
			try {
				factory.checkIfMethodAllowed("updatePolicyTempateOnly");
			} catch (Exception ex) {
				ok=false;
			}
		}
		return ok;
	}

	@Override
	public void cancelEdition() {
		revertAccessRights();
	}


	public JComponent getInitialFocusOwner() {
		return getAccessRightsEditor();
	}

	public void validateActions() {
		// The add action follows the full edit check, so it needs both the edit right and the
		// server's permission, while the access-rights action needs only the admin right.
		action_addPolicyTemplateCategory.setEnabled(isEditionAllowed());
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

	/**
	 * This view supplies no toolbar.
	 */
	@Override
	public JToolBar getToolBar() {
		return null;
	}

	/**
	 * Built once and cached: add category, a separator, then the access-rights and edit actions.
	 */
	public JPopupMenu getPopupMenu() {
		if (popupMenu == null) {
			popupMenu = UIUtils.getContextualMenu();
			popupMenu.add(UIUtils.getMenuItem(action_addPolicyTemplateCategory, null));
			popupMenu.add(UIUtils.getMenuSeparator());
            popupMenu.add(UIUtils.getMenuItem(action_editAccessRights, null));
			popupMenu.add(UIUtils.getMenuItem(getEditAction(),null));
		}
		return popupMenu;
	}
	
	/**
	 * Built once by MenuHelper from the same actions and order as the popup, with the "sep" string
	 * marking where the separator goes.
	 */
	@Override
	public JComponent[] getSelectionMenuItems() {
		if (menuItems==null) {
			menuItems = MenuHelper.createMenuItems(new Object[] {
					action_addPolicyTemplateCategory,
					"sep",
					action_editAccessRights,
					getEditAction()});
		}
		return menuItems;
	}	


}
