/*
 * Controller base for viewers whose data object may carry access rights. It keeps one lazily built
 * AccessRightsEditor bound to the current data object, acts as that editor's delegate, and can
 * also open a separate modal editor for the same owner. Editing rights is narrowed to owners the
 * user can administer. When the locking system property is set, it takes and releases a lock
 * through the edited object's factory, and it registers the object as unnotified between
 * startEdition and endEdition. These are paired state: unlockResource acts only on a lock stored
 * by tryLockResource, and endEdition removes what startEdition added.
 */
package ch.dunes.vso.app.controller;

import ch.dunes.gui.UIUtils;
import ch.dunes.gui.accessrights.editor.AccessRightsComponent;
import ch.dunes.gui.accessrights.editor.AccessRightsEditor;
import ch.dunes.gui.accessrights.editor.AccessRightsEditorDelegate;
import ch.dunes.gui.application.Application;
import ch.dunes.gui.viewer.VetoableEditionException;
import ch.dunes.gui.viewer.defaults.DefaultViewerController;
import ch.dunes.locking.LockingInfo;
import ch.dunes.login.ldap.LdapElement;
import ch.dunes.model.ILockingServiceRemote;
import ch.dunes.model.IModelObject;
import ch.dunes.model.URIGenerator;
import ch.dunes.model.ar.AccessRights;
import ch.dunes.model.ar.AccessRightsHelper;
import ch.dunes.model.ar.IAccessRightsOwner;
import ch.dunes.model.client.IVSOFactoryClient;
import ch.dunes.model.client.VSOFactoryClient;
import ch.dunes.util.DunesServerException;
import ch.dunes.util.Localizator;
import ch.dunes.vso.chooser.GenericChooser;
import ch.dunes.vso.list.LdapElementListPanel;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.net.InetAddress;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.FocusManager;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

public abstract class AccessRightsOwnerController extends DefaultViewerController implements AccessRightsEditorDelegate {

	/**
	 * Created on the first call to getAccessRightsEditor. Several methods use the field directly
	 * and so need that call to have happened already; setDataObject makes it.
	 */
	private AccessRightsEditor m_accessrightsEditor;
	/**
	 * Lock returned by tryLockResource. It is null when none is held, and it stays set if
	 * unlocking fails.
	 */
	private LockingInfo locking;

	/**
	 * Menu and toolbar action that opens the modal access-rights dialog of doEditAccessRights for
	 * the current owner.
	 */
	protected Action action_editAccessRights = new AbstractAction(
		getResourceString("EDIT_ACCESSRIGHTS_MENU"),
		UIUtils.getIconImage(this,"/ch/dunes/gui/graphics/buttons/editAccessRights_16x16.png")) {
		public void actionPerformed(ActionEvent e) {
			doEditAccessRights();
		}
	};

	public AccessRightsOwnerController(Localizator local, ActionMap actionMap) {
		super(local, actionMap);
	}
	
	protected AccessRightsEditor getAccessRightsEditor() {
		// Built once, so later calls return the same instance and the delegate and button panel
		// are set up only the first time.
		if (m_accessrightsEditor == null) {
			m_accessrightsEditor = new AccessRightsEditor();
			m_accessrightsEditor.setDelegate(this);
			
			// Two rows stack the add and delete buttons above the rights list; doEditAccessRights
			// rebuilds the same layout for its dialog editor.
			JPanel topPanel = new JPanel(new GridLayout(2, 1));
			topPanel.setBorder(new EmptyBorder(4, 4, 1, 4));
			topPanel.setOpaque(false);
			JButton b = UIUtils.getActionButton(m_accessrightsEditor.actionAddAccessRights);
			b.setBorder(new EmptyBorder(1, 1, 1, 1));
			topPanel.add(b);
			b = UIUtils.getActionButton(m_accessrightsEditor.actionDeleteAccessRights);
			b.setBorder(new EmptyBorder(1, 1, 1, 1));
			topPanel.add(b);
			m_accessrightsEditor.setAccesoryComponent(topPanel);
		}
		return m_accessrightsEditor;
	}
	
