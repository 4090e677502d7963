/*
 * Drives the editor and inspector for one web view object, arranged as a tab pane with four tabs
 * in a fixed order: general fields, items list, links, and events log. initialize builds the tabs
 * and must run before any other method, because every method after it uses the tab pane and the
 * fields it creates. updateFields copies the current data object into the widgets. The items and
 * links tabs are filled lazily, through reloadTab, whenever their tab is shown. updateObject
 * writes the edited fields back into the model, doSave persists the model, and the actions handle
 * locking, import, export, synchronization and deletion, most of them running their work inside a
 * ProcessDialog.
 */
package ch.dunes.vso.app.controller;

import ch.dunes.gui.ControllerHelper;
import ch.dunes.gui.DunesDialog2;
import ch.dunes.gui.ProcessDialog;
import ch.dunes.gui.Processable;
import ch.dunes.gui.StringListChooser;
import ch.dunes.gui.UIUtils;
import ch.dunes.gui.application.Application;
import ch.dunes.gui.application.WaitingDialog;
import ch.dunes.gui.application.WaitingProcess;
import ch.dunes.gui.application.WaitingToken;
import ch.dunes.gui.graphics.VCOColors;
import ch.dunes.gui.plaf.VMOLightPanelUI;
import ch.dunes.gui.version.VersionField;
import ch.dunes.gui.viewer.MenuHelper;
import ch.dunes.gui.viewer.VetoableEditionException;
import ch.dunes.gui.viewer.ViewerControllerContext;
import ch.dunes.gui.viewer.ViewerSelection;
import ch.dunes.gui.viewer.defaults.DefaultViewerController;
import ch.dunes.io.FileHelper;
import ch.dunes.model.Attribute;
import ch.dunes.model.IModelObject;
import ch.dunes.model.IPackageable;
import ch.dunes.model.IParameter;
import ch.dunes.model.IVSOFactory;
import ch.dunes.model.OperationsUtilities;
import ch.dunes.model.ar.AccessRightsHelper;
import ch.dunes.model.client.IVSOFactoryClient;
import ch.dunes.model.client.VSOFactoryClient;
import ch.dunes.model.configuration.ConfigurationElement;
import ch.dunes.model.dunes.IContentApproval;
import ch.dunes.model.dunes.LogEvent;
import ch.dunes.model.dunes.VersionHistory;
import ch.dunes.model.dunes.VersionableHelper;
import ch.dunes.model.type.ConvertorException;
import ch.dunes.model.type.TypeConverter;
import ch.dunes.model.webview.WebView;
import ch.dunes.model.webview.WebViewHelper;
import ch.dunes.model.webview.WebViewItem;
import ch.dunes.model.webview.WebViewLink;
import ch.dunes.model.webview.WebViewLinkDunesObject;
import ch.dunes.model.webview.WebViewWorkingDirectory;
import ch.dunes.util.Localizator;
import ch.dunes.util.URI;
import ch.dunes.vso.app.DialogHelper;
import ch.dunes.vso.app.ops.OperationsPanel;
import ch.dunes.vso.app.synch.SynchronizerHelper;
import ch.dunes.vso.app.util.LockableHelper;
import ch.dunes.vso.app.util.WebViewItemInspector;
import ch.dunes.vso.app.views.VSOViewerHelper;
import ch.dunes.vso.app.x509.ContentApprovalField;
import ch.dunes.vso.app.x509.ContentApprovalFieldDelegate;
import ch.dunes.vso.attributes.editor.AttributesView;
import ch.dunes.vso.attributes.editor.AttributesViewDelegate;
import ch.dunes.vso.attributes.editor.AttributesViewListener;
import ch.dunes.vso.list.GenericListPanel;
import ch.dunes.vso.list.ListPanelEvent;
import ch.dunes.vso.list.ListPanelListener;
import ch.dunes.vso.list.VersionHistoryListPanel;
import ch.dunes.vso.list.WebViewItemListPanel;
import ch.dunes.vso.log.LogListPanel;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;
import java.util.regex.Pattern;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSeparator;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.filechooser.FileFilter;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

/**
 * One object serves as its own list listener for the item and log panels, as the delegate and
 * listener of the links view, and as the delegate of the content approval field.
 */
