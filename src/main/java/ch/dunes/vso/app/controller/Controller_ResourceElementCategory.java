/*
 * Swing controller that shows and edits one resource element category in a tabbed inspector: a
 * general tab with name and description, a list of the category's resource elements, and an access
 * rights editor. Its actions import local files as resource elements, add subcategories, move the
 * category elsewhere in the tree, delete it, and synchronize every element below it. Each change
 * goes through the category's factory first. The in-memory parent and child collections and the
 * viewer pane are then updated by hand so the tree matches the server. The widgets are created by
 * initialize, so it must run before updateFields, setEditable or updateObject.
 */
package ch.dunes.vso.app.controller;

import ch.dunes.gui.ControllerHelper;
import ch.dunes.gui.DunesDialog2;
import ch.dunes.gui.StringChooser;
import ch.dunes.gui.UIUtils;
import ch.dunes.gui.application.Application;
import ch.dunes.gui.plaf.VMOLightPanelUI;
import ch.dunes.gui.viewer.MenuHelper;
import ch.dunes.gui.viewer.ViewerControllerContext;
import ch.dunes.gui.viewer.ViewerSelection;
import ch.dunes.gui.viewer.ViewerView;
import ch.dunes.gui.viewer.chooser.ViewerViewChooser;
import ch.dunes.gui.viewer.chooser.ViewerViewChooserAdaptor;
import ch.dunes.io.ByteArrayHelper;
import ch.dunes.io.FileHelper;
import ch.dunes.model.IPackageable;
import ch.dunes.model.IVSOFactory;
import ch.dunes.model.ServerDunesObject;
import ch.dunes.model.URIGenerator;
import ch.dunes.model.ar.AccessRightsHelper;
import ch.dunes.model.client.IVSOFactoryClient;
import ch.dunes.model.client.VSOFactoryClient;
import ch.dunes.model.dunes.IVersionable;
import ch.dunes.model.dunes.LogEvent;
import ch.dunes.model.dunes.VersionableHelper;
import ch.dunes.model.fileattachment.MimeTypeHelper;
import ch.dunes.model.resource.ResourceElement;
import ch.dunes.model.resource.ResourceElementCategory;
import ch.dunes.model.resource.ResourceElementHelper;
import ch.dunes.model.type.ConvertorContext;
import ch.dunes.util.DunesServerException;
import ch.dunes.util.Localizator;
import ch.dunes.util.URI;
import ch.dunes.vso.app.DialogHelper;
import ch.dunes.vso.app.synch.SynchronizerHelper;
import ch.dunes.vso.app.util.LocallyModifiedDialog;
import ch.dunes.vso.app.views.ResourcesViewerView;
import ch.dunes.vso.app.views.VSOViewerHelper;
import ch.dunes.vso.list.GenericListPanel;
import ch.dunes.vso.list.ListPanelEvent;
import ch.dunes.vso.list.ListPanelListener;
import ch.dunes.vso.list.ResourceElementListPanel;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.rmi.RemoteException;
import java.util.Collection;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.FocusManager;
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

/**
 * Registers itself as the listener of the resource list so that picking a row there moves the
 * viewer's selection.
 */