	protected IAccessRightsOwner getAccessRightsOwner() {
		// Returns null for any data object that is not an IAccessRightsOwner, including null;
		// callers treat null as having no owner.
		if (getDataObject() instanceof IAccessRightsOwner) {
			return (IAccessRightsOwner) getDataObject();
		}
		return null;
	}

	/**
	 * Called when globaly the viewer pane apply to a new object.
	 * 
	 * @param dataObject The new object.
	 */
	public void setDataObject(Object dataObject) {
		// Each call creates the editor if needed and rebinds it, so a non-owner object clears the
		// editor instead of leaving the previous owner's rights shown.
		super.setDataObject(dataObject);
		if (dataObject instanceof IAccessRightsOwner) {
			IAccessRightsOwner aro = (IAccessRightsOwner) dataObject;
			getAccessRightsEditor().setAccessRightsOwner(aro);
		}
		else {
			getAccessRightsEditor().setAccessRightsOwner(null);
		}
	}
	
	/**
	 * Called when the editable state change.
	 * 
	 * @param flag The new editable state.
	 */
	public void setEditable(boolean flag) {
		// The flag goes through the admin check rather than straight to the editor, so a viewer
		// made editable still shows read-only rights to users who cannot administer the owner.
		setupAccessRightsEditable(flag);
	}

	// AccessRightsEditorDelegate Implementation
	
	public void accessRightInserted(AccessRightsEditor editor, AccessRights ar, IAccessRightsOwner owner) {
	}
	
	public void accessRightDeleted(AccessRightsEditor editor, AccessRights ar, IAccessRightsOwner owner) {
	}
	
	public void accessRightModified(AccessRightsEditor editor, AccessRights ar, IAccessRightsOwner owner) {
	}
	
	/**
	 * Delegate callback for the editor's add action. It shows a chooser of LDAP groups with a
	 * rights component preset to "rxi", then builds one AccessRights for each chosen element,
	 * bound to the element's distinguished name and the owner's id. Every entry gets the same
	 * rights string, read from the component after the chooser returns, so any change the user
	 * made in the dialog applies to all of them. A null or empty choice yields an empty list, not
	 * null.
	 */
	public ArrayList<AccessRights> createNewAccessRights(AccessRightsEditor editor, IAccessRightsOwner owner) {
		ArrayList<AccessRights> aRights = new ArrayList<AccessRights>();
		
		// The window that has focus when the add action fires becomes the chooser's parent.
		Window win = FocusManager.getCurrentManager().getFocusedWindow();
		LdapElementListPanel list = new LdapElementListPanel((VSOFactoryClient) owner.getFactory(), LdapElementListPanel.GROUP);
		AccessRightsComponent arCmp = new AccessRightsComponent();
		arCmp.setAccessRights("rxi");
		arCmp.setBorder(new EmptyBorder(0, 4, 0, 4));
		list.setAccesoryComponent(arCmp);
		GenericChooser chooser = new GenericChooser(list, true, getResourceString("CHOOSE_LDAP_ELEMENT"));
		Collection result = chooser.show(win);
		if (result != null && result.size() > 0) {
			Iterator iter = result.iterator();
			while (iter.hasNext()) {
				LdapElement element = (LdapElement)iter.next();
				AccessRights ar = new AccessRights(null);
				ar.setLdapElement(element);
				ar.setLdapNamespace(element.getDistinguishedName());
				ar.setOwnerId(owner.getId());
				ar.setRights(arCmp.getAccessRights());
				aRights.add(ar);
			}
		}
		
		return aRights;
	}
	
	public void handleAccessRightsEditorError(AccessRightsEditor editor, Exception e) {
		// Editor errors go to the viewer pane's shared error handler instead of propagating.
		getViewerPane().errorHandler(e);
	}
	
	public void saveAccessRights() throws RemoteException, DunesServerException {
		// Saves the inline editor only; the dialog editor of doEditAccessRights saves itself.
		m_accessrightsEditor.saveEditor();
	}
	
