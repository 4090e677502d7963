/*
 * Drives the inspector for one policy template: a four-tab panel (general fields, script editor,
 * log events, access rights) plus the actions offered on the selected template. initialize builds
 * the tabs once, updateFields copies the template in getDataObject into them, and setEditable,
 * updateObject and doSave carry edits back to the model and the server through the template's
 * factory. Each action calls a private helper that reports any failure through the viewer pane's
 * errorHandler. validateActions enables each action from access-rights and operation checks, and
 * the toolbar, popup and selection menus are built lazily and share those same Action objects.
 */
package ch.dunes.vso.app.controller;

import ch.dunes.gui.ComponentBlinker;
import ch.dunes.gui.ControllerHelper;
import ch.dunes.gui.StringListChooser;
import ch.dunes.gui.UIUtils;
import ch.dunes.gui.application.Application;
import ch.dunes.gui.plaf.VMOLightPanelUI;
import ch.dunes.gui.policy.editor.EditionPanelDelegate;
import ch.dunes.gui.policy.editor.EventsHelper;
import ch.dunes.gui.policy.editor.PolicyGenericEditionPanel;
import ch.dunes.gui.version.VersionField;
import ch.dunes.gui.viewer.MenuHelper;
import ch.dunes.gui.viewer.ViewerControllerContext;
import ch.dunes.gui.viewer.ViewerSelection;
import ch.dunes.gui.viewer.ViewerView;
import ch.dunes.gui.viewer.chooser.ViewerViewChooser;
import ch.dunes.gui.viewer.chooser.ViewerViewChooserAdaptor;
import ch.dunes.io.FileHelper;
import ch.dunes.model.IModelObject;
import ch.dunes.model.IPackageable;
import ch.dunes.model.IVSOFactory;
import ch.dunes.model.OperationsUtilities;
import ch.dunes.model.ServerDunesObject;
import ch.dunes.model.ar.AccessRightsHelper;
import ch.dunes.model.client.IVSOFactoryClient;
import ch.dunes.model.client.VSOFactoryClient;
import ch.dunes.model.dunes.IContentApproval;
import ch.dunes.model.dunes.LogEvent;
import ch.dunes.model.dunes.PolicyEventDescriptor;
import ch.dunes.model.dunes.PolicyGeneric;
import ch.dunes.model.dunes.PolicyItem;
import ch.dunes.model.dunes.PolicyItemObject;
import ch.dunes.model.dunes.PolicyTemplate;
import ch.dunes.model.dunes.PolicyTemplateCategory;
import ch.dunes.model.dunes.PolicyTemplateHelper;
import ch.dunes.model.dunes.VersionHistory;
import ch.dunes.model.dunes.VersionableHelper;
import ch.dunes.model.dunes.xml.XmlPolicyContentWriter;
import ch.dunes.model.dunes.xml.XmlVersionHistoryWriter;
import ch.dunes.util.Localizator;
import ch.dunes.util.URI;
import ch.dunes.vso.app.DialogHelper;
import ch.dunes.vso.app.VSOApplicationFrame;
import ch.dunes.vso.app.VSOHelper;
import ch.dunes.vso.app.ops.OperationsPanel;
import ch.dunes.vso.app.synch.SynchronizerHelper;
import ch.dunes.vso.app.tools.convertion.ScriptingConverterDialog;
import ch.dunes.vso.app.util.PolicyFileManager;
import ch.dunes.vso.app.util.PolicyTemplateFileFilter;
import ch.dunes.vso.app.views.PolicyTemplateView;
import ch.dunes.vso.app.views.VSOViewerHelper;
import ch.dunes.vso.app.x509.ContentApprovalField;
import ch.dunes.vso.app.x509.ContentApprovalFieldDelegate;
import ch.dunes.vso.gui.ObfuscatorAccessory;
import ch.dunes.vso.list.GenericListPanel;
import ch.dunes.vso.list.ListPanelEvent;
import ch.dunes.vso.list.ListPanelListener;
import ch.dunes.vso.list.VersionHistoryListPanel;
import ch.dunes.vso.log.LogListPanel;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.File;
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
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSeparator;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.UIManager;

/**
 * Acts as the edition delegate for the script editor, the content-approval delegate for the owner
 * field, and the listener for the events list. Its tab indices are fixed by the add order in
 * initialize: 0 general, 1 script, 2 events, 3 access rights.
 */
