/*
 * Edits and acts on one resource element inside a viewer pane, using a four-tab inspector: general
 * fields, a content viewer, an event log and access rights. The constructor builds the actions,
 * and initialize() must run before the field, menu or tab methods, because they use the components
 * it creates. The edit cycle is updateFields() filling the widgets, setEditable() unlocking them,
 * updateObject() copying them back, and doSave() or cancelEdition() finishing. Context actions for
 * export, content replacement, move, delete, synchronization and version history talk to the
 * element's factory, then tell the viewer pane what changed.
 */
package ch.dunes.vso.app.controller;

import ch.dunes.gui.ControllerHelper;
import ch.dunes.gui.DunesDialog2;
import ch.dunes.gui.UIUtils;
import ch.dunes.gui.application.Application;
import ch.dunes.gui.application.ApplicationFrame;
import ch.dunes.gui.inspector.ObjectInspectorPanel;
import ch.dunes.gui.plaf.VMOLightPanelUI;
import ch.dunes.gui.policy.editor.PolicyGenericEditionPanel;
import ch.dunes.gui.version.VersionField;
import ch.dunes.gui.viewer.MenuHelper;
import ch.dunes.gui.viewer.ViewerControllerContext;
import ch.dunes.gui.viewer.ViewerSelection;
import ch.dunes.gui.viewer.ViewerView;
import ch.dunes.gui.viewer.chooser.ViewerViewChooser;
import ch.dunes.gui.viewer.chooser.ViewerViewChooserAdaptor;
import ch.dunes.io.ByteArrayHelper;
import ch.dunes.io.FileHelper;
import ch.dunes.model.IModelObject;
import ch.dunes.model.IPackageable;
import ch.dunes.model.IVSOFactory;
import ch.dunes.model.ServerDunesObject;
import ch.dunes.model.ar.AccessRightsHelper;
import ch.dunes.model.client.IVSOFactoryClient;
import ch.dunes.model.client.VSOFactoryClient;
import ch.dunes.model.dunes.IVersionable;
import ch.dunes.model.dunes.LogEvent;
import ch.dunes.model.dunes.PolicyItemObject;
import ch.dunes.model.dunes.VersionHistory;
import ch.dunes.model.dunes.VersionableHelper;
import ch.dunes.model.resource.ResourceElement;
import ch.dunes.model.resource.ResourceElementCategory;
import ch.dunes.util.DunesServerException;
import ch.dunes.util.Localizator;
import ch.dunes.util.URI;
import ch.dunes.vso.app.DialogHelper;
import ch.dunes.vso.app.VSOHelper;
import ch.dunes.vso.app.inspector.VSOInspectorFactory;
import ch.dunes.vso.app.ops.OperationsPanel;
import ch.dunes.vso.app.synch.SynchronizerHelper;
import ch.dunes.vso.app.util.ResourceElementInspector;
import ch.dunes.vso.app.views.ResourcesViewerView;
import ch.dunes.vso.app.views.VSOViewerHelper;
import ch.dunes.vso.list.GenericListPanel;
import ch.dunes.vso.list.ListPanelEvent;
import ch.dunes.vso.list.ListPanelListener;
import ch.dunes.vso.list.VersionHistoryListPanel;
import ch.dunes.vso.log.LogListPanel;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.rmi.RemoteException;
import java.util.Collection;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.FocusManager;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSeparator;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 *  Controller for a resource element
 */
