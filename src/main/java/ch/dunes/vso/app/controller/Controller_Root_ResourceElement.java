/*
 * Drives the inspector for the root object's resource elements: a tabbed pane with a finder list
 * and an access-rights editor, plus an action that creates a top-level resource element category.
 * Instead of passing elements, updateFields hands the list the root's client factory and then
 * restarts the selected tab. A tab-change listener restarts whichever tab becomes selected, so
 * switching tabs reloads that list. Selecting a row moves the viewer selection to the element,
 * first resolving a log event to the object named by its originator URI. setSelectedContext can
 * restore a stored tab index.
 */
package ch.dunes.vso.app.controller;

import ch.dunes.gui.StringChooser;
import ch.dunes.gui.UIUtils;
import ch.dunes.gui.application.Application;
import ch.dunes.gui.viewer.MenuHelper;
import ch.dunes.gui.viewer.ViewerControllerContext;
import ch.dunes.model.ServerDunesObject;
import ch.dunes.model.URIGenerator;
import ch.dunes.model.ar.AccessRightsHelper;
import ch.dunes.model.client.VSOFactoryClient;
import ch.dunes.model.dunes.LogEvent;
import ch.dunes.model.resource.ResourceElementCategory;
import ch.dunes.model.type.ConvertorContext;
import ch.dunes.util.Localizator;
import ch.dunes.util.URI;
import ch.dunes.vso.app.DialogHelper;
import ch.dunes.vso.app.views.VSOViewerHelper;
import ch.dunes.vso.list.GenericListPanel;
import ch.dunes.vso.list.ListPanelEvent;
import ch.dunes.vso.list.ListPanelListener;
import ch.dunes.vso.list.ResourceElementFinderListPanel;