public class Controller_PolicyTemplate extends AccessRightsOwnerController
		implements EditionPanelDelegate, ContentApprovalFieldDelegate, ListPanelListener {

	private JTabbedPane tabInspector;
	private JTextField tfName;
	private ContentApprovalField caField;
	private JTextArea taDescription;
	private VersionField vfVersion;
	private JButton viewVersionHistoryButton;
	private PolicyGenericEditionPanel genericEditor;

	/**
	 * Policy content XML captured in updateFields and again after each successful doSave.
	 */
	private String oldPolicyContentXml;

	/**
	 * toolBar, popupMenu and menuItems are built on first request and then reused, so later action
	 * changes reach them only through the Action objects.
	 */
	private JPopupMenu popupMenu;
	private JToolBar toolBar;
	private OperationsPanel operationsPanel;
	private JComponent[] menuItems;
	private LogListPanel logsView;

	public Controller_PolicyTemplate(Localizator local, ActionMap map) {
		super(local, map);
	}

	/**
	 * Must run before updateFields, setEditable or any editing call, because it creates the
	 * components those methods use. The add order below fixes the tab indices that
	 * setSriptingTabEnabled, updateFields, selectViewer and getSelectionContext rely on.
	 */
	public void initialize() {
		tabInspector = UIUtils.getTabbedPane();
		tabInspector.setBackground(UIManager.getColor("title-background"));
		tabInspector.setOpaque(false);
		tabInspector.setBorder(null);
		JPanel general = createGeneralPanel();

		tabInspector.add(getResourceString("GENERAL_TAB"), general);
		// The controller listens to the log list so that picking an event can navigate to it (see
		// listPanelDidSelect).
		logsView = new LogListPanel();
		logsView.addListPanelListener(this);

		genericEditor = new PolicyGenericEditionPanel();
		genericEditor.setDelegate(this);

		tabInspector.add(getResourceString("SCRIPT_TAB"), genericEditor);
		tabInspector.add(getResourceString("EVENTS_TAB"), logsView);
		tabInspector.add(getResourceString("ACCESS_RIGHTS_TAB"), getAccessRightsEditor());
	}

	private JPanel createGeneralPanel() {
		JPanel generalPanel = new JPanel(new BorderLayout());
		generalPanel.setUI(new VMOLightPanelUI());
		generalPanel.setOpaque(true);

		JPanel centerPanel = new JPanel();

		GridBagConstraints c = new GridBagConstraints();
		GridBagLayout layout = new GridBagLayout();
		centerPanel.setLayout(layout);
		centerPanel.setOpaque(false);
		c.fill = GridBagConstraints.HORIZONTAL;

		// pos is the GridBagLayout row and goes up by one per field: name 0, version 1, owner 2,
		// allowed operations 3, description 4, so the filler below lands in row 5.
		int pos = 0;
		c.insets = new Insets(4, 2, 4, 2);
		c.weighty = 0;
		tfName = ControllerHelper.createTextField(centerPanel, pos++, getResourceString("NAME_FIELD"), layout, c, null);

		vfVersion = new VersionField();
		// action_showVersionHistory is already set here, because field initializers run when the
		// object is built and initialize is called afterwards.
		viewVersionHistoryButton = UIUtils.getActionButton(action_showVersionHistory);
		ControllerHelper.placeSpecialComponents(centerPanel, pos++, getResourceString("VERSION_FIELD"), vfVersion,
				layout, c, viewVersionHistoryButton);

		caField = new ContentApprovalField();
		ControllerHelper.placeSpecialComponent(centerPanel, pos++, getResourceString("OWNER_FIELD"), layout, c, caField);

		// The operations panel only shows what updateFields loads from the template and cannot be
		// edited.
		operationsPanel = new OperationsPanel(0);
		operationsPanel.setEditable(false);
		operationsPanel.setShowHeader(false);

		ControllerHelper.placeSpecialComponents(centerPanel, pos++, getResourceString("ALLOWED_OPERATIONS_FIELD"),
				operationsPanel, layout, c, null);

		taDescription = ControllerHelper.createTextArea(centerPanel, pos++, getResourceString("DESCRIPTION"), layout, c,
				null);

		// Add a dummy separator to the panel so that the rest of the space is
		// used by
		// this panel.
		JSeparator lower = new JSeparator();
		c.weightx = 1.0;
		c.gridx = 0;
		c.gridwidth = 4;
		c.fill = GridBagConstraints.NONE;
		// weighty 1.0 on the last row alone gives it all spare vertical height, so the fields
		// above keep their natural height at the top.
		c.weighty = 1.0;
		c.gridy = pos++;
		layout.setConstraints(lower, c);
		centerPanel.add(lower);
		generalPanel.add(centerPanel, BorderLayout.CENTER);
		return generalPanel;
	}

	/**
	 * Index 1 is the script tab. When that tab is disabled while selected, selection moves to the
	 * general tab so no disabled tab stays shown.
	 */
	private void setSriptingTabEnabled(boolean flag) {
		final int scriptingIndex = 1;
		tabInspector.setEnabledAt(scriptingIndex, flag);

		if (!flag && tabInspector.getSelectedIndex() == scriptingIndex) {
			tabInspector.setSelectedIndex(0);
		}
	}

	private String[] getPossibleTypes() {
		String[] possibleEntries = { getResourceString("TYPE_ANY"),
				getResourceString("TYPE_INFRASTRUCTURE"), getResourceString("TYPE_VIRTUAL_MACHINE")
				};
		return possibleEntries;
	}

	public PolicyTemplate getPolicyTemplate() {
		return (PolicyTemplate) getDataObject();
	}

	public JComponent getEditorComponent() {
		return tabInspector;
	}

	public JComponent getInspector() {
		return tabInspector;
	}

	public void startEdition() {
		setEditable(true);
	}

	/**
	 * No field check is done here; the name check lives in updateObject.
	 */
	public boolean validateContent() {
		return true;
	}

	/**
	 * The editor must flush its edits into the template before the versioned save, or the save
	 * would store the old script. On success the saved XML becomes the new baseline and access
	 * rights are saved; on any exception the error is shown and cancelEdition drops the local
	 * changes.
	 */
	public void doSave() {
		genericEditor.saveEdition();
		PolicyTemplate pol = getPolicyTemplate();
		try {
			IVSOFactory factory = (IVSOFactory) pol.getFactory();
			VersionHistory versionHistory = vfVersion.getVersionHistory();
			VersionableHelper.saveVersionableElement(pol, (IVSOFactoryClient) factory, versionHistory);
			oldPolicyContentXml = pol.getPolicyContent().getXmlContent();
			saveAccessRights();
		} catch (Exception e) {
			getViewerPane().errorHandler(e);
			cancelEdition();
		}
	}

	/**
	 * Three gates must all pass: edit rights on the template, OperationsUtilities.isEditable, and
	 * the server allowing "updatePolicyTempateOnly". Any exception from that server check counts
	 * as not allowed, not as an error.
	 */
	public boolean isEditionAllowed() {
		if (!AccessRightsHelper.canEdit(getPolicyTemplate())) {
			return false;
		}
		boolean ok = OperationsUtilities.isEditable(getPolicyTemplate());
		if (ok) {
			VSOFactoryClient factory = (VSOFactoryClient) getPolicyTemplate().getFactory();
			try {
				factory.checkIfMethodAllowed("updatePolicyTempateOnly");
			} catch (Exception ex) {
				ok = false;
			}
		}
		return ok;
	}

	/**
	 * invalidate followed by loadContent reloads the template's content, dropping edits made since
	 * the last load; access-rights edits are reverted as well.
	 */
	public void cancelEdition() {

		PolicyTemplate pol = getPolicyTemplate();
		pol.invalidate();

		pol.loadContent();
		revertAccessRights();
	}

	/**
	 * The editor's notice text depends only on administrator mode, so it is set even when no
	 * template is selected. In that case factory stays null and is passed to isAdministratorMode
	 * as is.
	 */
	public void updateFields() {
		PolicyTemplate pol = getPolicyTemplate();
		VSOFactoryClient factory = null;
		if (pol != null) {
			factory = (VSOFactoryClient) pol.getFactory();
		}
		if (!VSOHelper.isAdministratorMode(factory)) {
			genericEditor.setObfuscatedText(getResourceString("DISABLED_USER_MODE"));
		} else {
			genericEditor.setObfuscatedText(null);
		}

		if (pol != null) {
			// load content
			oldPolicyContentXml = pol.getPolicyContent().getXmlContent();
			tfName.setText(pol.getName());
			if (OperationsUtilities.isObfuscated((pol))) {
				setSriptingTabEnabled(false);
			} else {
				setSriptingTabEnabled(true);
			}
			operationsPanel.setAllowedOperations(pol.getAllowedOperations());

			caField.setContentApproval(factory, this);
			taDescription.setText(pol.getDescription());
			genericEditor.setPolicyGeneric(pol);
			vfVersion.setFactory((VSOFactoryClient) pol.getFactory());
			// The second argument tells the version field whether the template has local changes
			// since its last saved version.
			vfVersion.setVersion(pol.getVersion(), VersionableHelper.isLocallyModified(pol));
			vfVersion.setVersionHistory(pol.getVersionHistory());
			vfVersion.setElement(pol);
			logsView.loadForOwner(pol);
		}
		// This runs after the call above and sets the same script tab again, so the script tab is
		// enabled only if canInspect also allows it.
		UIUtils.setTabbedPaneEnable(tabInspector, 1, AccessRightsHelper.canInspect(getPolicyTemplate()));
	}

	public IContentApproval getContentApproval(ContentApprovalField field) {
		return getPolicyTemplate().getPolicyContent();
	}

	/**
	 * Returns null when the fields were copied into modelObject, and a non-null string when they
	 * were not. A caller must treat any non-null value as "do not save". The template itself is
	 * passed to the name check along with its factory.
	 */
	public String updateObject(Object modelObject) {
		PolicyTemplate pol = (PolicyTemplate) modelObject;
		String newName = tfName.getText();
		try {
			// If the duplicate-name check itself throws, the error is shown and returned, so
			// nothing is saved.
			if (PolicyTemplateHelper.nameAlreadyExists(newName, (IVSOFactory) pol.getFactory(), pol)) {
				ComponentBlinker.doBlinking(tfName, getResourceString("NAME_ALREADY_EXISTS"));
				return "NAME_ALREADY_EXISTS"; // don't save!
			}
		} catch (Exception e) {
			getViewerPane().errorHandler(e);
			return e.toString();
		}
		// The new name, description and version are written only after the name check has passed.
		pol.setName(tfName.getText());
		pol.setDescription(taDescription.getText());
		pol.setVersion(vfVersion.getVersion());
		return null;
	}

	public JComponent getInitialFocusOwner() {
		return tfName;
	}

	/**
	 * The superclass state is set first, then each editable field of this controller. The
	 * content-approval and operations fields are left as they are.
	 */
	public void setEditable(boolean flag) {
		super.setEditable(flag);
		genericEditor.setEditable(flag);
		UIUtils.setComponentState(tfName, flag);
		UIUtils.setComponentState(taDescription, flag);
		vfVersion.setEnabled(flag);
	}

	// <<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<
	// Actions implementation
	// >>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>
	protected Action action_deleteThis = new AbstractAction(getResourceString("DELETE_MENU"),
			UIUtils.getIconImage(this, "/ch/dunes/gui/graphics/buttons/deleteSelected_16x16.png")) {
		public void actionPerformed(ActionEvent e) {
			deleteThis();
		}
	};

	/**
	 * confirmeDelete returning -1 aborts. The server delete runs first, so if it throws, the
	 * template stays in its category and in the viewer. Only after it succeeds is the template
	 * removed from the local category list and the viewer selection, and other list panels are
	 * then notified.
	 */
	private void deleteThis() {
		PolicyTemplate policy = getPolicyTemplate();
		Frame f = UIUtils.getParentFrame(tabInspector);
		int ret = DialogHelper.confirmeDelete(f,
				getResourceString("POLICY_TEMPLATE"));
		if (ret == -1) {
			return;
		}

		VSOFactoryClient factory = (VSOFactoryClient) policy.getFactory();
		PolicyTemplateCategory ptc = policy.getPolicyTemplateCategory();
		try {
			factory.deletePolicyTempate(policy);
			ptc.getPolicyTemplates().remove(policy);
			getViewerPane().deleteCurrentSelection();
			GenericListPanel.notifyObjectDeleted(policy);
		} catch (Exception e) {
			getViewerPane().errorHandler(e);
		}
	}

	protected Action action_exportPolicyTemplate = new AbstractAction(getResourceString("EXPORT_POLICY_TEMPLATE"),
			UIUtils.getIconImage(this, "/ch/dunes/gui/graphics/buttons/export_16x16.png")) {
		public void actionPerformed(ActionEvent e) {
			exportPolicyTemplate();
		}
	};

	/**
	 * The suggested file name is the last save location with the template name and ".policy"
	 * appended. The extension is added again if the chosen path lacks it: picking "/tmp/out" gives
	 * "/tmp/out.policy", while "/tmp/out.policy" is kept as is. An existing file is overwritten
	 * only after confirmation, where -1 means cancel.
	 */
	private void exportPolicyTemplate() {
		String filePath = Application.getDefaultApplication().getPreference("LAST_SAVE_LOCATION");
		String fileName = ""; //$NON-NLS-1$
		if (filePath != null)
			fileName += filePath;
		fileName += getPolicyTemplate().getName() + "." + "policy";
		JFileChooser chooser = new JFileChooser(filePath);
		chooser.setSelectedFile(new File(fileName));
		chooser.addChoosableFileFilter(new PolicyTemplateFileFilter());
		ObfuscatorAccessory ownerChooser = new ObfuscatorAccessory(getResourceString("OBFUSCATOR_OWNER_FIELD"),
				getResourceString("OBFUSCATOR_OWNER_TEXT"));
		chooser.setAccessory(ownerChooser);
		JFrame parentFrame = (JFrame) UIUtils.getParentFrame(tabInspector);
		int returnVal = chooser.showSaveDialog(parentFrame);
		if (returnVal == JFileChooser.APPROVE_OPTION) {
			// The string typed into the chooser accessory is passed on as the owner written into
			// the exported file.
			String owner = ownerChooser.getString();
			File f = chooser.getSelectedFile();
			String fName = f.getAbsolutePath();
			if (!fName.endsWith(".policy"))
				fName += "." + "policy";
			// See if file already exists
			if (new File(fName).exists()) {
				int ret = DialogHelper.confirmeOverwrite(parentFrame);
				if (ret == -1) {
					return;
				}
			}
			exportPolicyTemplate(fName, owner);
			// The inner export catches its own errors, so the last save location is updated even
			// when writing failed.
			String dir = FileHelper.getDirectory(fName);
			Application.getDefaultApplication().setPreference("LAST_SAVE_LOCATION", dir);
		}
	}

	/**
	 * The content is reloaded first, so the export reflects the stored template, not unsaved
	 * edits. The policy XML, the owner string and the version-history XML go into one file through
	 * PolicyFileManager.
	 */
	private void exportPolicyTemplate(String path, String obfuscator) {
		try {
			XmlPolicyContentWriter writer = new XmlPolicyContentWriter();
			getPolicyTemplate().loadContent();
			String xml = writer.getXmlContentFromPolicyGeneric(getPolicyTemplate(), false);
			XmlVersionHistoryWriter vhWriter = new XmlVersionHistoryWriter();
			String vhXml = vhWriter.writeAsXml(getPolicyTemplate().getVersionHistory());
			PolicyFileManager fileManager = new PolicyFileManager(path);
			fileManager.writeContent(xml, obfuscator, vhXml);
		} catch (Exception e) {
			getViewerPane().errorHandler(e);
		}
	}

	/**
	 * Export follows OperationsUtilities.isExportable, both apply actions follow execute rights,
	 * access-rights editing follows admin rights, and each other action follows isEditionAllowed,
	 * which is queried separately for each one.
	 */
	public void validateActions() {
		action_exportPolicyTemplate.setEnabled(OperationsUtilities.isExportable(getPolicyTemplate()));
		action_deleteThis.setEnabled(isEditionAllowed());
		action_moveTemplate.setEnabled(isEditionAllowed());
		action_duplicateTemplate.setEnabled(isEditionAllowed());
		action_synchronize.setEnabled(isEditionAllowed());
		action_applyPolicyTemplate.setEnabled(AccessRightsHelper.canExecute(getPolicyTemplate()));
		action_applyPolicyTemplateAs.setEnabled(AccessRightsHelper.canExecute(getPolicyTemplate()));
		action_convertToVersion3ForVMware.setEnabled(isEditionAllowed());
		action_convertToVersion3ForMicrosoft.setEnabled(isEditionAllowed());
		action_editAccessRights.setEnabled(AccessRightsHelper.canAdmin(getPolicyTemplate()));
	}

	/**
	 * Asks for the sdk type param of the PolicyItemObject (a string in the
	 * possible values)
	 */
	public PolicyItem createPolicyItem(PolicyGenericEditionPanel editionPanel, PolicyGeneric pol, String sudgestedTag) {
		// Returns null when the user closes the chooser without a choice, so the caller must
		// handle no item being created.
		Frame f = UIUtils.getParentFrame(tabInspector);
		IVSOFactoryClient factory = (IVSOFactoryClient) getPolicyTemplate().getFactory();
		String[] possible = EventsHelper.getTypesGeneratingEvents(factory);

		String sdkType = StringListChooser.chooseString(f, getResourceString("ITEM_TYPE_CHOOSER"),
				getResourceString("ITEM_TYPE"), possible);
		if (sdkType == null) {
			return null;
		}
		// The new item takes the suggested tag, the chosen SDK type and TYPE_ANY as its type.
		PolicyItemObject pis = new PolicyItemObject(sudgestedTag, null);
		pis.setSdkType(sdkType);
		pis.setType(PolicyItemObject.TYPE_ANY);
		return pis;
	}

	public void navigateElement(Object element) {
		VSOViewerHelper.setSelectedObject(getViewerPane(), element);
	}

	/**
	 * Always returns null.
	 */
	public Object resetPolicyItem(PolicyGenericEditionPanel editionPanel, PolicyItemObject pi) {
		return null;
	}

	protected Action action_moveTemplate = new AbstractAction(getResourceString("MOVE_POLICY_TEMPLATE"),
			UIUtils.getIconImage(this, "/ch/dunes/gui/graphics/buttons/move_16x16.png")) {
		public void actionPerformed(ActionEvent e) {
			moveTemplate();
		}
	};

	/**
	 * The chooser accepts only categories other than the current one on which the user has edit
	 * rights, and starts at the current category. Returning null from the chooser means the user
	 * cancelled.
	 */
	private void moveTemplate() {
		PolicyTemplate policy = getPolicyTemplate();
		Window win = FocusManager.getCurrentManager().getFocusedWindow();
		VSOFactoryClient factory = (VSOFactoryClient) policy.getFactory();
		final PolicyTemplateCategory oldParent = policy.getPolicyTemplateCategory();
		try {
			ServerDunesObject root = factory.getServerObject();
			ViewerView view = PolicyTemplateView.createChooserView(root);
			ViewerViewChooserAdaptor adaptor = new ViewerViewChooserAdaptor() {
				public boolean isSelectable(ViewerViewChooser chooser, Object object) {
					if (object instanceof PolicyTemplateCategory) {
						PolicyTemplateCategory cat = (PolicyTemplateCategory) object;
						if (cat != oldParent) {
							return AccessRightsHelper.canEdit(cat);
						}
					}
					return false;
				}

			};

			PolicyTemplateCategory targetCategory = (PolicyTemplateCategory) ViewerViewChooser.showChooser(win, view,
					adaptor, oldParent);
			if (targetCategory == null) {
				return;
			}
			if (canBeMoved(policy, targetCategory)) {
				// The category is changed and the server is updated before the template leaves the
				// old category's local list.
				policy.setPolicyTemplateCategory(targetCategory);
				try {
					factory.updatePolicyTempateOnly(policy);
				} catch (Exception ex) {
					// On a server failure the local category is restored before rethrowing, so the
					// model stays consistent with the server and the outer catch reports the
					// error.
					policy.setPolicyTemplateCategory(oldParent);
					throw ex;
				}
				oldParent.getPolicyTemplates().remove(policy);
				// The target is invalidated so its template list is rebuilt, and both categories
				// are marked modified so the viewer redraws them before the moved template is
				// selected again.
				targetCategory.invalidate();
				getViewerPane().didModifyObject(oldParent);
				getViewerPane().didModifyObject(targetCategory);
				ViewerSelection selection = new ViewerSelection(null, policy, null);
				getViewerPane().setSelection(selection);
			} else {
				DialogHelper.notAllowed(win,getResourceString("POLICY_TEMPLATE_CANNOT_BE_MOVED"));
			}
		} catch (Exception e) {
			getViewerPane().errorHandler(e);
		}
	}

	/**
	 * Returns false when the target already contains the template, and otherwise the edit right on
	 * the target category.
	 */
	private boolean canBeMoved(PolicyTemplate moving, PolicyTemplateCategory target) {
		if (target.getPolicyTemplates().contains(moving)) {
			return false;
		} else if (target == null) {
			// if can edit the factory server dunes object;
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

	protected Action action_duplicateTemplate = new AbstractAction(getResourceString("DUPLICATE_POLICY_TEMPLATE"),
			UIUtils.getIconImage(this, "/ch/dunes/gui/graphics/buttons/duplicate_16x16.png")) {
		public void actionPerformed(ActionEvent e) {
			Action_DuplicatePolicyTemplate.duplicatePolicyTemplate(getViewerPane(), getPolicyTemplate());
		}
	};

	protected Action action_showVersionHistory = new AbstractAction(getResourceString("SHOW_VERSION_HISTORY"),
			UIUtils.getIconImage(this, "/ch/dunes/gui/graphics/buttons/showVersionHistory_16x16.png")) {

		public void actionPerformed(ActionEvent e) {
			showVersionHistory();
		}

	};

	/**
	 * A missing history is replaced by a new empty VersionHistory that is stored on the template,
	 * so the list always has a collection to show. This changes the model even though only a
	 * dialog is displayed.
	 */
	public void showVersionHistory() {
		VersionHistoryListPanel versionHistoryListPanel = new VersionHistoryListPanel();
		if (getPolicyTemplate().getVersionHistory() == null) {
			getPolicyTemplate().setVersionHistory(new VersionHistory(""));
		}
		versionHistoryListPanel.setElements(getPolicyTemplate().getVersionHistory().getVersionHistoryItems());
		versionHistoryListPanel.showMeInDialog((JFrame) UIUtils.getParentFrame(getInspector()));
	}

	protected Action action_applyPolicyTemplate = new AbstractAction(getResourceString("CREATE_POLICY"),
			UIUtils.getIconImage(this, "/ch/dunes/gui/graphics/buttons/applyPolicyTemplate_16x16.png")) {

		public void actionPerformed(ActionEvent e) {
			// Both apply actions use the viewer pane of the currently focused application frame,
			// not this controller's own getViewerPane. They differ only in the final boolean
			// passed to applyPolicyTemplate.
			VSOApplicationFrame af = (VSOApplicationFrame)Application.getDefaultApplication().getFocusFrame();
			Action_ApplyPolicyTemplate.applyPolicyTemplate(af.getViewerPane(), getPolicyTemplate(),false);
			
		}
	};

	protected Action action_applyPolicyTemplateAs = new AbstractAction(getResourceString("CREATE_POLICY_AS"),
			UIUtils.getIconImage(this, "/ch/dunes/gui/graphics/buttons/applyPolicyAs_16x16.png")) {

		public void actionPerformed(ActionEvent e) {			
			VSOApplicationFrame af = (VSOApplicationFrame)Application.getDefaultApplication().getFocusFrame();
			Action_ApplyPolicyTemplate.applyPolicyTemplate(af.getViewerPane(), getPolicyTemplate(),true);
		}
	};

	/**
	 * Names map to tabs "schema" 1, "permission" 3 and "general" 0; any other name leaves the
	 * selection unchanged.
	 */
	public void selectViewer(String name) {
		int result = 0;
		if (name.equals("schema")) {
			tabInspector.setSelectedIndex(1);
		} else if (name.equals("permission")) {
			tabInspector.setSelectedIndex(3);
		} else if (name.equals("general")) {
			tabInspector.setSelectedIndex(0);
		}
	}

	public void selectSubElement(String context, Object toSelect) {
		selectViewer(context);
		// Only PolicyEventDescriptor values are passed on to the script editor's tree. Other
		// values just switch the tab.
		if (toSelect instanceof PolicyEventDescriptor) {
			genericEditor.selectObjectInTree(toSelect);
		}
	}

	/**
	 * Produces the "tab" context value that setSelectedContext reads back through selectViewer, so
	 * a saved selection can be restored.
	 */
	public ViewerControllerContext getSelectionContext() {
		int index = tabInspector.getSelectedIndex();
		String tabName = "general";
		// Indices with no name here, such as the events tab, are reported as "general".
		switch (index) {
		case 0:
			tabName = "general";
			break;
		case 1:
			tabName = "schema";
			break;
		case 3:
			tabName = "permission";
			break;
		default:
			break;
		}
		ViewerControllerContext context = new ViewerControllerContext(//$NON-NLS-1$
				"tab", tabName); //$NON-NLS-1$
		return context;
	}

	public void setSelectedContext(ViewerControllerContext context) {
		String tabName = context.getStringValue("tab"); //$NON-NLS-1$
		if (tabName != null) {
			selectViewer(tabName);
		}
	}

	public JToolBar getToolBar() {
		if (toolBar == null) {
			toolBar = UIUtils.createToolBar();
			toolBar.add(createToolBarButton(action_exportPolicyTemplate));
			toolBar.add(createToolBarButton(action_applyPolicyTemplate));
		}
		return toolBar;
	}

	/**
	 * Built once and cached, with the same order and separator positions as getSelectionMenuItems.
	 */
	public JPopupMenu getPopupMenu() {
		if (popupMenu == null) {
			popupMenu = UIUtils.getContextualMenu();
			popupMenu.add(UIUtils.getMenuItem(action_exportPolicyTemplate, null));
			popupMenu.add(UIUtils.getMenuItem(action_moveTemplate, null));
			popupMenu.add(UIUtils.getMenuItem(action_duplicateTemplate, null));
			popupMenu.add(UIUtils.getMenuSeparator());
			popupMenu.add(UIUtils.getMenuItem(action_applyPolicyTemplate, null));
			popupMenu.add(UIUtils.getMenuItem(action_applyPolicyTemplateAs, null));
			popupMenu.add(UIUtils.getMenuSeparator());
			popupMenu.add(UIUtils.getMenuItem(action_showVersionHistory, null));
			popupMenu.add(UIUtils.getMenuSeparator());
			popupMenu.add(UIUtils.getMenuItem(action_deleteThis, null));
			popupMenu.add(UIUtils.getMenuSeparator());
			popupMenu.add(UIUtils.getMenuItem(action_synchronize, null));
			popupMenu.add(UIUtils.getMenuSeparator());
			popupMenu.add(UIUtils.getMenuItem(action_editAccessRights, null));
			popupMenu.add(UIUtils.getMenuItem(getEditAction(), null));
		}
		return popupMenu;
	}

	protected Action action_convertToVersion3ForVMware = new AbstractAction(
			getResourceString("CONVERT_SCRIPTING_FOR_VMWARE"),
			UIUtils.getIconImage(this, "/ch/dunes/gui/graphics/buttons/convert_16x16.png")) {
		public void actionPerformed(ActionEvent e) {
			convertToVersion3(1);
		}
	};

	protected Action action_convertToVersion3ForMicrosoft = new AbstractAction(
			getResourceString("CONVERT_SCRIPTING_FOR_MICROSOFT"),
			UIUtils.getIconImage(this, "/ch/dunes/gui/graphics/buttons/convert_16x16.png")) {
		public void actionPerformed(ActionEvent e) {
			convertToVersion3(0);
		}
	};

	// type 1 converts for VMware, any other value for Microsoft
	private void convertToVersion3(int type) {
		// Content is saved and the viewer refreshed only when the converter dialog returns true. A
		// save failure is reported but does not undo the conversion already applied to the
		// template.
		Frame f = UIUtils.getParentFrame(genericEditor);

		boolean saveIt = false;
		if (type == 1) {
			saveIt = ScriptingConverterDialog.convertPolicyGenericForVMware(f, getPolicyTemplate());
		} else {
			saveIt = ScriptingConverterDialog.convertPolicyGenericForMicrosoft(f, getPolicyTemplate());
		}
		if (saveIt) {
			try {
				PolicyGeneric pg = getPolicyTemplate();
				pg.savePolicyContent();
				getViewerPane().refreshCurrentSelection();
			} catch (Exception e) {
				getViewerPane().errorHandler(e);
			}
		}

	}

	public JComponent[] getSelectionMenuItems() {
		if (menuItems == null) {
			// Each "sep" entry sits where getPopupMenu places a separator, keeping both menus in
			// the same layout.
			menuItems = MenuHelper.createMenuItems(new Object[] {action_exportPolicyTemplate, action_moveTemplate, 
					action_duplicateTemplate, "sep",action_applyPolicyTemplate,
					action_applyPolicyTemplateAs,
					"sep",
					action_showVersionHistory,
					"sep",
					action_deleteThis,
					"sep",
					action_synchronize,
					"sep",
					action_editAccessRights, 
					getEditAction()});
		}
		return menuItems;
	}

	protected Action action_synchronize = new AbstractAction(getResourceString(
			"SYNCHRONIZE_MENU"), UIUtils.getIconImage(this, "/ch/dunes/gui/graphics/buttons/synchronize_16x16.png")) {
		public void actionPerformed(ActionEvent e) {
			// The single template is wrapped in a collection because synchronizeElements takes a
			// group of elements.
			Collection<IPackageable> elements = new Vector<IPackageable>();
			elements.add(getPolicyTemplate());
			SynchronizerHelper.synchronizeElements(getViewerPane(), elements,
					(IVSOFactoryClient) getPolicyTemplate().getFactory());
		}
	};

	public void listPanelSelectionChanged(ListPanelEvent e) {
	}

	/**
	 * Selections are ignored while the focused frame is in editing mode, so navigation cannot
	 * leave an edit half done. For a LogEvent, the ID in its originator URI is looked up as a
	 * workflow token on the server. A null or empty URI, or a lookup that finds nothing, selects
	 * nothing.
	 */
	public void listPanelDidSelect(ListPanelEvent e) {
		if(  Application.getDefaultApplication().getFocusFrame().isEditing()){
			return;
		}
		Object target = e.getElement();
		if (target instanceof LogEvent) {
			try {
				IModelObject mo = (IModelObject) getDataObject();
				String uriString = ((LogEvent) target).getOriginatorUri();
				if (uriString != null && uriString.length() > 0) {
					URI uri = new URI(uriString);
					Object pol = ((VSOFactoryClient) mo.getFactory()).getWorkflowTokenForId(uri.getId());
					if (pol != null) {
						VSOViewerHelper.setSelectedObject(getViewerPane(), pol);
					}
				}
			} catch (Exception ex) {
				getViewerPane().errorHandler(ex);
			}
		} else if (target != null) {
			VSOViewerHelper.setSelectedObject(getViewerPane(), target);
		}
	}

}