	public void revertAccessRights() {
		m_accessrightsEditor.revertEditor();
	}

	protected void setupAccessRightsEditable(boolean defaultValue) {
		// This can only narrow the flag. A false flag stays false, and with no owner the flag is
		// used as given. With a true flag and an owner, the result is AccessRightsHelper.canAdmin
		// for that owner.
		if (defaultValue && getAccessRightsOwner() != null) {
			defaultValue = AccessRightsHelper.canAdmin(getAccessRightsOwner());
		}
		m_accessrightsEditor.setEditable(defaultValue);
	}
	
	// Action_EditAccessRights
	
	protected void doEditAccessRights() {
		// The dialog gets its own editor for the current owner, set editable unconditionally, with
		// this controller as delegate so its add action also goes through createNewAccessRights.
		String title = getResourceString("ACCESS_RIGHTS_EDITOR_DIALOG");
		final JDialog dialog = new JDialog(UIUtils.getParentFrame(m_accessrightsEditor), title, true);
		dialog.getContentPane().setLayout(new BorderLayout());
		final AccessRightsEditor insideEditor = new AccessRightsEditor();
		insideEditor.setDelegate(this);
		insideEditor.setAccessRightsOwner(getAccessRightsOwner());
		insideEditor.setEditable(true);
		JPanel topPanel = new JPanel(new GridLayout(2, 1));
		topPanel.setBorder(new EmptyBorder(4, 4, 1, 4));
		topPanel.setOpaque(false);
		JButton b = UIUtils.getActionButton(insideEditor.actionAddAccessRights);
		b.setBorder(new EmptyBorder(1, 1, 1, 1));
		topPanel.add(b);
		b = UIUtils.getActionButton(insideEditor.actionDeleteAccessRights);
		b.setBorder(new EmptyBorder(1, 1, 1, 1));
		topPanel.add(b);
		insideEditor.setAccesoryComponent(topPanel);
		dialog.getContentPane().add(insideEditor);

		// The last saved bounds are reused. Without a preference, the dialog is 800 by 600 and
		// centred; on a 1920 by 1080 screen, for example, its origin is (560, 240).
		Rectangle rec = Application.getDefaultApplication().getRectanglePreference("ACCESS_RIGHTS_EDITOR_FRAME"); 
		if (rec == null) {
			int x = Toolkit.getDefaultToolkit().getScreenSize().width / 2
					- 800 / 2;
			int y = Toolkit.getDefaultToolkit().getScreenSize().height / 2
					- 600 / 2;
			rec = new Rectangle(x, y, 800, 600);
		}
		dialog.setBounds(rec);
		int ret = 0;

		JPanel actionButtons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		dialog.getContentPane().add(actionButtons, BorderLayout.SOUTH);
		JButton button = UIUtils.getActionButton(new AbstractAction(
				getResourceString("CancelCurrent")) {
				public void actionPerformed(ActionEvent e) {
					dialog.dispose();
				}
			});
		button.setBorder(new EmptyBorder(2, 8, 2, 2));
		actionButtons.add(button);
		// Save reports any failure through the error handler and closes the dialog in both cases,
		// while Cancel closes it without saving.
		button = UIUtils.getActionButton(new AbstractAction(
				getResourceString("SaveCurrent")) {
				public void actionPerformed(ActionEvent e) {
					try {
						insideEditor.saveEditor();
					} catch (Exception e1) {
						getViewerPane().errorHandler(e1);
					}
					dialog.dispose();
				}
			});
		button.setBorder(new EmptyBorder(2, 8, 2, 2));
		actionButtons.add(button);
		// The dialog is modal, so this call blocks until the dialog is disposed.
		dialog.setVisible(true);
		// Runs only after the dialog has closed, and stores its final bounds for the next opening.
		Application.getDefaultApplication().setRectanglePreferences("ACCESS_RIGHTS_EDITOR_FRAME", dialog
				.getBounds());
		// Rebinds the inline editor to the owner so it reflects whatever the dialog saved.
		m_accessrightsEditor.setAccessRightsOwner(getAccessRightsOwner());
	}
	