import java.awt.Component;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.util.Collection;
import java.util.Iterator;
import java.util.NoSuchElementException;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.JComponent;
import javax.swing.JPopupMenu;
import javax.swing.JTabbedPane;
import javax.swing.JToolBar;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class Controller_Root_ResourceElement extends AccessRightsOwnerController implements ListPanelListener {

	private JTabbedPane tabInspector;
	private ResourceElementFinderListPanel resourceElementList;
	private JPopupMenu popupMenu;
	private JComponent[] menuItems;
	private JToolBar toolBar;

	public Controller_Root_ResourceElement(Localizator local, ActionMap map) {
		super(local, map);
	}

	
	/**
	 * Declared after the constructor, but still initialized during construction, after
	 * super(local, map) returns and before initialize can be called.
	 */
	protected Action action_addResourceElementCategory = new AbstractAction(
			getResourceString("ADD_RESOURCE_ELEMENT_CATEGORY"),
			UIUtils.getIconImage(this, "/ch/dunes/gui/graphics/buttons/newResourcesCategory_16x16.png")) {
		@Override
		public void actionPerformed(ActionEvent e) {
			addResourceElementCategory();
		}
	};

	
	/**
	 * Tab index 0 is the finder list and index 1 is the access-rights editor; these are the
	 * indices setSelectedContext can select.
	 */
	public void initialize() {
		tabInspector = UIUtils.getTabbedPane();
		tabInspector.setBackground(UIManager.getColor("title-background"));
		tabInspector.setOpaque(false);
		tabInspector.setBorder(null);
		resourceElementList = new ResourceElementFinderListPanel();
		resourceElementList.addListPanelListener(this);
		tabInspector.add(getResourceString("RESOURCES"), resourceElementList);
		tabInspector.add(getResourceString("ACCESS_RIGHTS_TAB"), getAccessRightsEditor());
		
		// reload the list shown in the newly selected tab
		tabInspector.getModel().addChangeListener(new ChangeListener(){

			@Override
			public void stateChanged(ChangeEvent e) {
				reloadTab();
			}});
		

	}


	/**
	 * Only a selected component that is a GenericListPanel is restarted through startup; any other
	 * tab, or no selection, is left alone.
	 */
	protected void reloadTab() {
		Component cmp = tabInspector.getSelectedComponent();
		if (cmp instanceof GenericListPanel){
			((GenericListPanel)cmp).startup();
		}
	}

	/**
	 * With a root, the list gets the root's client factory rather than a collection; with none, it
	 * is cleared with null. In both cases reloadTab then restarts the selected tab if it is a list
	 * panel.
	 */
	public void updateFields() {
		ServerDunesObject root = getRootObject();
		if (root != null){ 
			resourceElementList.setVSOFactory((VSOFactoryClient)root.getFactory());
		}else{
			resourceElementList.setElements(null);
		}
		reloadTab();
	}

	public JComponent getInspector() {
		return tabInspector;
	}

	/**
	 * Prompts for a name, then does an exact, case-sensitive check against root-level categories
	 * only. A new name is inserted through the client factory, and the returned category is added
	 * to the root and selected. A null prompt result or a taken name stops before any insert.
	 */
	private void addResourceElementCategory() {
		Frame f = UIUtils.getParentFrame(tabInspector);
		String choice = StringChooser.chooseString(f,
				getResourceString("CATEGORY_NAME_TITLE"), getResourceString("NAME_FIELD"),
						getResourceString("NEW_CATEGORY"));
		if (choice == null) return;
		ServerDunesObject root = getRootObject();
		Collection col = root.getRootResourceElementCategorys();
		Iterator iter = col.iterator();
		while (iter.hasNext()) {
			ResourceElementCategory cat = (ResourceElementCategory) iter.next();
			if (cat.getName().equals(choice)) {
				DialogHelper.elementAlreadyExist(f);
				return;
			}
		}
		VSOFactoryClient factory = (VSOFactoryClient) root.getFactory();
		ResourceElementCategory newCategory = new ResourceElementCategory(root.getFactory(), null);
		newCategory.setName(choice);
		// Only the insert and the following steps are guarded; an exception skips adding and
		// selecting and goes to the viewer pane's error handler.
		try {
			newCategory = factory.insertResourceElementCategory(newCategory);
			root.getRootResourceElementCategorys().add(newCategory);
			getViewerPane().insertObjectInSelection(newCategory, true);
		} catch (Exception e) {
			getViewerPane().errorHandler(e);
		}
	}

	public ServerDunesObject getRootObject() {
		return (ServerDunesObject) getDataObject();
	}

	@Override
	public void listPanelDidSelect(ListPanelEvent e) {
		// we don't change selection while the inspector is editing
		if (Application.getDefaultApplication().getFocusFrame().isEditing())
			return;
		Object target = e.getElement();

		// A plain element is selected as is. A LogEvent with a null originator URI is itself
		// selected, while one whose URI resolves selects the resolved object instead.
		if (target != null) {
			Object toSelect = target;
			if (toSelect instanceof LogEvent) {
				String uriStr = ((LogEvent) toSelect).getOriginatorUri();
				if (uriStr != null) {
					// The narrower NoSuchElementException catch must come before the general one
					// to compile. It clears the target silently, while any other failure clears it
					// and is reported.
					try {
						toSelect = URIGenerator.fromUri(new URI(uriStr),
								getRootObject().getFactory(),
								ConvertorContext.REMOTE_CONTEXT);
					} catch (NoSuchElementException ex) {
						toSelect = null;
					} catch (Exception ex) {
						toSelect = null;
						getViewerPane().errorHandler(ex);
					}
				}
			}
			if (toSelect != null)
				VSOViewerHelper.setSelectedObject(getViewerPane(),
					toSelect);
		}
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
	 * Editing depends only on the root's edit right.
	 */
	@Override
	public boolean isEditionAllowed() {
		return AccessRightsHelper.canEdit(getRootObject());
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
	 * Without a data object, both actions are disabled outright, without calling canEdit.
	 */
	public void validateActions() {
		if (getDataObject() != null) {
			action_addResourceElementCategory.setEnabled(AccessRightsHelper.canEdit(getRootObject()));
			action_editAccessRights.setEnabled(AccessRightsHelper.canEdit(getRootObject()));
		} else {
			action_addResourceElementCategory.setEnabled(false);
			action_editAccessRights.setEnabled(false);
		}

	}

	public ViewerControllerContext getSelectionContext() {
		return null;
	}

	/**
	 * A stored value of -1 keeps the current tab; any other value must be 0 or 1, since
	 * JTabbedPane.setSelectedIndex throws for an index outside its two tabs. Changing the index
	 * fires the model's change listener, which reloads that tab.
	 */
	public void setSelectedContext(ViewerControllerContext context) {
		int tab = context.getIntegerValue("tab");
		if (tab != -1) {
			tabInspector.setSelectedIndex(tab);
		}
	}

	public String updateObject(Object data) {
		return null;
	}

	/**
	 * Built on first use and cached, holding only the add-category button.
	 */
	@Override
	public JToolBar getToolBar() {
		if (toolBar == null) {
			toolBar = UIUtils.createToolBar();
			toolBar.add(createToolBarButton(action_addResourceElementCategory));
		}
		return toolBar;
	}

	/**
	 * Built once and cached: add category, a separator, then the access-rights and edit actions.
	 */
	public JPopupMenu getPopupMenu() {
		if (popupMenu == null) {
			popupMenu = UIUtils.getContextualMenu();
			popupMenu.add(UIUtils.getMenuItem(action_addResourceElementCategory, null));
			popupMenu.add(UIUtils.getMenuSeparator());
            popupMenu.add(UIUtils.getMenuItem(action_editAccessRights, null));
			popupMenu.add(UIUtils.getMenuItem(getEditAction(),null));
		}
		return popupMenu;
	}
	
	/**
	 * Built once from the same actions, in the same order as the popup, with "sep" marking the
	 * separator.
	 */
	@Override
	public JComponent[] getSelectionMenuItems() {
		if (menuItems==null) {
			menuItems = MenuHelper.createMenuItems(new Object[] {
					action_addResourceElementCategory,
					"sep",
					action_editAccessRights,
					getEditAction()});
		}
		return menuItems;
	}	

}