public class Controller_ResourceElementCategory extends AccessRightsOwnerController implements
		ListPanelListener {
	private JTabbedPane tabInspector;

	private JTextField tfName;

	private JTextArea taDescription;

	private JPopupMenu popupMenu;

	private JToolBar toolBar;

	private JComponent[] menuItems;

	private ResourceElementListPanel resourceList;
	
	/**
	 * Answer that can carry across every file of one import, so the name-clash question is not
	 * asked again after an "all" choice.
	 */
	enum ImportMode {
		REJECT_ALL,
		ASK,
		ACCEPT_ALL
	}
	
	/**
	 * Reset to ASK at the start of each import batch; only the clash dialog switches it to
	 * REJECT_ALL or ACCEPT_ALL.
	 */
	private ImportMode importMode = ImportMode.ASK;

	public Controller_ResourceElementCategory(Localizator local,
			ActionMap map) {
		super(local, map);
	}

	/**
	 * Tabs are added in a fixed order: general, resources, then access rights. The text widgets
	 * used by the other methods are created here through createGeneralPanel.
	 */
	public void initialize() {
		tabInspector = UIUtils.getTabbedPane();
		tabInspector.setBackground(UIManager.getColor("title-background"));
		tabInspector.setOpaque(false);
		tabInspector.setBorder(null);
		JPanel general = createGeneralPanel();
		tabInspector.add(getResourceString("GENERAL_TAB"), general);
		resourceList = new ResourceElementListPanel();
		resourceList.addListPanelListener(this);
		tabInspector.add(getResourceString("RESOURCES"), resourceList);
		tabInspector.add(getResourceString("ACCESS_RIGHTS_TAB"),
				getAccessRightsEditor());
	}

	/**
	 * Rows are placed by the running pos counter: name at row 0, description at row 1, separator
	 * at row 2.
	 */
	private JPanel createGeneralPanel() {
		GridBagConstraints c;
		JPanel generalPanel = new JPanel(new BorderLayout());
		generalPanel.setUI(new VMOLightPanelUI());
		generalPanel.setOpaque(true);
		JPanel centerPanel = new JPanel();
		c = new GridBagConstraints();
		GridBagLayout layout = new GridBagLayout();
		centerPanel.setLayout(layout);
		centerPanel.setOpaque(false);
		c.fill = GridBagConstraints.HORIZONTAL;
		int pos = 0;
		c.insets = new Insets(4, 2, 4, 2);
		c.weighty = 0;
		// Text fields with labels
		tfName = ControllerHelper.createTextField(centerPanel, pos++,
				getResourceString("NAME_FIELD"), layout, c, null);
		taDescription = ControllerHelper.createTextArea(centerPanel, pos++,
				getResourceString("DESCRIPTION"), layout, c, null);
		// End with a line of separator
		JSeparator lower = new JSeparator();
		// The separator gets weighty 1.0 and fill NONE, so it takes all leftover height and keeps
		// the two fields packed at the top of the panel.
		c.weightx = 1;
		c.gridx = 0;
		c.gridwidth = 4;
		c.fill = GridBagConstraints.NONE;
		c.weighty = 1.0;
		c.gridy = pos++;
		layout.setConstraints(lower, c);
		centerPanel.add(lower);

		generalPanel.add(centerPanel, BorderLayout.CENTER);
		return generalPanel;
	}

	public ResourceElementCategory getResourceElementCategory() {
		return (ResourceElementCategory) getDataObject();
	}

	@Override
	public JComponent getEditorComponent() {
		return tabInspector;
	}

	public JComponent getInspector() {
		return tabInspector;
	}

	@Override
	public void startEdition() {
		setEditable(true);
	}

	/**
	 * Every content is accepted, so saving is never blocked here.
	 */
	public boolean validateContent() {
		// no validation so far
		return true;
	}

	/**
	 * The category is written to the server before the access rights. Any exception from the first
	 * call skips saveAccessRights, and the error is passed to the viewer pane's error handler
	 * instead of being thrown.
	 */
	public void doSave() {
		ResourceElementCategory cec = getResourceElementCategory();
		try {
			((IVSOFactory) cec.getFactory()).updateResourceElementCategory(cec);
			saveAccessRights();
		} catch (Exception e) {
			getViewerPane().errorHandler(e);
		}
	}

	@Override
	public boolean isEditionAllowed() {
		return AccessRightsHelper.canEdit(getResourceElementCategory());
	}

	/**
	 * With no category set, the fields keep whatever they showed before.
	 */
	public void updateFields() {
		ResourceElementCategory cec = getResourceElementCategory();
		if (cec != null) {
			tfName.setText(cec.getName());
			taDescription.setText(cec.getDescription());
			resourceList.setElements(getResourceElementCategory()
					.getResourceElements());
		}
	}

	/**
	 * Copies the two text fields into the given model object and returns null in every case; the
	 * resource list and access rights are not touched here.
	 */
	public String updateObject(Object modelObject) {
		ResourceElementCategory cec = (ResourceElementCategory) modelObject;
		cec.setName(tfName.getText());
		cec.setDescription(taDescription.getText());
		return null;
	}

	public JComponent getInitialFocusOwner() {
		return tfName;
	}

	@Override
	public void setEditable(boolean flag) {
		super.setEditable(flag);
		UIUtils.setComponentState(tfName, flag);
		UIUtils.setComponentState(taDescription, flag);
	}

	/**
	 * ret starts at 1, so an empty category is deleted without a question. The confirmation dialog
	 * is shown only when the category still holds elements or subcategories, and a return of -1
	 * cancels the delete.
	 */
	private void deleteThis() {
		ResourceElementCategory cec = getResourceElementCategory();
		Frame f = UIUtils.getParentFrame(tabInspector);
		int ret = 1;
		// Re-checks the preference, emptiness and edit rights at the moment of the action rather
		// than relying on the enabled state of the menu item.
		if (!allowsDelete()) {
			return;
		}
		if (cec.getResourceElements().size() > 0
				|| cec.getResourceElementCategorys().size() > 0) {
			ret = DialogHelper.confirmeDelete(f,
					getResourceString("RESOURCE_ELEMENT_CATEGORY"));
		}
		if (ret != -1) {
			VSOFactoryClient factory = (VSOFactoryClient) cec.getFactory();
			try {
				// After the server delete, the category is removed both from its parent's
				// subcategory list and from the server object's root list; only one of them can
				// hold it. The viewer selection and any open list panels are then told about the
				// removal.
				factory.deleteResourceElementCategory(cec);
				if (cec.getParentResourceElementCategory() != null)
					cec.getParentResourceElementCategory()
							.getResourceElementCategorys().remove(cec);
				factory.getServerObject().getRootResourceElementCategorys()
						.remove(cec);
				getViewerPane().deleteCurrentSelection();
				GenericListPanel.notifyObjectDeleted(cec);
			} catch (Exception e) {
				getViewerPane().errorHandler(e);
			}
		}
	}

	/**
	 * Every action except delete is enabled purely on edit rights. Delete also applies the
	 * empty-category rule in allowsDelete.
	 */
	public void validateActions() {
		if (getResourceElementCategory() != null) {
			action_deleteThis.setEnabled(allowsDelete());
			action_moveResourceElementCategory
					.setEnabled(AccessRightsHelper
							.canEdit(getResourceElementCategory()));
			action_addResourceElementCategory
					.setEnabled(AccessRightsHelper
							.canEdit(getResourceElementCategory()));
			action_synchronize.setEnabled(AccessRightsHelper
					.canEdit(getResourceElementCategory()));
			action_importResourceElement.setEnabled(AccessRightsHelper
					.canEdit(getResourceElementCategory()));
			action_editAccessRights.setEnabled(AccessRightsHelper
					.canEdit(getResourceElementCategory()));
		}
	}

	/**
	 * Edit rights are checked last, after the preference and emptiness tests. Example: with the
	 * preference false, a category holding 2 elements gives false whatever the rights are.
	 */
	private boolean allowsDelete() {
		boolean deleteIt = false;
		if (Application
				.getDefaultApplication()
				.getBooleanPreference(
						"ALLOWS_DELETE_NON_EMPTY_CATEGORY")) {
			deleteIt = true;
		} else {
			deleteIt = getResourceElementCategory().getResourceElements()
					.size() == 0
					&& getResourceElementCategory()
							.getResourceElementCategorys().size() == 0;
		}
		if (deleteIt) {
			deleteIt = AccessRightsHelper
					.canEdit(getResourceElementCategory());
		}
		return deleteIt;
	}

	@Override
	public void cancelEdition() {
		revertAccessRights();
	}

	protected Action action_deleteThis = new AbstractAction(
			getResourceString("DELETE_MENU"), UIUtils.getIconImage(this,
					"/ch/dunes/gui/graphics/buttons/deleteSelected_16x16.png")) {
		@Override
		public void actionPerformed(ActionEvent e) {
			deleteThis();
		}
	};

	/**
	 * Imports one or more chosen files into this category, starting the chooser in the last
	 * remembered directory. Files are processed in selection order, and the first exception stops
	 * the remaining files and skips saving the directory.
	 */
	public void importResourceElement() {
		JFrame frame = (JFrame) UIUtils.getParentFrame(tabInspector);
		String filePath = Application.getDefaultApplication().getPreference(
				"LAST_SAVE_LOCATION");
		JFileChooser chooser = new JFileChooser(filePath);
		chooser.setMultiSelectionEnabled(true);
		int returnVal = chooser.showOpenDialog(frame);
		ResourceElement element = null;
		if (returnVal == JFileChooser.APPROVE_OPTION) {
			File[] f = chooser.getSelectedFiles();
			String fName = null;
			// The importMode is reset here so an "all" answer from an earlier import does not
			// carry over.
			importMode = ImportMode.ASK;
			for (File file : f) {        
				fName = file.getAbsolutePath();
				try {
					// element keeps only the last file's result. A rejected last file leaves it
					// null, and then the selection is not changed even if earlier files were
					// imported.
					element = importResourceElement(fName, f.length > 1);
				} catch (Exception ex) {
					getViewerPane().errorHandler(ex);
					return;
				}
			}

			// The remembered directory is taken from the last processed file.
			String dir = FileHelper.getDirectory(fName);
			Application.getDefaultApplication().setPreference(
					"LAST_SAVE_LOCATION", dir);
		}
		if (element != null) {
			getViewerPane().setSelection(new ViewerSelection(null, element, null));
		}
	}

	/**
	 * Names are compared ignoring case and the first match wins, so "Logo.PNG" clashes with an
	 * existing "logo.png".
	 */
	private ResourceElement getResourceElementWithName(String name) {
		Collection<ResourceElement> elements = getResourceElementCategory()
				.getResourceElements();
		for (ResourceElement element : elements) {
			if (element.getName().equalsIgnoreCase(name)) {
				return element;
			}
		}
		return null;
	}

	/**
	 * Creates or overwrites one resource element from a file and returns it, or null when the user
	 * rejects a clash. A new element is inserted on the server before the content is read, and the
	 * content is uploaded with a separate update call.
	 */
	private ResourceElement importResourceElement(String path, boolean multiple)
			throws IOException, RemoteException, DunesServerException {
		JFrame frame = (JFrame) UIUtils.getParentFrame(tabInspector);
		VSOFactoryClient factory = (VSOFactoryClient) getResourceElementCategory()
				.getFactory();
		String name = FileHelper.getFileName(path);
		ResourceElement already = getResourceElementWithName(name);
		// insertIt starts true in every mode except REJECT_ALL, so a clash in that mode is skipped
		// without asking.
		boolean insertIt = importMode == ImportMode.ASK ||
				                importMode == ImportMode.ACCEPT_ALL;
		boolean newOne = false;
		if (importMode == ImportMode.ASK) {
			// The dialog appears only for a clash in ASK mode. In ACCEPT_ALL mode an existing
			// element with the same name is overwritten silently.
			if (already != null) {
				String[] texts = { getResourceString("REJECT_ALL"), 
						getResourceString("REJECT_THIS"),
						getResourceString("ACCEPT_THIS"),
						getResourceString("ACCEPT_ALL")};
				// Return codes line up with the four buttons: -2 reject all, -1 reject this file,
				// 1 accept this file, 2 accept all. For a single file only the two per-file
				// buttons are offered.
				int[] rets = {-2, -1, 1, 2};
				if (!multiple) {
					texts = new String[] { getResourceString("REJECT_THIS"),
							getResourceString("ACCEPT_THIS") };
					rets = new int[] { -1, 1 };
				}
				String title =  getResourceString("NAME_ALREADY_EXIST_TITLE");
				String text =  getResourceString("NAME_ALREADY_EXIST_TEXT");
				String header =  getResourceString("NAME_ALREADY_EXIST_HEADER");
				int ret = DunesDialog2.runQuestionDialog(frame, title, header,
						text, texts, rets);
				if (ret == -2) {
					importMode = ImportMode.REJECT_ALL;
					insertIt = false;
				} else if (ret == -1) {
					insertIt = false;
				} else if (ret == 1) {
					insertIt = true;
				} else if (ret == 2) {
					importMode = ImportMode.ACCEPT_ALL;
					insertIt = true;
				}
 
			}
		}
		if (!insertIt) {
			return null;
		}
		// A new element is only made when no clash was found. Otherwise the existing element is
		// reused and its content replaced.
		if (already == null) {
			ResourceElement newElement = new ResourceElement(null, null);
			newElement.setName(name);
			newElement.setDescription("Imported from : '" + path + "' on server "
					+ factory.getConnectionUrl());
			newElement.setMimeType(MimeTypeHelper.getSharedHelper()
					.getMimeTypeForFileExtension(FileHelper.getExtension(path)));
			newElement.setResourceElementCategory(getResourceElementCategory());
			// The instance returned by the factory replaces the local one. It is added to the
			// category's collection only if the insert did not already put it there, which avoids
			// a duplicate entry.
			newElement = factory.insertResourceElement(newElement);
			if (!getResourceElementCategory().getResourceElements().contains(newElement))
				getResourceElementCategory().getResourceElements().add(newElement);
			already = newElement;
			newOne = true;
		}
		// The limit is 16 * 1024 * 1024 = 16,777,216 bytes, so a 20,000,000-byte file throws
		// IOException. The error then reaches the caller's error handler.
		int len = (int) new File(path).length();
		if (len > 16 * 1024 * 1024) {
			throw new IOException("File too big, > 16MB");
		}
		FileInputStream in;
		in = new FileInputStream(path);
		// The buffer is pre-sized to the file length and filled in 1024-byte chunks. The input
		// stream is closed in finally even when the copy fails.
		ByteArrayOutputStream out = new ByteArrayOutputStream((int) new File(
				path).length());
		try {
			ByteArrayHelper.fillOutputStream(in, out, 1024);
		} finally {
			in.close();
		}
		// Content and size are set on the element before the single update call that sends both.
		already.getResourceElementContent().setContent(out.toByteArray());
		already.setContentSize(len);
		factory.updateResourceElementWithContent(already,
				already.getResourceElementContent());
		// Only newly created elements are added to the viewer selection, because an overwritten
		// element is already shown there.
		if (newOne)
			getViewerPane().insertObjectInSelection(already, false);
		return already;
	}

	protected Action action_importResourceElement = new AbstractAction(
			getResourceString("IMPORT_RESOURCE_ELEMENT"), UIUtils
					.getIconImage(this,
							"/ch/dunes/gui/graphics/buttons/import_16x16.png")) {
		@Override
		public void actionPerformed(ActionEvent e) {
			importResourceElement();
		}
	};

	protected Action action_addResourceElementCategory = new AbstractAction(
			getResourceString("ADD_RESOURCE_ELEMENT_CATEGORY"), UIUtils
					.getIconImage(
							this,
							"/ch/dunes/gui/graphics/buttons/newResourcesCategory_16x16.png")) {
		@Override
		public void actionPerformed(ActionEvent e) {
			addResourceElementCategory();
		}
	};

	/**
	 * Prompts for a name with NEW_CATEGORY as the default text. A cancelled prompt returns null
	 * and does nothing.
	 */
	private void addResourceElementCategory() {
		Frame f = UIUtils.getParentFrame(tabInspector);
		String choice = StringChooser.chooseString(f,
				getResourceString("CATEGORY_NAME_TITLE"),
				getResourceString("NAME_FIELD"),
				getResourceString("NEW_CATEGORY"));
		if (choice != null) {
			ResourceElementCategory currentCategory = getResourceElementCategory();
			Collection col = currentCategory.getResourceElementCategorys();
			Iterator iter = col.iterator();
			// Duplicate check is case-sensitive and covers only direct subcategories, unlike the
			// case-insensitive check used for imported elements.
			while (iter.hasNext()) {
				ResourceElementCategory cec = (ResourceElementCategory) iter
						.next();
				if (cec.getName().equals(choice)) {
					DialogHelper.elementAlreadyExist(f);
					return;
				}
			}
			VSOFactoryClient factory = (VSOFactoryClient) currentCategory
					.getFactory();
			ResourceElementCategory newCategory = new ResourceElementCategory(
					factory, null);
			newCategory.setParentResourceElementCategory(currentCategory);
			newCategory.setName(choice);
			try {
				// As with elements, the factory's returned instance is used and added to the
				// parent only if it is not already present, before it is shown in the viewer.
				newCategory = factory.insertResourceElementCategory(newCategory);
				if (!currentCategory.getResourceElementCategorys().contains(newCategory))
					currentCategory.getResourceElementCategorys().add(
							newCategory);
				getViewerPane().insertObjectInSelection(newCategory, true);
			} catch (Exception e) {
				getViewerPane().errorHandler(e);
			}
		}
	}

	/**
	 * A null target means the root level of the server. A move is refused when the target is the
	 * category itself, when the category is already at root and the target is root, or when the
	 * target is already the direct parent.
	 */
	private boolean canBeMoved(ResourceElementCategory moving,
			ResourceElementCategory target) {
		if (moving == target ||
				(target == null && moving.getParentResourceElementCategory() == null)) {
			return false;
		}
		if (target == null) {
			return true;
		}
		if (target.getResourceElementCategorys().contains(moving)) {
			return false;
		}
		// Refuses a target inside the moving category's own subtree. Example: moving A with child
		// B onto B calls canBeMoved(B, [B]), which finds B and returns false, so no cycle can
		// form.
		if (!canBeMoved(target, moving.getResourceElementCategorys())) {
			return false;
		}
		if (target == null) {
			VSOFactoryClient factory = (VSOFactoryClient) moving.getFactory();
			ServerDunesObject root = null;
			try {
				root = factory.getServerObject();
			} catch (Exception e) {
			}
			if (root != null) {
				return AccessRightsHelper.canEdit(root);
			} else {
				return false;
			}
		} else
			return AccessRightsHelper.canEdit(target);
	}

	/**
	 * Depth-first search of the given categories and all their descendants. It returns false as
	 * soon as moving is found at any depth.
	 */
	private boolean canBeMoved(ResourceElementCategory moving,
			Collection<ResourceElementCategory> categories) {
		for (ResourceElementCategory category : categories) {
			if (category == moving) {
				return false;
			}
			if (!canBeMoved(moving, category.getResourceElementCategorys())) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Opens a chooser over the server's resource tree, with the current parent preselected. A
	 * chosen category becomes the new parent, and choosing the server object itself (a
	 * non-category result) moves the category to root level.
	 */
	private void moveResourceElementCategory() {
		final ResourceElementCategory movingCategory = getResourceElementCategory();
		Window win = FocusManager.getCurrentManager().getFocusedWindow();
		VSOFactoryClient factory = (VSOFactoryClient) movingCategory
				.getFactory();
		final ResourceElementCategory oldParent = movingCategory
				.getParentResourceElementCategory();
		try {
			ServerDunesObject root = factory.getServerObject();
			ViewerView view = ResourcesViewerView.createChooserView(root);
			ViewerViewChooserAdaptor adaptor = new ViewerViewChooserAdaptor() {
				public boolean isSelectable(ViewerViewChooser chooser,
						Object object) {
					if (object instanceof ResourceElementCategory) {
						ResourceElementCategory cat = (ResourceElementCategory) object;
						// The current parent cannot be picked. Other categories, including the
						// moving one, are selectable when editable, and canBeMoved rejects invalid
						// picks later.
						if (cat != oldParent)
							return AccessRightsHelper.canEdit(cat);
					} else if (object instanceof ServerDunesObject) {
						ServerDunesObject sdo = (ServerDunesObject) object;
						return AccessRightsHelper.canEdit(sdo);
					}
					return false;
				}
			};
			Object result = ViewerViewChooser.showChooser(win, view, adaptor,
					oldParent);
			if (result == null) {
				return;
			}
			ResourceElementCategory targetCategory = null;
			if (result instanceof ResourceElementCategory) {
				targetCategory = (ResourceElementCategory) result;
			}
			if (canBeMoved(movingCategory, targetCategory)) {
				// The category is detached from its old container in memory before the parent is
				// changed and saved on the server.
				if (movingCategory.getParentResourceElementCategory() != null)
					movingCategory.getParentResourceElementCategory()
							.getResourceElementCategorys().remove(movingCategory);
				else
					factory.getServerObject().getRootResourceElementCategorys()
							.remove(movingCategory);
				movingCategory.setParentResourceElementCategory(targetCategory);
				factory.updateResourceElementCategory(movingCategory);
				// invalidate is called on the new container, which is the server object when the
				// category moves to root level.
				if (targetCategory != null)
					targetCategory.invalidate();
				else
					factory.getServerObject().invalidate();
				// When the category came from root level, only the root is reported as modified to
				// the viewer, even if the target is a category.
				if (oldParent != null) {
					getViewerPane().didModifyObject(oldParent);
					getViewerPane().didModifyObject(targetCategory != null ? targetCategory : root);
				} else {
					getViewerPane().didModifyObject(root);
				}
				ViewerSelection sel = new ViewerSelection(null, movingCategory, null);
				getViewerPane().setSelection(sel);
			} else {
				DialogHelper.notAllowed(win,
						getResourceString("CATEGORY_CANNOT_BE_MOVED"));
			}
		} catch (Exception e) {
			getViewerPane().errorHandler(e);
		}
	}

	protected Action action_moveResourceElementCategory = new AbstractAction(
			getResourceString("MOVE_RESOURCE_ELEMENT_CATEGORY"), UIUtils
					.getIconImage(this,
							"/ch/dunes/gui/graphics/buttons/move_16x16.png")) {
		@Override
		public void actionPerformed(ActionEvent e) {
			moveResourceElementCategory();
		}
	};

	protected Action action_synchronize = new AbstractAction(
			getResourceString("SYNCHRONIZE_MENU"), UIUtils
					.getIconImage(this,
							"/ch/dunes/gui/graphics/buttons/synchronize_16x16.png")) {

		@Override
		public void actionPerformed(ActionEvent e) {
			// Only resource elements go into the collection, gathered from this category and all
			// its subcategories; the categories themselves are not added.
			Collection<IPackageable> elements = new Vector<IPackageable>();
			addCategory(elements, getResourceElementCategory());
			SynchronizerHelper.synchronizeElements(getViewerPane(), elements,
					(IVSOFactoryClient) getResourceElementCategory().getFactory());
		}
		
		// Recursive depth-first walk that adds each category's elements before descending into its
		// subcategories.
		public void addCategory(Collection<IPackageable> elements, ResourceElementCategory cat) {
			elements.addAll(cat.getResourceElements());
			Collection<ResourceElementCategory> subs =	cat.getResourceElementCategorys();
			for (ResourceElementCategory cat2 : subs) {
				addCategory(elements, cat2);
			}
		}
	};
	
	protected Action action_showLocallyModified = new AbstractAction(
			getResourceString("SHOW_LOCALLY_MODIFIED"), UIUtils
					.getIconImage(this,
							"/ch/dunes/gui/graphics/buttons/showLocallyModified_16x16.png")) {

		@Override
		public void actionPerformed(ActionEvent e) {
			// Gathers every element under the category, keeps the locally modified ones, and shows
			// them in a dialog.
			Collection<ResourceElement> allElements = ResourceElementHelper.getAllResourceElementsFromCategory(getResourceElementCategory());
			Collection<IVersionable> locallyModifiedElements = VersionableHelper.getLocallyModifiedElements(allElements);
			new LocallyModifiedDialog(locallyModifiedElements);
		}
		
	};

	/**
	 * Returns null because this controller keeps no selection context; setSelectedContext ignores
	 * what it receives.
	 */
	public ViewerControllerContext getSelectionContext() {
		// nope, no context
		return null;
	}

	public void setSelectedContext(ViewerControllerContext context) {
		// nope, no context
	}

	/**
	 * Selection clicks are ignored while the focused frame is editing. For a LogEvent, the object
	 * named by its originator URI is selected instead of the event. A missing originator selects
	 * nothing, and any other failure is reported.
	 */
	@Override
	public void listPanelDidSelect(ListPanelEvent e) {
		if (Application.getDefaultApplication().getFocusFrame().isEditing()) {
			return;
		}
		Object target = e.getElement();
		if (target != null) {
			Object toSelect = target;
			if (toSelect instanceof LogEvent) {
				String uriStr = ((LogEvent) toSelect).getOriginatorUri();			
				if (uriStr != null) {
					try {
						toSelect = URIGenerator.fromUri(new URI(uriStr),
								getResourceElementCategory().getFactory(), ConvertorContext.REMOTE_CONTEXT);
					} catch (NoSuchElementException e1) {
						// originator no longer exists: select nothing
						toSelect = null;
					} catch (Exception e1) {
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

	@Override
	public void listPanelSelectionChanged(ListPanelEvent e) {
	}

	/**
	 * Built once on first call and cached; it holds only the import button.
	 */
	@Override
	public JToolBar getToolBar() {
		if (toolBar == null) {
			toolBar = UIUtils.createToolBar();
			toolBar.add(createToolBarButton(action_importResourceElement));
		}
		return toolBar;
	}

	/**
	 * Built once and cached. The show-locally-modified entry is added only when the named boolean
	 * system property is true at first build, so later changes to that property are not seen.
	 */
	public JPopupMenu getPopupMenu() {
		if (popupMenu == null) {
			popupMenu = UIUtils.getContextualMenu();
			popupMenu.add(UIUtils.getMenuItem(action_importResourceElement, null));		
			popupMenu.add(UIUtils.getMenuSeparator());
			popupMenu.add(UIUtils.getMenuItem(action_addResourceElementCategory,
					null));
			popupMenu.add(UIUtils.getMenuItem(action_moveResourceElementCategory,
					null));

			popupMenu.add(UIUtils.getMenuSeparator());

			popupMenu.add(UIUtils.getMenuItem(action_deleteThis, null));
			popupMenu.add(UIUtils.getMenuSeparator());
			popupMenu.add(UIUtils.getMenuItem(action_synchronize, null));
			popupMenu.add(UIUtils.getMenuSeparator());
			if (Boolean.getBoolean("com.vmware.vmo.islocallymodified")) {
				popupMenu.add(UIUtils.getMenuItem(action_showLocallyModified, null));
				popupMenu.add(UIUtils.getMenuSeparator());
			}			
			popupMenu.add(UIUtils.getMenuItem(action_editAccessRights, null));
			popupMenu.add(UIUtils.getMenuItem(getEditAction(), null));
		}
		return popupMenu;
	}

	/**
	 * Cached on first call, with the same items and order as the popup menu. The "sep" strings
	 * become separators in MenuHelper.createMenuItems.
	 */
	@Override
	public JComponent[] getSelectionMenuItems() {
		if (menuItems == null) {
			if (Boolean.getBoolean("com.vmware.vmo.islocallymodified")) {
				menuItems = MenuHelper.createMenuItems(new Object[] {
						action_importResourceElement, "sep",
						action_addResourceElementCategory,
						action_moveResourceElementCategory, "sep",
						action_deleteThis, "sep", action_synchronize, "sep", action_showLocallyModified, "sep",
						action_editAccessRights, getEditAction() });
			} else {
				menuItems = MenuHelper.createMenuItems(new Object[] {
						action_importResourceElement, "sep",
						action_addResourceElementCategory,
						action_moveResourceElementCategory, "sep",
						action_deleteThis, "sep", action_synchronize, "sep", 
						action_editAccessRights, getEditAction() });
			}
		}
		return menuItems;
	}
}