	/**
	 * Try to lock the edited resource through the locking service and keep the obtained lock.
	 * 
	 */
	public void tryLockResource() throws VetoableEditionException {
		// Boolean.getBoolean is true only when the system property equals "true", ignoring case.
		// Otherwise no lock is attempted and the method returns without error.
		if (Boolean.getBoolean("com.vmware.service.locking-enable")) {
			Object editedObject = getDataObject();
			
			if (editedObject instanceof IModelObject) {
				// The same factory object is used both as the locking service and as the client
				// factory, so both casts apply to it.
				ILockingServiceRemote lockingService = (ILockingServiceRemote) ((IModelObject)editedObject).getFactory();
				
				IVSOFactoryClient factory = (IVSOFactoryClient) ((IModelObject)editedObject).getFactory();
				
				String id = ((IModelObject)editedObject).getId();

				try {
					// The lock owner is the client session id. The description names the user and
					// the local host, and the URI identifies the locked object.
					String owner = "client:"+factory.getSessionID();
					String descirption = "Locked by '"+factory.getVSOUser().getDisplayName()+"' on "+InetAddress.getLocalHost();
					String uri = URIGenerator.toUri(editedObject).toString();
					locking = lockingService.tryLockRemote(id, owner, descirption, uri);
				}
				catch (Exception e) {
					Exception error = e;
					
					// A server exception that wraps another exception is unwrapped, so the veto
					// carries the underlying cause's message.
					if (error instanceof DunesServerException && ((DunesServerException)error).getCause() instanceof Exception) {
						error = (Exception) ((DunesServerException)error).getCause();
					}
					
					// Any failure here vetoes the edition.
					throw new VetoableEditionException(error.getMessage());
				}
			}
		}
	}
	
	/**
	 * Release the lock obtained by tryLockResource, if any.
	 * 
	 */
	public void unlockResource() {
		if (Boolean.getBoolean("com.vmware.service.locking-enable")) {
			Object editedObject = getDataObject();
			
			// Acts only on a lock this controller stored. On failure the error is reported and the
			// field keeps the lock.
			if (locking != null) {
				ILockingServiceRemote lockingService = (ILockingServiceRemote) ((IModelObject)editedObject).getFactory();
				
				try {
					lockingService.unlockRemote(locking);
					locking = null;
				} 
				catch (Exception e) {
					getViewerPane().errorHandler(e);
				}
			}
		}
	}
	

	/**
	 * Queries the locking service whether the edited resource is locked.
	 */
	public boolean isResourceLocked() {
		// With locking disabled, or with a data object that is not an IModelObject, the resource
		// counts as unlocked.
		if (!Boolean.getBoolean("com.vmware.service.locking-enable")) { return false; }
		Object editedObject = getDataObject();
		
		if (editedObject instanceof IModelObject) {
			String id = ((IModelObject)editedObject).getId();
			ILockingServiceRemote lockingService = (ILockingServiceRemote) ((IModelObject)editedObject).getFactory();

			try {
				return lockingService.hasLockRemote(id);
			} 
			catch (Exception e) {
				// A failed query is reported and then treated as unlocked.
				getViewerPane().errorHandler(e);
				return false;
			}
		}
		
		return false;
	}
	
	public void startEdition() throws VetoableEditionException
 {
		// Register the edited object so that it is not notified while being edited.
		Object editedObject = getDataObject();
		
		if (editedObject instanceof IModelObject) {
			IVSOFactoryClient factory = (VSOFactoryClient) ((IModelObject)editedObject).getFactory();
			factory.addUnnotified(editedObject);
		}
	}
	
	public void endEdition()
 {
		Object editedObject = getDataObject();
		
		if (editedObject instanceof IModelObject) {
			IVSOFactoryClient factory = (VSOFactoryClient) ((IModelObject)editedObject).getFactory();
			// Undoes the registration made by startEdition; objects that are not model objects
			// were never registered and are skipped.
			factory.removeUnnotified(editedObject);
		}
	}
}