public class Controller_ResourceElement extends AccessRightsOwnerController
		implements ChangeListener, ListPanelListener {
	/**
	 * Tabs are added in initialize() in a fixed order (0 general, 1 content viewer, 2 events, 3
	 * access rights), and selectViewer, getSelectionContext and the tab-enabling code rely on
	 * those indexes.
	 */
	private JTabbedPane tabInspector;
	private JTextField tfName;
	private JTextArea taDescription;
	private VersionField vfVersion;
	private JButton viewVersionHistoryButton;
	/**
	 * Shows the MIME type read-only; updateObject never writes it back.
	 */
	private JLabel lMimeType;

	// additional interface elements
	protected Action action_deleteThis;
	/**
	 * Each action below is an anonymous AbstractAction that delegates to a private method; the
	 * same instances feed the tool bar, popup menu and selection menu, so enabling one in
	 * validateActions affects every place it appears.
	 */
	protected Action action_exportResourceElement;
	protected Action action_showVersionHistory;
	protected Action action_synchronize;
	protected Action action_updateElement;
	protected Action action_moveElement;
	protected Action action_findReferences;

	/**
	 * Built lazily on first request and then reused.
	 */
	private JPopupMenu popupMenu;
	private JToolBar toolBar;
	private OperationsPanel operationsPanel;
	/**
	 * Built once by getSelectionMenuItems and cached.
	 */
	private JComponent[] menuItems;
	/**
	 * Loaded only while its tab is showing; see stateChanged and updateFields.
	 */
	private ResourceElementInspector resourceInpector;
	/**
	 * Lists log events for the element; this controller listens to it so a double selection can
	 * navigate to the event's source.
	 */
	private LogListPanel logsView;

	/**
	 * Actions are created here, before initialize(), because createGeneralPanel needs
	 * action_showVersionHistory to build the history button.
	 */
	public Controller_ResourceElement(Localizator local, ActionMap map) {
		super(local, map);
		action_deleteThis = new AbstractAction(
				getResourceString("DELETE_MENU"),
				UIUtils
						.getIconImage(
								this,
								"/ch/dunes/gui/graphics/buttons/deleteSelected_16x16.png")) {
			public void actionPerformed(ActionEvent e) {
				deleteThis();
			}
		};
		action_exportResourceElement = new AbstractAction(
				getResourceString("EXPORT_RESOURCE_ELEMENT"),
				UIUtils
						.getIconImage(this,
								"/ch/dunes/gui/graphics/buttons/export_16x16.png")) {
			public void actionPerformed(ActionEvent e) {
				exportElement();
			}
		};
		action_updateElement = new AbstractAction(
				getResourceString("UPDATE_RESOURCE_ELEMENT"),
				UIUtils
						.getIconImage(this,
								"/ch/dunes/gui/graphics/buttons/import_16x16.png")) {
			public void actionPerformed(ActionEvent e) {
				updateElement();
			}
		};

		action_moveElement = new AbstractAction(
				getResourceString("MOVE_RESOURCE_ELEMENT"),
				UIUtils
						.getIconImage(this,
								"/ch/dunes/gui/graphics/buttons/move_16x16.png")) {
			public void actionPerformed(ActionEvent e) {
				moveElement();
			}
		};
		action_showVersionHistory = new AbstractAction(getResourceString("SHOW_VERSION_HISTORY"), UIUtils.getIconImage(this, "/ch/dunes/gui/graphics/buttons/showVersionHistory_16x16.png")) {
			public void actionPerformed(ActionEvent evt) {
				showVersionHistory();
			}
		};

		action_synchronize = new AbstractAction(
				getResourceString("SYNCHRONIZE_MENU"),
				UIUtils
						.getIconImage(this,
								"/ch/dunes/gui/graphics/buttons/synchronize_16x16.png")) {
			public void actionPerformed(ActionEvent e) {
				// A one-element collection holding the current element, which is the form
				// SynchronizerHelper takes; the raw cast lets a ResourceElement be added to a
				// Collection typed as IPackageable.
				Collection<IPackageable> elements = new Vector<IPackageable>();
				((Collection) elements).add(getResourceElement());
				SynchronizerHelper.synchronizeElements(getViewerPane(),
						elements, (IVSOFactoryClient) getResourceElement()
								.getFactory());
			}
		};
		action_findReferences = new AbstractAction(getResourceString("FIND_REFERENCES"),
				UIUtils.getIconImage(this, "/ch/dunes/gui/graphics/buttons/magnify_16x16.png")) {
			public void actionPerformed(ActionEvent e) {
				// References are shown in whichever application frame has focus, not necessarily
				// the one holding this inspector.
				ApplicationFrame af = Application.getDefaultApplication().getFocusFrame();
				Object obj = getDataObject();
				Action_DisplayReferences.displayReferencePanel(af, (IModelObject) obj);
			}
		};
	}

	/**
	 *  Initialize all components of this controller. Here must all inspector
	 *  components created and Listeners added to these components.
	 */
	public void initialize() {
		// The tab model, not the pane, gets the change listener, and stateChanged checks the event
		// source against that model.
		tabInspector = UIUtils.getTabbedPane();
		tabInspector.setBackground(UIManager
				.getColor("title-background"));
		tabInspector.setOpaque(false);
		tabInspector.setBorder(null);
		tabInspector.getModel().addChangeListener(this);

		JPanel general = createGeneralPanel();
		tabInspector.add(getResourceString("GENERAL_TAB"), general);

		// The log panel is created before the viewer tab is added but placed after it, so it lands
		// at index 2.
		logsView = new LogListPanel();
		logsView.addListPanelListener(this);

		resourceInpector = new ResourceElementInspector();
		tabInspector.add(getResourceString("VIEWER"), resourceInpector);
		tabInspector.add(getResourceString("EVENTS_TAB"), logsView);
		tabInspector.add(getResourceString("ACCESS_RIGHTS_TAB"),
				this.getAccessRightsEditor());
	}

	/**
	 * Lays out one row per field with a GridBagLayout, where pos is the row counter: 0 name, 1
	 * MIME type, 2 version plus history button, 3 operations, 4 description, 5 separator.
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
		// weighty stays 0 for the field rows so they keep their natural height.
		c.insets = new Insets(4, 2, 4, 2);
		c.weighty = 0.0;
		tfName = ControllerHelper.createTextField(centerPanel, pos++,
				getResourceString("NAME_FIELD"), layout, c, null);
		lMimeType = ControllerHelper.createInfoLabel(centerPanel, pos++, getResourceString("MIME_TYPE"), null, layout, c, null);
		vfVersion = new VersionField();
		viewVersionHistoryButton = UIUtils.getActionButton(action_showVersionHistory);
		ControllerHelper.placeSpecialComponents(centerPanel, pos++, 
					getResourceString("VERSION_FIELD"), vfVersion, layout,
					c, viewVersionHistoryButton);
		// Allowed operations are shown but never editable here, and setEditable does not unlock
		// them.
		operationsPanel = new OperationsPanel(0);
		operationsPanel.setEditable(false);
		operationsPanel.setShowHeader(false);
		ControllerHelper.placeSpecialComponents(centerPanel, pos++,
				getResourceString("ALLOWED_OPERATIONS_FIELD"),
				operationsPanel, layout, c, null);
		taDescription = ControllerHelper.createTextArea(centerPanel, pos++,
				getResourceString("DESCRIPTION"), layout, c, null);
		JSeparator lower = new JSeparator();
		c.weightx = 1.0;
		c.gridx = 0;
		c.gridwidth = 4;
		c.fill = GridBagConstraints.NONE;
		// The separator row takes all extra vertical space (weighty 1.0), which keeps the field
		// rows packed at the top of the panel.
		c.weighty = 1.0;
		c.gridy = pos++;
		layout.setConstraints(lower, c);
		centerPanel.add(lower);
		generalPanel.add(centerPanel, BorderLayout.CENTER);
		return generalPanel;
	}

	/**
	 * Disables or enables tab 1, the content viewer; when disabling, a selection on that tab moves
	 * back to tab 0 so a disabled tab is not left showing.
	 */
	private void setSriptingTabEnabled(boolean flag) {
		int scriptingIndex = 1;
		tabInspector.setEnabledAt(scriptingIndex, flag);
		if (!flag) {
			if (tabInspector.getSelectedIndex() == scriptingIndex) {
				tabInspector.setSelectedIndex(0);
			}
		}
	}

	/**
	 * Cast of the controller's data object; null when nothing is being inspected.
	 */
	public ResourceElement getResourceElement() {
		return (ResourceElement) getDataObject();
	}

	public JComponent getEditorComponent() {
		return tabInspector;
	}

	/**
	 * Return the UI component used as inspector for the current inspected
	 * object.
	 */
	public JComponent getInspector() {
		// The same tab pane is returned whether or not editing is allowed.
		JComponent result = null;
		if (!isEditionAllowed()) {
			result = tabInspector;
		} else {
			result = tabInspector;
		}
		return result;
	}

	/**
	 * Return the shared object inspector panel for the class of the current
	 * data object.
	 * 
	 * @return the inspector panel, or null if there is no data object
	 */
	private ObjectInspectorPanel getSimpleInspector() {
		// The panel comes from a shared factory keyed by the object's runtime class, so one
		// instance may serve several controllers.
		Object obj = getDataObject();
		if (obj != null) {
			ObjectInspectorPanel panel = VSOInspectorFactory
					.getSharedFactory().getObjectInspectorPanelForClass(
							obj.getClass());
			return panel;
		}
		return null;
	}

	/**
	 * Pushes the current data object into that shared panel; nothing happens when there is no data
	 * object.
	 */
	private void refreshSimpleInspector() {
		ObjectInspectorPanel inspector = getSimpleInspector();
		if (inspector != null) {
			Object obj = getDataObject();
			inspector.setValue(obj);
		}
	}

	/**
	 * Start edition of the modifiable data source. The graphic user inteface
	 * will give edition access to the user.
	 */
	public void startEdition() {
		setEditable(true);
	}

	/**
	 * Implemented to return <code>true</code>, the method should contain code
	 * that validates the editable of user inteface, using methods like
	 * <code>FieldUtils.isTextFieldCorrect(editableTextField)</code> for text
	 * fields and <code>FieldUtils.isTextAreaCorrect(editableTextArea)</code>
	 * for text areas
	 * 
	 * @return true if the content of all editable components is possible
	 */
	public boolean validateContent() {
		return true;
	}

	/**
	 * Save the content of the GUI editor into the datasource. This will always
	 * be called when <code>validateContent</code> has returned
	 * <code>true</code>
	 */
	public void doSave() {
		// Steps run in order: version history save, element update on the server, then access
		// rights. An exception from the version step is only printed and saving goes on; an
		// exception from the later steps goes to the viewer's error handler and skips the steps
		// after it.
		ResourceElement element = getResourceElement();
		try {
			try {
				IVSOFactory factory = (IVSOFactory) element.getFactory();
				IVersionable versionable = element;
				// The history comes from the version field, which updateFields loaded from the
				// element.
				VersionHistory versionHistory = vfVersion.getVersionHistory();
				VersionableHelper.saveVersionableElement(element,
						(IVSOFactoryClient) factory, versionHistory);
			} catch (Exception e) {
				e.printStackTrace();
			}
			((IVSOFactory) element.getFactory())
					.updateResourceElementOnly(element);
			// Runs only after the element update returned without throwing.
			saveAccessRights();
		} catch (Exception e) {
			getViewerPane().errorHandler(e);
		}

	}

	/**
	 * Return <code>true</code>, if the GUI editor should allow the edition of
	 * the data source.
	 * 
	 * @return true if the element can be edited in administrator mode
	 */
	public boolean isEditionAllowed() {
		// The factory stays null when no element is set, and is then passed as is to the
		// administrator-mode check.
		VSOFactoryClient factory = null;
		if (getResourceElement() != null) {
			factory = (VSOFactoryClient) getResourceElement().getFactory();
		}
		// Both conditions are needed: edit rights on the element, then administrator mode on its
		// factory.
		if (!AccessRightsHelper.canEdit(getResourceElement()))
			return false;
		return VSOHelper.isAdministratorMode(factory);
	}

	/**
	 * Cancel the edition. This will always be called, whatever the result of
	 * <code>validateContent</code>.
	 */
	public void cancelEdition() {
		ResourceElement element = getResourceElement();
		// The element is invalidated and the access-rights editor reverted, whether or not
		// validateContent passed.
		element.invalidate();
		this.revertAccessRights();
	}

	/**
	 * Implement in this method the update of the user interface fields. This
	 * method should only do the update of the fields, not setting field
	 * editable - use <code>setEditable</code> for this.
	 */
	public void updateFields() {
		ResourceElement element = getResourceElement();
		VSOFactoryClient factory = null;
		// Everything below is skipped when no element is selected, leaving the widgets with their
		// previous values.
		if (element != null) {
			factory = (VSOFactoryClient) element.getFactory();
		}
		if (element != null) {
			// update component content
			tfName.setText(element.getName());
			lMimeType.setText(element.getMimeType());
			taDescription.setText(element.getDescription());
			vfVersion.setFactory((VSOFactoryClient) element.getFactory());
			// The second argument tells the field whether the element has local modifications, so
			// it can display that state next to the version.
			vfVersion.setVersion(element.getVersion(), VersionableHelper.isLocallyModified(element));
			vfVersion.setVersionHistory(element.getVersionHistory());
			vfVersion.setElement(element);
			// The content viewer is loaded only if its tab is currently selected; otherwise
			// stateChanged loads it when the tab is chosen.
			if (tabInspector.getSelectedComponent() == resourceInpector) {
				resourceInpector.setResourceElement(element);
			}
			// Tab 1 (content viewer) is enabled only when the user may inspect the element.
			UIUtils.setTabbedPaneEnable(tabInspector, 1, AccessRightsHelper
					.canInspect(element));
			//
			// populate the actions log view
			//
			logsView.loadForOwner(element);
		}
	}

	/**
	 * Update the values of the data object according to the user interface
	 * field content.
	 * 
	 * @param modelObject
	 *            model object
	 * @return The error message or description of the update or command bar
	 *         status line
	 */
	public String updateObject(Object modelObject) {
		// Only name, description and version are copied back; the parameter is not read, and the
		// null return carries no status message.
		ResourceElement element = getResourceElement();
		element.setName(tfName.getText());
		element.setDescription(taDescription.getText());
		element.setVersion(vfVersion.getVersion());
		return null;
	}

	/**
	 * Return a component that can be used a default focus owner
	 * 
	 * @return tfName
	 */
	public JComponent getInitialFocusOwner() {
		return tfName;
	}

	/**
	 * Set the editor component editable
	 * 
	 * @param flag
	 *            editable
	 */
	public void setEditable(boolean flag) {
		// Only name, description and version become editable; the MIME type label and the
		// operations panel stay read-only.
		super.setEditable(flag);
		UIUtils.setComponentState(this.tfName, flag);
		UIUtils.setComponentState(taDescription, flag);
		vfVersion.setEnabled(flag);

	}

	// //////////////////////////////////////////////////
	// Additional user interface sections
	// //////////////////////////////////////////////////
	private void deleteThis() {
		ResourceElement element = getResourceElement();
		Frame f = UIUtils.getParentFrame(tabInspector);
		// A return of -1 means the user declined, and nothing is touched.
		int ret = DialogHelper.confirmeDelete(f,
				getResourceString("RESOURCE_ELEMENT"));
		if (ret == -1)
			return;
		VSOFactoryClient factory = (VSOFactoryClient) element.getFactory();
		ResourceElementCategory cat = element.getResourceElementCategory();
		try {
			// The server delete comes first; if it throws, the category's list, the viewer
			// selection and the list panels are left unchanged.
			factory.deleteResourceElement(element);
			// Keeps the cached category contents in step with the server without reloading them.
			cat.getResourceElements().remove(element);
			getViewerPane().deleteCurrentSelection();
			// Lets any open list panels drop the deleted element.
			GenericListPanel.notifyObjectDeleted(element);
		} catch (Exception e) {
			getViewerPane().errorHandler(e);
		}

	}

	private void exportElement() {
		// The same preference is read and written by updateElement, so export and import share one
		// last-used directory.
		String filePath = Application.getDefaultApplication()
				.getPreference("RESOURCE_LAST_SAVE_LOCATION");
		String fileName = "";
		if (filePath != null) {
			fileName += filePath;
		}
		// The chooser is pre-filled with the stored location string followed by the element's
		// name.
		fileName += getResourceElement().getName();
		JFileChooser chooser = new JFileChooser(filePath);
		chooser.setSelectedFile(new File(fileName));
		JFrame parentFrame = (JFrame) UIUtils.getParentFrame(tabInspector);
		int returnVal = chooser.showSaveDialog(parentFrame);
		if (returnVal == JFileChooser.APPROVE_OPTION) {
			File f = chooser.getSelectedFile();
			// An existing file is overwritten only after the user confirms; -1 aborts the export.
			if (f.exists()) {
				int ret = DialogHelper.confirmeOverwrite(parentFrame);
				if (ret == -1)
					return;
			}
			String fName = f.getAbsolutePath();
			try {
				exportResourceElement(fName);
				// The directory is remembered only after a successful export, because an
				// IOException skips this line.
				String dir = FileHelper.getDirectory(fName);
				Application.getDefaultApplication().setPreference(
						"RESOURCE_LAST_SAVE_LOCATION", dir);
			} catch (IOException e) {
				getViewerPane().errorHandler(e);
			}
		}
	}

	private void exportResourceElement(String path) throws IOException {
		// The element writes its own bytes to the stream; the finally block closes the file even
		// when store throws.
		FileOutputStream out = new FileOutputStream(path);
		try {
			getResourceElement().store(out);
			out.flush();
		} finally {
			out.close();
		}
	}

	/**
	 * Enable the editing actions according to the access rights on the
	 * resource element.
	 */
	public void validateActions() {
		// Delete, move, synchronize, content update and access-rights editing all require edit
		// rights; export, find references and version history are left as they are.
		action_deleteThis.setEnabled(AccessRightsHelper
				.canEdit(getResourceElement()));
		action_moveElement.setEnabled(AccessRightsHelper
				.canEdit(getResourceElement()));
		action_synchronize.setEnabled(AccessRightsHelper
				.canEdit(getResourceElement()));
		action_updateElement.setEnabled(AccessRightsHelper
				.canEdit(getResourceElement()));
		action_editAccessRights.setEnabled(AccessRightsHelper
				.canEdit(getResourceElement()));
	}

	/**
	 * Select the given element in the viewer.
	 */
	public void navigateElement(Object element) {
		VSOViewerHelper.setSelectedObject(getViewerPane(), element);
	}

	/**
	 * This model controller does not manage policy items.
	 */
	public Object resetPolicyItem(PolicyGenericEditionPanel editionPanel,
			PolicyItemObject pi) {
		return null;
	}

	private void moveElement() {
		ResourceElement element = getResourceElement();
		// The chooser is parented to whatever window has focus.
		Window win = FocusManager.getCurrentManager().getFocusedWindow();
		VSOFactoryClient factory = (VSOFactoryClient) element.getFactory();
		// Final so the anonymous adaptor below can compare candidates against the current
		// category.
		final ResourceElementCategory oldParent = element
				.getResourceElementCategory();
		ResourceElementCategory targetCategory = null;
		try {
			ServerDunesObject root = factory
					.getServerObject();
			ViewerView view = ResourcesViewerView
					.createChooserView(root);
			// Only resource categories other than the current one, and only those the user can
			// edit, are selectable in the chooser.
			ViewerViewChooserAdaptor adaptor = new ViewerViewChooserAdaptor() {
				public boolean isSelectable(ViewerViewChooser chooser,
						Object object) {
					if (object instanceof ResourceElementCategory) {
						ResourceElementCategory cat = (ResourceElementCategory) object;
						if (cat != oldParent) {
							return AccessRightsHelper.canEdit(cat);
						}
					}
					return false;
				}
			};

			targetCategory = (ResourceElementCategory) ViewerViewChooser
					.showChooser(win, view, adaptor, oldParent);
			// A null result means the chooser returned no selection, and the move is abandoned.
			if (targetCategory == null)
				return; // canceled ?
			// validate the move is possible
			if (canBeMoved(element, targetCategory)) {
				(element
						.getResourceElementCategory()).getResourceElements().remove(
						element);
				element.setResourceElementCategory(targetCategory);
				factory.updateResourceElementOnly(element);

				// update the views
				targetCategory.invalidate();
				getViewerPane().didModifyObject(oldParent);
				getViewerPane().didModifyObject(targetCategory);
				ViewerSelection selection = new ViewerSelection(null,
						element, null);
				getViewerPane().setSelection(selection);
			} else { // element cannot be moved
				DialogHelper.notAllowed(win,
						getResourceString("RESOURCE_ELEMENT_CANNOT_BE_MOVED"));
				// possible reasons: it is already within the target category,
				// or the user has no right to edit the target category
			}
		} catch (Exception e) {
			getViewerPane().errorHandler(e);
		}

	}

	/**
	 * Check resource element is not already part of target category and
	 * the user has the ability to edit the target category. If target is
	 * null, the move is to the server.
	 * 
	 * @param moving
	 * @param target
	 * @return true if can move
	 */
	private boolean canBeMoved(ResourceElement moving,
			ResourceElementCategory target) {
		// An element already in the target's list cannot move there, e.g. choosing its own
		// category.
		if (target.getResourceElements().contains(moving)) {
			return false;
		}
		// In this branch rights on the factory's server object decide; if fetching it throws, root
		// stays null and the move is refused.
		if (target == null) {
			VSOFactoryClient factory = (VSOFactoryClient) moving.getFactory();
			ServerDunesObject root = null;
			try {
				root = factory.getServerObject();
			} catch (Exception ex) {

			}
			if (root != null) {
				return AccessRightsHelper.canEdit(root);
			}
			return false;
		} else {
			return AccessRightsHelper.canEdit(target);
		}
	}

	public void showVersionHistory() {
		VersionHistoryListPanel versionHistoryListPanel = new VersionHistoryListPanel();
		// An element without history gets an empty one, which is stored on the element itself, so
		// the panel always receives an item list.
		if (getResourceElement().getVersionHistory() == null) {
			getResourceElement().setVersionHistory(new VersionHistory(""));
		}
		// The panel shows the history items directly; nothing here writes them back.
		versionHistoryListPanel.setElements(getResourceElement().getVersionHistory().getVersionHistoryItems());

		versionHistoryListPanel
				.showMeInDialog((JFrame) UIUtils.getParentFrame(getInspector()));
	}


	/**
	 * Names map to tab indexes as "general" 0, "attribute" 1 and "permission" 3. Any other name
	 * leaves the selection unchanged.
	 */
	public void selectViewer(String name) {
		// result is never read; the tab is chosen by setSelectedIndex alone, and tab 2 (events)
		// has no name to select it by.
		int result = 0;
		if (name
				.equals("attribute")) {

			tabInspector.setSelectedIndex(1);
		} else if (name.equals("general")) {
			tabInspector.setSelectedIndex(0);
		} else if (name.equals("permission")) {

			tabInspector.setSelectedIndex(3);
		}
	}

	/**
	 * Only the context name is used to pick a tab; toSelect is not read.
	 */
	public void selectSubElement(String context, Object toSelect) {

		selectViewer(context);
	}

	/**
	 * This is the reverse of selectViewer's mapping. An index with no case, such as 2, reports
	 * "general".
	 */
	public ViewerControllerContext getSelectionContext() {
		// With tab 2 (events) selected, no case matches and the preset "general" is returned.
		int index = tabInspector.getSelectedIndex();
		String tabName = "general";
		switch (index) {
		case 0:
			tabName = "general";
			break;
		case 1:
			tabName = "attribute";
			break;
		case 3:
			tabName = "permission";
		}
		return new ViewerControllerContext("tab", tabName);
	}

	public void setSelectedContext(ViewerControllerContext context) {
		// A context without a "tab" value leaves the current tab selected.
		String tabName = context.getStringValue("tab");
		if (tabName != null) {
			selectViewer(tabName);
		}
	}

	protected void updateElement() {
		JFrame frame = (JFrame) UIUtils.getParentFrame(tabInspector);
		String filePath = Application.getDefaultApplication()
				.getPreference("RESOURCE_LAST_SAVE_LOCATION");
		JFileChooser chooser = new JFileChooser(filePath);
		// Multi-selection is enabled, but only getSelectedFile is read, so a single file is used.
		chooser.setMultiSelectionEnabled(true);
		int returnVal = chooser.showOpenDialog(frame);
		if (returnVal == JFileChooser.APPROVE_OPTION) {
			File f = chooser.getSelectedFile();
			String fName = f.getAbsolutePath();
			try {
				updateElementWithFile(fName);
			} catch (Exception ex) {
				// On failure the error is shown and the return skips saving the directory, so the
				// preference changes only after a successful update.
				getViewerPane().errorHandler(ex);
				return;
			}
			String dir = FileHelper.getDirectory(fName);
			Application.getDefaultApplication().setPreference(
					"RESOURCE_LAST_SAVE_LOCATION", dir);
		}
	}

	private void updateElementWithFile(String path) throws IOException,
			RemoteException, DunesServerException {
		JFrame frame = (JFrame) UIUtils.getParentFrame(tabInspector);
		VSOFactoryClient factory = (VSOFactoryClient) getResourceElement()
				.getFactory();
		// The file name is compared with the element's name; a mismatch needs confirmation before
		// the content is replaced.
		String newName = FileHelper.getFileName(path);
		ResourceElement already = getResourceElement();
		if (!newName.equals(already.getName())) {
			// ask the user if he wants to proceed
			String[] texts = { getResourceString("CANCEL_ACTION"),
					getResourceString("UPDATE_RESOURCE") };
			// The two buttons map to -1 (cancel) and 1 (update); only -1 stops the update.
			int[] rets = { -1, 1 };
			String title = getResourceString("NOT_SAME_RESOURCE_TITLE");
			String text = getResourceString("NOT_SAME_RESOURCE_TEXT");
			String header = getResourceString("NOT_SAME_RESOURCE_HEADER");
			int ret = DunesDialog2.runQuestionDialog(frame, title, header,
					text, texts, rets);
			if (ret == -1) {
				return;
			}
		}
		// Files above 16 MB are refused before reading. Worked number: 1024*1024*16 = 16,777,216
		// bytes, so a 20 MB file (20,971,520 bytes) throws here, while exactly 16,777,216 bytes is
		// accepted.
		int len = (int) new File(path).length();
		if (len > (1024 * 1024 * 16)) {
			// file too big
			throw new IOException("File too big, > 16MB");
		}
		FileInputStream in = new FileInputStream(path);
		// fill the new content
		ByteArrayOutputStream out = new ByteArrayOutputStream((int) new File(
				path).length());
		try {
			ByteArrayHelper.fillOutputStream(in, out, 1024);
		} finally {
			// The input stream is closed even if the copy fails; an exception then stops before
			// the element is changed.
			in.close();
		}
		// Content and size are set on the local element first, then both are sent in one factory
		// call, and the viewer is told the element changed.
		already.getResourceElementContent().setContent(
				out.toByteArray());
		already.setContentSize(len);
		factory.updateResourceElementWithContent(already, already
				.getResourceElementContent());
		getViewerPane().didModifyObject(already);
	}


	// mandatory for ToolBar or Menu insertion
	/**
	 * Return the tool bar holding the export action.
	 */
	public JToolBar getToolBar() {
		// Built on first call; later calls return the same tool bar holding only the export
		// button.
		if (toolBar == null) {
			toolBar = UIUtils.createToolBar();
			toolBar.add(createToolBarButton(action_exportResourceElement));
		}
		return toolBar;
	}

	// mandatory for Contextual menu
	/**
	 * Return the contextual menu of the resource element.
	 */
	public JPopupMenu getPopupMenu() {
		if (popupMenu == null) {
			popupMenu = UIUtils.getContextualMenu();
			popupMenu.add(UIUtils.getMenuItem(action_exportResourceElement,
					null));
			popupMenu.add(UIUtils.getMenuItem(action_updateElement, null));
			popupMenu.add(UIUtils.getMenuItem(action_moveElement, null));
			popupMenu.add(UIUtils.getMenuSeparator());
			popupMenu.add(UIUtils.getMenuItem(action_findReferences, null));
			popupMenu.add(UIUtils.getMenuItem(action_showVersionHistory, null));
			popupMenu.add(UIUtils.getMenuSeparator());
			popupMenu.add(UIUtils.getMenuItem(action_deleteThis, null));
			popupMenu.add(UIUtils.getMenuSeparator());
			popupMenu.add(UIUtils.getMenuItem(action_synchronize, null));
			popupMenu.add(UIUtils.getMenuSeparator());
			popupMenu.add(UIUtils.getMenuItem(action_editAccessRights, null));
			// The generic edit action from the superclass closes the menu, after the access-rights
			// action.
			popupMenu.add(UIUtils.getMenuItem(getEditAction(), null));
		}
		return popupMenu;
	}

	public JComponent[] getSelectionMenuItems() {
		if (menuItems == null) {
			// Each "sep" string marks where MenuHelper puts a separator between action groups;
			// this list also has a separator between update and move, unlike the popup menu.
			menuItems = MenuHelper.createMenuItems(new Object[] {
					action_exportResourceElement,
					action_updateElement,
					"sep",
					action_moveElement,
					"sep",
					action_findReferences,
					action_showVersionHistory,
					"sep",
					action_deleteThis,
					"sep",
					action_synchronize,
					"sep",
					action_editAccessRights, getEditAction() });
		}
		return menuItems;
	}

	/**
	 * Loads the content viewer when its tab becomes selected, pairing with the check in
	 * updateFields so content is fetched only while visible.
	 */
	public void stateChanged(ChangeEvent event) {
		if (event.getSource() == tabInspector.getModel()) {
			Component composant = tabInspector.getSelectedComponent();
			if (composant == resourceInpector) {
				resourceInpector.setResourceElement(getResourceElement());
			}
		}
	}

	/**
	 * Plain selection changes in the log list are ignored; only listPanelDidSelect navigates.
	 */
	public void listPanelSelectionChanged(ListPanelEvent e) {

	}

	public void listPanelDidSelect(ListPanelEvent e) {
		// While the focused frame is in edit mode, log selections do not navigate, so an edit is
		// not interrupted.
		ApplicationFrame af = Application
				.getDefaultApplication().getFocusFrame();
		// a bit brutal but nobody else should be listening when we edit
		if (af.isEditing())
			return;

		Object target = e.getElement();
		// For a log event the originator URI's id is looked up as a workflow token through the
		// element's factory, and that token is selected if found; an empty or null URI does
		// nothing.
		if (target instanceof LogEvent) {
			try {
				IModelObject mo = (IModelObject) getDataObject();
				String uriString = ((LogEvent) target).getOriginatorUri();
				if (uriString != null && uriString.length() > 0) {
					URI uri = new URI(uriString);
					Object pol = ((VSOFactoryClient) mo.getFactory())
							.getWorkflowTokenForId(uri.getId());
					if (pol != null) {
						VSOViewerHelper.setSelectedObject(getViewerPane(), pol);
					}
				}
			} catch (Exception e1) {
				getViewerPane().errorHandler(e1);
			}
		} else if (target != null) {
			VSOViewerHelper.setSelectedObject(getViewerPane(), target);
		}
	}
}