public class Controller_WebView extends DefaultViewerController implements
		ListPanelListener, AttributesViewDelegate, AttributesViewListener, ContentApprovalFieldDelegate {

	/**
	 * The tab indexes are fixed by the add order in initialize: 0 general, 1 items, 2 links, 3
	 * events. updateFields enables or disables tabs by these indexes. The same component is
	 * returned as both the editor and the inspector.
	 */
	private JTabbedPane insepctor;
	private JTextField tfName;
	private JTextField tfPath;
	private JTextArea taDescription;
	private WebViewItemListPanel itemsListPanel;
	private AttributesView attributesView;
	/**
	 * Holds the version and the version history shown in the general tab. doSave reads the history
	 * from here, and updateObject reads the version.
	 */
	private VersionField vfVersion;
	private JButton viewVersionHistoryButton;
	
	/**
	 * Built on the first call to getPopupMenu and reused after that.
	 */
	private JPopupMenu popupMenu;

	private ContentApprovalField caField;
	private OperationsPanel operationsPanel;
	/**
	 * Built on the first call to getSelectionMenuItems and cached.
	 */
	private JComponent[] menuItems;
	private JToolBar toolBar;
	private LogListPanel logsView;

	/**
	 * Accepts only letters, digits, '_' and '-' in the URL folder field.
	 */
	private class UrlPathDocument extends PlainDocument {
		/**
		 * Builds the text that the field would hold after this insertion and matches the whole
		 * result against the pattern. A paste with a single bad character is therefore dropped
		 * entirely; for example, inserting "a b" adds nothing. Nothing is reported when text is
		 * rejected.
		 */
		public void insertString(int offs, String text, AttributeSet attributes) throws BadLocationException {
			if (text != null) {
				StringBuffer toCheck = new StringBuffer(this.getText(0, this.getLength()));
				toCheck.insert(offs, text);
				if (Pattern.matches("[a-zA-Z0-9_-]*", toCheck)) {
					super.insertString(offs, text, attributes);
				}
			}
			else {
				// Null text skips the check and goes straight to the superclass.
				super.insertString(offs, text, attributes);
			}
		}
	}

	public Controller_WebView(Localizator local, ActionMap map) {
		super(local, map);
	}

	public void initialize() {
		insepctor = UIUtils.getTabbedPane();
		insepctor.setBackground(UIManager.getColor("title-background"));
		insepctor.setOpaque(false);
		insepctor.setBorder(null);
		
		// The general panel must be added first so that it sits at index 0, which updateFields
		// selects when it disables the other tabs.
		JPanel general = this.createGeneralPanel();
		insepctor.add(getResourceString("GENERAL_TAB"), general);

		itemsListPanel = new WebViewItemListPanel();
		itemsListPanel.setAllowsMultiselection(true);
		itemsListPanel.addListPanelListener(this);
		
		FlowLayout layout = new FlowLayout(FlowLayout.LEFT, 4, 0);
		JPanel actionPanel = new JPanel(layout);
		actionPanel.setOpaque(false);
	
		JButton importButton = UIUtils.getActionButton(this.action_importFromDirectory);
		actionPanel.add(importButton);

		JButton exportButton = UIUtils.getActionButton(this.action_exportToDirectory);
		actionPanel.add(exportButton);

		// The import and export buttons are placed next to the items list, so they are reached
		// from the items tab as well as from the menus.
		itemsListPanel.setAccesoryComponent(actionPanel);
		
		insepctor.add(getResourceString("WEB_VIEW_ITEMS_VIEWER"), itemsListPanel);

		// Any link added through the view starts as a WebViewLinkDunesObject of type "String".
		attributesView = new AttributesView(false) {
			@Override
			protected Attribute createNewAttribute(String name) {
				return new WebViewLinkDunesObject(name, "String");
			}
		};
		attributesView.setDelegate(this);
		attributesView.setColumnSize(5, 0);
		attributesView.setBackground(VCOColors.LIGHTGRADIENTBACKGROUND_COLOR1);
		attributesView.setOpaque(true);
		insepctor.add(getResourceString("WEB_VIEW_LINKS_VIEWER"), attributesView);

		// Each tab switch calls reloadTab, so items and links are loaded only when their tab
		// becomes visible.
		insepctor.getModel().addChangeListener( new ChangeListener() {
			@Override
			public void stateChanged(ChangeEvent e) {
				reloadTab();
			}

		});
		
		// The log panel reports to this controller, so picking an event reaches
		// listPanelDidSelect.
		this.logsView = new LogListPanel();
		this.logsView.addListPanelListener(this);
		insepctor.add(this.getResourceString("EVENTS_TAB"), this.logsView);
		
	}
	
	/**
	 * Only the items and links tabs are refreshed here; the general and events tabs are filled by
	 * updateFields. When no web view is set, the items list is cleared and the links view is
	 * reloaded empty.
	 */
	protected void reloadTab() {
		Component cmp = insepctor.getSelectedComponent();
		if (cmp == itemsListPanel) {
			if (this.getWebView() != null)
				this.loadAndDisplayElements();
			else
				this.itemsListPanel.setElements(null);

		}
		else if (cmp == attributesView) {
			if (this.getWebView() != null)
				this.loadAndDisplayLinks();
			else
				this.attributesView.reloadAll();

		}
	}

	private void loadAndDisplayLinks() {
		this.attributesView.reloadAll();
	}

	/**
	 * If the content is already loaded, the items are shown at once. Otherwise they are fetched
	 * inside a WaitingDialog, so the user sees a progress dialog while the items load.
	 */
	private void loadAndDisplayElements() {
		if (this.getWebView().isContentLoaded())
			itemsListPanel.setElements(getWebView().getWebViewItems());
		else {
			Collection elements = null;
			WaitingProcess proc = new WaitingProcess() {

				@Override
				public Object execute(WaitingToken token) throws Exception {
					token.setProgress(-1, getResourceString("LOADING_WEB_VIEW_ELEMENTS_TEXT"));
					return getWebView().getWebViewItems();
				}
			};
			try {
				elements = (Collection) WaitingDialog.executeProcess(insepctor, proc, getResourceString("LOADING_WEB_VIEW_ELEMENTS_TITLE"), getResourceString("LOADING_WEB_VIEW_ELEMENTS_TITLE"));
				itemsListPanel.setElements(elements);
			} 
			catch (Throwable e) {
				// On failure the error goes to the viewer pane, and the list keeps whatever it
				// showed before.
				this.getViewerPane().errorHandler(e);
			} 
		}
	}

	/**
	 * The pos counter gives each row its place: name 0, URL folder 1, version 2, owner 3, allowed
	 * operations 4, description 5, and the closing separator 6.
	 */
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
		int pos = 0;
		c.insets = new Insets(4, 2, 4, 2);
		c.weighty = 0;

		tfName = ControllerHelper
				.createTextField(centerPanel, pos++, this
						.getResourceString("NAME_FIELD"),
						layout, c, null);
		tfPath = ControllerHelper
				.createTextField(centerPanel, pos++, this
						.getResourceString("URL_FOLDER_FIELD"),
						layout, c, null);
		// This swaps the filtering document in place of the one made by the helper. It happens
		// before updateFields sets any text, so every later insertion into the path field is
		// filtered.
		tfPath.setDocument(new UrlPathDocument());
	
		vfVersion = new VersionField();
		viewVersionHistoryButton = UIUtils
				.getActionButton(action_showVersionHistory);		
		ControllerHelper.placeSpecialComponents(centerPanel, pos++, this
				.getResourceString("VERSION_FIELD"), vfVersion,
				layout, c, viewVersionHistoryButton);

		caField = new ContentApprovalField();
		ControllerHelper.placeSpecialComponent(centerPanel, pos++, this
				.getResourceString("OWNER_FIELD"), layout, c,
				caField);

		// Only displays the allowed operations; the panel is made read-only and is never made
		// editable in this class.
		operationsPanel = new OperationsPanel(0);
		operationsPanel.setEditable(false);
		operationsPanel.setShowHeader(false);
		ControllerHelper
				.placeSpecialComponents(
						centerPanel,
						pos++,
						this
								.getResourceString("ALLOWED_OPERATIONS_FIELD"),
						operationsPanel, layout, c, null);

		taDescription = ControllerHelper.createTextArea(centerPanel, pos++,
				this.getResourceString("DESCRIPTION"), layout,
				c, null);

		// The separator row gets weighty 1, so it takes up the extra vertical space and keeps the
		// field rows packed at the top.
		JSeparator lower = new JSeparator();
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

	private Object[] getPossibleCompatibilitymode() {
		return new String[] { getResourceString("COMPATIBILITY_3_0"),
				getResourceString("COMPATIBILITY_3_1")};
	}

	/**
	 * Returns null when no data object is set; reloadTab and updateFields check for this case.
	 */
	public WebView getWebView() {
		return (WebView) this.getDataObject();
	}

	public JComponent getEditorComponent() {
		return insepctor;
	}

	public JComponent getInspector() {
		return insepctor;
	}

	public void startEdition() {
		this.setEditable(true);
	}

	/**
	 * Always passes; the real checks happen in updateObject, which returns an error message
	 * instead.
	 */
	public boolean validateContent() {
		return true;
	}

	/**
	 * endEdition runs first so that a link cell still being edited is committed into the links
	 * before the save. If the save fails, the error is shown and cancelEdition calls invalidate on
	 * the web view.
	 */
	public void doSave() {
		WebView wv = this.getWebView();
		if (this.attributesView != null) {
			this.attributesView.endEdition();
		}
		try {
			IVSOFactory factory = (IVSOFactory) wv.getFactory();
			VersionHistory versionHistory = vfVersion.getVersionHistory();
			VersionableHelper.saveVersionableElement(wv, (IVSOFactoryClient) factory, versionHistory);
		} catch (Exception e) {
			this.getViewerPane().errorHandler(e);
			this.cancelEdition();
		}
	}

	/**
	 * Editing is allowed only when all four checks pass in order: edit rights, the web view is not
	 * locked, OperationsUtilities allows editing, and the server allows "updateWebViewOnly". Any
	 * exception from that last call counts as a denial.
	 */
	public boolean isEditionAllowed() {
		if (!AccessRightsHelper.canEdit(this.getWebView()))
			return false;
		boolean ok = true;

		if (ok) {
			ok = !this.getWebView().isLocked();
		}

		if (ok) {
			ok = OperationsUtilities.isEditable(this.getWebView());
		}

		if (ok) {
			VSOFactoryClient factory = (VSOFactoryClient) this.getWebView()
					.getFactory();
			try {
				factory.checkIfMethodAllowed("updateWebViewOnly");
			} catch (Exception ex) {
				ok = false;
			}
		}
		return ok;
	}

	public void updateFields() {
		final WebView wv = this.getWebView();
		if (wv != null) {

			// The version field gets the factory, the version together with the local-modification
			// flag, the history, and the element itself, so that it can show and later return an
			// updated history.
			vfVersion.setFactory((VSOFactoryClient) wv.getFactory());
			vfVersion
					.setVersion(wv.getVersion(), VersionableHelper
							.isLocallyModified(wv));
			vfVersion.setVersionHistory(wv.getVersionHistory());
			vfVersion.setElement(wv);

			tfName.setText(wv.getName());
			// A null URL folder is shown as an empty field. The field must not stay empty when
			// saving, because updateObject rejects an empty path.
			tfPath.setText(wv.getUrlFolder() == null ? "" : wv.getUrlFolder());
			taDescription.setText(wv.getDescription());

			// When this OperationsUtilities check holds, the items and links tabs are disabled and
			// the general tab is selected, so a disabled tab never stays in front.
			if (OperationsUtilities.isObfuscated(wv)) {
				insepctor.setEnabledAt(1, false);
				insepctor.setEnabledAt(2, false);
				insepctor.setSelectedIndex(0);
			} else {
				insepctor.setEnabledAt(1, true);
				insepctor.setEnabledAt(2, true);
			}			

			operationsPanel.setAllowedOperations(wv.getAllowedOperations());
			this.caField.setContentApproval((VSOFactoryClient) wv.getFactory(), this);
			
			// Loading the logs and reloading the current tab both touch Swing components. They
			// therefore run on the event thread: directly if the caller is already on it, or
			// queued with invokeLater otherwise.
			Runnable run = new Runnable() {
				public void run() {
					logsView.loadForOwner(wv);
					Controller_WebView.this.reloadTab();
				}
			};
			if (SwingUtilities.isEventDispatchThread()) {
				run.run();
			}
			else {
				SwingUtilities.invokeLater(run);
			}

			
		}
		
	}

	/**
	 * The owner field reads its approval data from the web view's content object.
	 */
	public IContentApproval getContentApproval(ContentApprovalField field) {
		return this.getWebView().getWebViewContent();
	}

	/**
	 * Returns null on success or a message explaining the failure. Both path checks run before any
	 * setter, so a rejected update leaves the model unchanged. Uniqueness is checked against the
	 * current web view, while the values are written into modelObject.
	 */
	public String updateObject(Object modelObject) {
		if (this.tfPath.getText().length() == 0)
			return "URL path not set";
		
		if (!WebViewHelper.isUrlPathUnique(this.tfPath.getText(), 
				this.getWebView(), (IVSOFactory)this.getWebView().getFactory())) {
			return "URL path already used";
		}
		
		
		WebView wv = (WebView) modelObject;
		wv.setName(this.tfName.getText());
		wv.setUrlFolder(this.tfPath.getText());
		wv.setDescription(this.taDescription.getText());
		wv.setVersion(vfVersion.getVersion());
		return null;
	}

	public JComponent getInitialFocusOwner() {
		return this.tfName;
	}

	/**
	 * Name, path, description, version and links follow the flag. validateActions then recomputes
	 * the action states, since the import actions depend on edit mode.
	 */
	public void setEditable(boolean flag) {
		UIUtils.setComponentState(this.tfName, flag);
		UIUtils.setComponentState(this.tfPath, flag);
		UIUtils.setComponentState(this.taDescription, flag);

		vfVersion.setEnabled(flag);
		attributesView.setEditable(flag);

		this.validateActions();
	}

	/**
	 * DialogHelper returns -1 when the user cancels. Otherwise the web view is deleted on the
	 * server, removed from the server object's list of all web views, removed from the viewer
	 * selection, and announced to the list panels. An exception at any of these steps stops the
	 * remaining ones and is shown to the user.
	 */
	private void deleteThis() {
		WebView wv = this.getWebView();
		Frame f = UIUtils.getParentFrame(insepctor);
		int ret = DialogHelper.confirmeDelete(f, this
				.getResourceString("WEB_VIEW"));
		if (ret != -1) {
			VSOFactoryClient factory = (VSOFactoryClient) wv.getFactory();
			try {
				factory.deleteWebView(wv);
				factory.getServerObject().getAllWebViews().remove(wv);
				this.getViewerPane().deleteCurrentSelection();
				GenericListPanel.notifyObjectDeleted(wv);
			} catch (Exception e) {
				this.getViewerPane().errorHandler(e);
			}
		}
	}

	public void cancelEdition() {
		this.getWebView().invalidate();
	}

	/**
	 * Offers the attribute type names known to the shared TypeConverter and returns the one the
	 * user picks, with an empty title and the label "Type".
	 */
	private String chooseType() {
		Window win = UIUtils.getParentWindow(insepctor);
		String[] types = TypeConverter.getSharedConverter()
				.getAvailableAttributesTypes();
		String title = "";
		String label = "Type";
		return StringListChooser.chooseString(win, title, label, types);
	}
	public void listPanelDidSelect(ListPanelEvent e) {
		
		// Selections are ignored while the focused frame is editing, so a click in a list cannot
		// navigate away from unsaved changes.
		if (Application.getDefaultApplication().getFocusFrame().isEditing())
			return;

		Object target = e.getElement();
		if (target instanceof WebViewLink) {
			try {
				// A link's value is resolved through the web view's factory, and the resulting
				// object is selected in the viewer. A conversion failure is only printed.
				Object obj = ((WebViewLink)target).getValue(getWebView().getFactory());
				VSOViewerHelper.setSelectedObject(this.getViewerPane(), obj);
			} catch (ConvertorException e1) {
				e1.printStackTrace();
			}
		}
		else if (!(target instanceof WebViewItem) && target instanceof LogEvent) {
			try {
			IModelObject mo = (IModelObject)this.getDataObject();
			// For a log event, the id in the originator URI is looked up as a workflow token,
			// which is selected only if it is found. An empty or null URI does nothing.
			String uriString = ((LogEvent)target).getOriginatorUri();
			if (uriString != null && uriString.length() > 0) {
				URI uri = new URI(uriString);
				Object pol = ((VSOFactoryClient)mo.getFactory()).getWorkflowTokenForId(uri.getId());
				if (pol != null) {
					VSOViewerHelper.setSelectedObject(this.getViewerPane(), pol);				
				}
			}
		} catch (Exception e1) {
			this.getViewerPane().errorHandler(e1);
		}			
			
		}

	
	}
	public void listPanelSelectionChanged(ListPanelEvent e) {	
	}
	/**
	 * Shows the item in a modal 640 by 480 dialog owned by the window that contains the tab pane,
	 * centred on screen.
	 */
	protected void openWebItemFile(WebViewItem item) {
		Window w = UIUtils.getParentWindow(this.insepctor);
		
		WebViewItemInspector inspector = new WebViewItemInspector();
		inspector.setWebViewItem(item);
		
		JDialog dialog = null;

		if (w instanceof Frame)
			dialog = new JDialog((Frame)w, true);
		else if (w instanceof Dialog)
			dialog = new JDialog((Dialog)w, true);

		dialog.getContentPane().setLayout(new BorderLayout());
		dialog.getContentPane().add(inspector);
		dialog.setSize(640, 480);
		UIUtils.centerWindow(dialog);
		dialog.setVisible(true);
	}
	
	/**
	 * No viewer context is saved or restored for this controller.
	 */
	public ViewerControllerContext getSelectionContext() {
		return null;
	}
	public void setSelectedContext(ViewerControllerContext context) {
	}

	/**
	 * The two import actions also require the focused frame to be in edit mode, while delete does
	 * not. Lock and unlock depend on the lock state LockableHelper allows and on execute rights,
	 * not on edit rights. Because isEditionAllowed already rejects a locked web view, the extra
	 * isLocked tests repeat that condition.
	 */
	public void validateActions() {
		action_importFromDirectory.setEnabled( isEditionAllowed() && !getWebView().isLocked() && Application.getDefaultApplication().getFocusFrame().isEditing());
		action_importWebApplication.setEnabled( isEditionAllowed() && !getWebView().isLocked() && Application.getDefaultApplication().getFocusFrame().isEditing());
		action_deleteThis.setEnabled( isEditionAllowed() && !getWebView().isLocked());
		action_lock.setEnabled(LockableHelper.isLockStateAllowed(getWebView(), true) && AccessRightsHelper.canExecute(getWebView()));
		action_unlock.setEnabled(LockableHelper.isLockStateAllowed(getWebView(), false) && AccessRightsHelper.canExecute(getWebView()));
		action_synchronize.setEnabled(isEditionAllowed());
	}

	/**
	 * Built once, with export, lock and unlock buttons, and reused on later calls.
	 */
	public JToolBar getToolBar() 	{
		if (this.toolBar == null) {
			this.toolBar = UIUtils.createToolBar();
		this.toolBar.add(this.createToolBarButton(this.action_exportToDirectory));
			this.toolBar.add(this.createToolBarButton(action_lock));
			this.toolBar.add(this.createToolBarButton(action_unlock));
			}
		return this.toolBar;
	}

	public JPopupMenu getPopupMenu() {
		
		// Built once. It holds the same actions as getSelectionMenuItems, with the template
		// exports grouped in a submenu and the edit action last.
		if (popupMenu == null) {
			
			this.popupMenu = UIUtils.getContextualMenu();
			this.popupMenu.add(UIUtils.getMenuItem(action_lock, null));
			this.popupMenu.add(UIUtils.getMenuItem(action_unlock, null));
			this.popupMenu.add(UIUtils.getMenuSeparator());

			this.popupMenu.add(UIUtils.getMenuItem(this.action_exportToDirectory, null));
			this.popupMenu.add(UIUtils.getMenuSeparator());
			this.popupMenu.add(UIUtils.getMenuItem(action_showVersionHistory, null));
			this.popupMenu.add(UIUtils.getMenuSeparator());
			JMenu menuTmeplate = UIUtils.getMenu(this.getResourceString("TEMPLATE_MENU"), null);
			menuTmeplate.add(UIUtils.getMenuItem(this.action_exportAttributes, null));
			menuTmeplate.add(UIUtils.getMenuItem(this.action_exportAsTemplate, null));
			this.popupMenu.add(menuTmeplate);
			this.popupMenu.add(UIUtils.getMenuSeparator());
			this.popupMenu.add(UIUtils.getMenuItem(this.action_deleteThis, null));
			this.popupMenu.add(UIUtils.getMenuSeparator());
			this.popupMenu.add(UIUtils.getMenuItem(action_synchronize, null));
		
			this.popupMenu.add(UIUtils.getMenuSeparator());
			this.popupMenu.add(UIUtils.getMenuItem(this.getEditAction(), null));
		}	
		return this.popupMenu;
	}

	
	/**
	 * Like the actions below, this field is initialised right after the superclass constructor
	 * returns, so getResourceString is called from the field initialiser itself.
	 */
	protected Action action_deleteThis = new AbstractAction(this
			.getResourceString("DELETE_MENU"), UIUtils
			.getIconImage(this, "/ch/dunes/gui/graphics/buttons/deleteSelected_16x16.png")) {
		public void actionPerformed(ActionEvent e) {
			Controller_WebView.this.deleteThis();
		}
	};
	
	/**
	 * The action labelled by ENABLE_MENU calls setLocked(true); the DISABLE_MENU action below
	 * calls setLocked(false).
	 */
	protected Action action_lock = new AbstractAction(
			this.getResourceString("ENABLE_MENU"),
			UIUtils
			.getIconImage(this, "/ch/dunes/gui/graphics/buttons/startWebview_16x16.png")) {

		public void actionPerformed(ActionEvent e) {
			Controller_WebView.this.setLocked(true);
		}
	};

	protected Action action_unlock = new AbstractAction(
			this.getResourceString("DISABLE_MENU"),
			UIUtils
			.getIconImage(this, "/ch/dunes/gui/graphics/buttons/stopWebview_16x16.png")) {

		public void actionPerformed(ActionEvent e) {
			Controller_WebView.this.setLocked(false);
		}
	};
	
	protected Action action_importFromDirectory = new AbstractAction(
			this.getResourceString("IMPORT_FROM_DIRECTORY"),
			UIUtils
			.getIconImage(this, "/ch/dunes/gui/graphics/buttons/import_16x16.png")) {

		public void actionPerformed(ActionEvent e) {
			Controller_WebView.this.importFromDirectory();
		}
	};
	
	protected Action action_importWebApplication = new AbstractAction(
			this.getResourceString("IMPORT_WEB_APPLICATION"),
			UIUtils
			.getIconImage(this, "/ch/dunes/gui/graphics/buttons/import_16x16.png")) {

		public void actionPerformed(ActionEvent e) {
			Controller_WebView.this.importWebApplication();
		}
	};
	protected Action action_exportToDirectory = new AbstractAction(
			this.getResourceString("EXPORT_TO_DIRECTORY"),
			UIUtils
			.getIconImage(this, "/ch/dunes/gui/graphics/buttons/export_16x16.png")) {

		public void actionPerformed(ActionEvent e) {
			Controller_WebView.this.exportToDirectory();
		}
	};
	protected Action action_showVersionHistory = new AbstractAction(this
			.getResourceString("SHOW_VERSION_HISTORY"),
			UIUtils
					.getIconImage(this,
							"/ch/dunes/gui/graphics/buttons/showVersionHistory_16x16.png")) {
		public void actionPerformed(ActionEvent e) {
			Controller_WebView.this.showVersionHistory();
		}
	};

	/**
	 * Wraps the current web view in a collection with one element and passes it to the
	 * synchronizer together with the web view's factory.
	 */
	protected Action action_synchronize = new AbstractAction(
			this.getResourceString("SYNCHRONIZE_MENU"),
			UIUtils
			.getIconImage(this, "/ch/dunes/gui/graphics/buttons/synchronize_16x16.png")) {
		public void actionPerformed(ActionEvent e) {
			Collection<IPackageable> elements = new Vector<IPackageable>();
			((Collection) elements).add(Controller_WebView.this.getWebView());
			SynchronizerHelper.synchronizeElements(Controller_WebView.this.getViewerPane(), elements, 
					(IVSOFactoryClient)Controller_WebView.this.getWebView().getFactory());
		}
	};
	
	/**
	 * Exports only the web view's links; the template action below passes the whole web view.
	 */
	protected Action action_exportAttributes = new AbstractAction(this
			.getResourceString("EXPORT_ATTRIBUTES"),
			UIUtils
			.getIconImage(this, "/ch/dunes/gui/graphics/buttons/exportWebviewAttribute_16x16.png")) {
		public void actionPerformed(ActionEvent e) {
			Action_attributeImpExp.exportAttributes(Controller_WebView.this.getViewerPane(), 
					Controller_WebView.this.getWebView().getWebViewLinks());
			}
	};
	
	protected Action action_exportAsTemplate = new AbstractAction(this
			.getResourceString("EXPORT_AS_TEMPLATE_ACTION"),
			UIUtils
			.getIconImage(this, "/ch/dunes/gui/graphics/buttons/exportWebviewAsTemplate_16x16.png")) {
		public void actionPerformed(ActionEvent e) {
			Action_attributeImpExp.exportAsTemplate(Controller_WebView.this.getViewerPane(), 
					Controller_WebView.this.getWebView());
			}
	};	

	
	/**
	 * Returns true only when at least one file was imported, and the caller uses that result to
	 * save the location and reload the items tab. An empty file list shows an info dialog and
	 * returns false. Otherwise the user confirms a message built from the path and the file count,
	 * for example a directory with 12 files gives the path and 12. Choosing cancel returns -1 and
	 * false.
	 */
	private boolean importFromDirectory(File dir) {
		Window w = UIUtils.getParentWindow(this.insepctor);
		
		Vector<File> toImport = WebViewWorkingDirectory.getFileToImport(dir.getAbsolutePath());
		
		if (toImport.size() == 0) {
			String title = this.getResourceString("IMPORTING_TITLE");
			String header = this.getResourceString("IMPORTING_WEB_VIEW_HEADER");
			String message = this.getResourceString("IMPORTING_WEB_VIEW_NO_FILES_MESSAGE");
			String[] actions = { this.getResourceString("CONTINUE") };
			int[] values = { -1 };
			DunesDialog2.runInfoDialogDialog(w, title, header, message, actions, values);
			return false;
		}
		
		
		String template = this.getResourceString("IMPORTING_WEB_VIEW_MESSAGE");
		
		String title = this.getResourceString("IMPORTING_TITLE");
		String header = this.getResourceString("IMPORTING_WEB_VIEW_HEADER");
		String message = MessageFormat.format(template, dir.getAbsolutePath(), toImport.size());
		String[] actions = { this.getResourceString("CANCEL_ACTION"), 
				this.getResourceString("IMPORT_ACTION")};
		int[] values = { -1, 1 };
		
		int  ret =  DunesDialog2.runQuestionDialog( w, title, header, message, actions, values);
		if (ret == -1)
			return false;
		
		Processable process = new Processable() {

			public Object execute() throws Exception {
				// The content is loaded before the working directory worker imports the files into
				// this web view. The Integer count the worker returns becomes the result of the
				// process dialog.
				Controller_WebView.this.getWebView().loadContent();
				WebViewWorkingDirectory worker = new WebViewWorkingDirectory(Controller_WebView.this.getWebView(), dir.getAbsolutePath());
				return new Integer(worker.importWorkingDirectory());
			}
		};
		
		try {
			String pName = this.getWebView().getName();
			String pTitle = this.getResourceString("IMPORTING_TITLE");
			int importCount = (Integer)ProcessDialog.executeProcess(w, process, pTitle, pName);
			
			if (importCount > 0) {
				return true;	
				
			}
			else
				return false;
		} catch (IOException e) {
			String mess = this.getResourceString("IMPORT_TO_WORKING_DIRECTORY_ERROR_MESSAGE");
			mess = MessageFormat.format(mess, dir.getAbsolutePath(), e.getMessage());
			DialogHelper.importFileError(w, mess);
		} catch (Exception e) {
			this.getViewerPane().errorHandler(e);
		}
		
		return false;
	}

	/**
	 * Builds one item from the chosen file inside a progress dialog. That item then replaces the
	 * web view's whole item list. A null item returns false and leaves the list as it was.
	 */
	private boolean importWebApplicationFile(File file) {
		Window w = UIUtils.getParentWindow(this.insepctor);
		
		Processable process = new Processable() {

			public Object execute() throws Exception {
				return WebViewWorkingDirectory.createWebViewItem(file);
			}
		};
		
		try {
			String pName = this.getWebView().getName();
			String pTitle = this.getResourceString("IMPORTING_TITLE");
			WebViewItem item = (WebViewItem)ProcessDialog.executeProcess(w, process, pTitle, pName);
			if (item == null)
				return false;
			
			Vector<WebViewItem> items = new Vector<WebViewItem>();
			items.add(item);
			//Set a single web view item which contains
			//the whole WAR file
			this.getWebView().setWebViewItems(items);

			return true;
		} catch (IOException e) {
			String mess = this.getResourceString("IMPORT_TO_WORKING_DIRECTORY_ERROR_MESSAGE");
			mess = MessageFormat.format(mess, file.getAbsolutePath(), e.getMessage());
			DialogHelper.importFileError(w, mess);
		} catch (Exception e) {
			this.getViewerPane().errorHandler(e);
		}
		
		return false;
	}

	//Called in case of directory explorer
	private void importFromDirectory() {

		// The chooser opens at the last location saved in the application preferences.
		String oldPath = Application.getDefaultApplication().getPreference("WEB_VIEW_LAST_LOCATION");
		JFileChooser chooser = new JFileChooser(oldPath);
		chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		int ret = chooser.showDialog(this.insepctor, this.getResourceString("IMPORT_ACTION"));
		if (ret == JFileChooser.APPROVE_OPTION) {
			File dir = chooser.getSelectedFile();
		
			boolean saved = this.importFromDirectory(dir);
			if (saved) {
				// The location is saved only after a successful import; it is the value that
				// FileHelper.getDirectory gives for the chosen directory's path.
				String path = FileHelper.getDirectory(dir.getAbsolutePath());
				Application.getDefaultApplication().setPreference("WEB_VIEW_LAST_LOCATION", path);
				this.reloadTab();
			}
		}
	}
	/**
	 * Works like the directory import, but picks a single file and replaces all items with the one
	 * built from it.
	 */
	private void importWebApplication() {
		String oldPath = Application.getDefaultApplication().getPreference("WEB_VIEW_LAST_LOCATION");
		JFileChooser chooser = new JFileChooser(oldPath);
		chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
		chooser.setFileFilter(new FileFilter() {

			// Directories are accepted so the user can move through folders. Files must end in
			// ".war", and the case must match.
			public boolean accept(File f) {
				if (f.isDirectory())
					return true;
				return f.getName().endsWith(".war");
			}

			public String getDescription() {
				return "Web Application (*.war)";
			}

		});
		int ret = chooser.showDialog(this.insepctor, this.getResourceString("IMPORT_ACTION"));
		if (ret == JFileChooser.APPROVE_OPTION) {
			File war = chooser.getSelectedFile();
		
			boolean saved = this.importWebApplicationFile(war);
			if (saved) {
				// Unlike the directory import, this saves the chosen file's own path as the last
				// location.
				String path = war.getAbsolutePath();
				Application.getDefaultApplication().setPreference("WEB_VIEW_LAST_LOCATION", path);
				this.reloadTab();
			}
		}
		
		
	}
	
	/**
	 * ret2 starts at 1, a plain export, so an empty directory, or one whose listing returns null,
	 * exports without asking. For a non-empty directory the dialog returns -1 for cancel, 1 for
	 * export, or 2 for export with overwrite; only 2 passes overwrite as true.
	 */
	private void exportToDirectory() {
		String oldPath = Application.getDefaultApplication().getPreference("WEB_VIEW_LAST_LOCATION");
		JFileChooser chooser = new JFileChooser(oldPath);
		chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		int ret = chooser.showDialog(this.insepctor, this.getResourceString("EXPORT_ACTION"));
		if (ret == JFileChooser.APPROVE_OPTION) {
			int ret2 = 1;

			File dir = chooser.getSelectedFile();

			String[] subs = dir.list();
			if (subs != null && subs.length > 0) {
				Window w = UIUtils.getParentWindow(this.insepctor);
				String message = this.getResourceString("DIRECTORY_NOT_EMPTY_MESSAGE");
				String title = this.getResourceString("DIRECTORY_NOT_EMPTY_TITLE");
				String header = this.getResourceString("DIRECTORY_NOT_EMPTY_HEADER");
				String[] actions = { this.getResourceString("CANCEL_ACTION"), 
						this.getResourceString("EXPORT_ACTION"),  this.getResourceString("EXPORT_OVERWRITE_ACTION")};
				message  = MessageFormat.format(message, dir.getAbsolutePath());
				int[] values = { -1, 1, 2 };
				ret2 = DunesDialog2.runQuestionDialog(w, title, header, message, actions, values);
			}
			if (ret2 > 0) {
				this.exportToDirectory(dir, ret2 == 2);
			}
		}
		
		
	}
	
	/**
	 * The worker writes the web view into the directory, replacing existing files only when
	 * overwrite is true.
	 */
	private void exportToDirectory(final File dir, final boolean overwrite) {
		Window w = UIUtils.getParentWindow(this.insepctor);
		
		Processable process = new Processable() {

			public Object execute() throws Exception {

				WebViewWorkingDirectory worker = new WebViewWorkingDirectory(Controller_WebView.this.getWebView(), dir.getAbsolutePath());
				worker.createWorkingDirectory(overwrite);
				return null;
			}
		};
		
		try {
			String pName = this.getWebView().getName();
			String pTitle = this.getResourceString("EXPORTING");
			ProcessDialog.executeProcess(w, process, pTitle, pName);
		} 
		catch (FileNotFoundException ex) {
			String message = this.getResourceString("EXPORT_TO_WORKING_DIRECTORY_ERROR_MESSAGE");
			String arg = this.getResourceString("EXPORT_TO_WORKING_DIRECTORY_ERROR_FILENOTFOUND_MESSAGE");
			message  = MessageFormat.format(message, dir.getAbsolutePath(), arg);
			
			DialogHelper.exportFileError(w, message);
		}
			
		catch (IOException e) {
			String message = this.getResourceString("EXPORT_TO_WORKING_DIRECTORY_ERROR_MESSAGE");
			message  = MessageFormat.format(message, dir.getAbsolutePath(), e.getMessage());
			DialogHelper.exportFileError(w, message);
		} catch (Exception e) {
			this.getViewerPane().errorHandler(e);
		}
		
	}

	 /* AttributeView Delegate.
	 */
	public IVSOFactoryClient getFactory(AttributesView view) {
		// The links view resolves and converts values through the web view's factory.
		return (IVSOFactoryClient) this.getWebView().getFactory();
	}

	public List<? extends Attribute> getAttributes(AttributesView view) {
		// The links view works on the web view's own list of links.
		return this.getWebView().getWebViewLinks();
	}

	public void didAddAttribute(AttributesView view, Attribute attrib) {
		
	}

	public void didRemoveAttribute(AttributesView view, Attribute[] attrib) {	
	}
	public void didModifyAttribute(AttributesView view, Attribute attrib,
			Attribute oldValue) {		
	}
	public void showVersionHistory() {
		// A missing history is replaced by a new VersionHistory, so the panel always gets a list
		// of items to show.
		VersionHistoryListPanel versionHistoryListPanel = new VersionHistoryListPanel();
		if (this.getWebView().getVersionHistory() == null)
			this.getWebView().setVersionHistory(new VersionHistory(""));
		versionHistoryListPanel.setElements(this.getWebView()
				.getVersionHistory().getVersionHistoryItems());
		versionHistoryListPanel.showMeInDialog((JFrame) UIUtils
				.getParentFrame(this.getInspector()));
	}

	public JComponent[] getSelectionMenuItems() {
		if (menuItems == null) {
			// The "sep" entries are passed to MenuHelper along with the actions, at the same
			// places as the separators in getPopupMenu.
			menuItems = MenuHelper.createMenuItems(new Object[] {
					action_lock, action_unlock, "sep", 
					action_exportToDirectory, "sep",
					action_showVersionHistory, "sep", 
					action_exportAsTemplate, action_exportAttributes, 
					"sep",
					action_deleteThis, "sep",
					action_synchronize, "sep",
					getEditAction()});
		}
		return menuItems;
	}

	/**
	 * The selection is refreshed only when LockableHelper returns true; failures go to the viewer
	 * pane.
	 */
	protected void setLocked(boolean b) {
		try {
			if (LockableHelper.setElementLocked(getWebView(), b)) {
				getViewerPane().refreshCurrentSelection();
			}
		} catch (Exception e) {
			getViewerPane().errorHandler(e);
		}
	}
		
	/**
	 * A name is rejected when another link already has it, ignoring case; the link being renamed
	 * is skipped by identity. For example, with a link "Home", renaming a different link to "home"
	 * returns false, while renaming "Home" itself to "home" passes. With no links at all, every
	 * name passes.
	 */
	public boolean isAttributeNameValid(IParameter original, String newName) {
		if (this.getWebView().getWebViewLinks() != null) {
			Iterator iterator = this.getWebView().getWebViewLinks().iterator();
			while (iterator.hasNext()) {
				IParameter param = (WebViewLink) iterator.next();
				if (param != original) {
					if (param.getName().equalsIgnoreCase(newName)) {
						return false;
					}
				}
			}
		}
		return true;
	}
	
	public boolean navigateConfigurationElement(AttributesView av, ConfigurationElement model, String key) {
		
		// Like list selection, navigation is blocked while the focused frame is editing.
		if (Application.getDefaultApplication().getFocusFrame().isEditing())
			return false;
		
		if (model != null) {
			// Selects the configuration element in the viewer, with a context that carries the key
			// to focus on.
			ViewerSelection selection = new ViewerSelection("configuration", model , new ViewerControllerContext("key", key));
			this.getViewerPane().setSelection(selection);
			return true;
		}
		
		return false;
	}

	/**
	 * Resource locking does nothing here, and isResourceLocked always reports the resource as
	 * unlocked.
	 */
	public void tryLockResource () throws VetoableEditionException {
	}
	public void unlockResource() {
	}
	public boolean isResourceLocked() {
		return false;
	}
}
