/*
 * Modal dialog listing the server's current locks, fetched when it opens, in two columns: the
 * locked resource and the lock description. Each lock's URI is resolved into a remote model object
 * to show its icon and name; a failed resolution is printed and leaves that cell empty. Unlocking
 * releases the selected lock on the server, and the unlock button is enabled only while a row is
 * selected. A did-select event on a lock that resolves selects that object in the viewer pane and
 * hides the dialog. A failure while fetching the first list goes to errorHandle and no dialog
 * appears.
 */
package ch.dunes.vso.app;

import ch.dunes.gui.SoloLineBorder;
import ch.dunes.gui.UIUtils;
import ch.dunes.locking.LockingInfo;
import ch.dunes.model.ModelObjectInfo;
import ch.dunes.model.URIGenerator;
import ch.dunes.model.client.VSOFactoryClient;
import ch.dunes.model.type.ConvertorContext;
import ch.dunes.util.URI;
import ch.dunes.vso.app.views.VSOViewerHelper;
import ch.dunes.vso.list.GenericListPanel;
import ch.dunes.vso.list.ListPanelEvent;
import ch.dunes.vso.list.ListPanelListener;
import ch.dunes.vso.list.VSOListPanel;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.util.Arrays;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;

/**
 * Shows all active locks on server side.
 */
public class Action_ShowActiveLocks {

	/**
	 * Shows all active locks on server side in dialog.
	 * @param applicationFrame the parent frame
	 */
	public static void showLockingInformations(final VSOApplicationFrame applicationFrame) {

		final VSOFactoryClient factory = applicationFrame.getClientFactory();
		try {
			LockingInfo[] locks = factory.getAllLockingInfo();

			final GenericListPanel listPanel = new GenericListPanel() {

				protected String[] getColumnsTitle() {
					return new String[] { "Resource", "Information" };
				}

				// Only the description column gives a real sort key; column 0 returns the constant
				// 0, boxed as an Integer, so every row ties there.
				protected Comparable getComparisonValue(int col, Object object) {
					if (col == 1) {
						return ((LockingInfo) object).getDescription();
					}
					else {
						return 0;
					}
				}

				protected String[] getInformationKeys(Object element) {
					return new String[0];
				}

				protected String[] getInformationValues(Object element) {
					return new String[0];
				}

				// The URI is resolved on every call, for both columns, although only column 0 uses
				// the result.
				protected Object getObjectValue(Object element, int col) {
					LockingInfo lock = (LockingInfo) element;

					String uri = lock.getUri();
					Object locked = null;
					if (uri != null) {
						try {
							locked = URIGenerator.fromUri(new URI(uri), factory, new ConvertorContext(ConvertorContext.Mode.Remote));
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					if (col == 0) {
						if (locked != null) {
							// Column 0 value is a pair of icon and display name for the resolved
							// object.
							return new Object[] { VSOListPanel.getIconValue(locked),
									ModelObjectInfo.getSharedInfo().getDisplayableName(locked) };
						}
						else {
							return "";
						}
					}
					else {
						return lock.getDescription();
					}
				}

				protected boolean matchSearch(Object element, String searchString) {
					// Search matches the lock description only, not the resource name.
					return matchInputString(((LockingInfo) element).getDescription(), searchString);
				}

			};

			// setup dialog
			
			String title = applicationFrame.getResourceString("LOCKED_RESOURCE_DIALOG");
			final JDialog f = new JDialog(applicationFrame, title, true);
			f.getContentPane().setLayout(new BorderLayout());
			f.getContentPane().add(listPanel, BorderLayout.CENTER);
			// Elements are set before the enabled check below, so the unlock action starts
			// disabled unless the panel already reports a selection.
			listPanel.setElements(Arrays.asList(locks));

			JPanel modePanel = new JPanel(new BorderLayout());
			JButton okButton = UIUtils.getActionButton(new AbstractAction(applicationFrame.getResourceString("CLOSE_ACTION")) {
				public void actionPerformed(ActionEvent e) {
					f.dispose();
				}
			});
			// After unlocking, the whole list is fetched again so the view matches the server.
			// Errors go to errorHandle.
			final AbstractAction unlockAction = new AbstractAction(applicationFrame.getResourceString("UNLOCK_SELECTION_BUTTON")) {
				public void actionPerformed(ActionEvent e) {
					try {
						LockingInfo locked = (LockingInfo) listPanel.getSelectedElement();
						factory.unlockRemote(locked);
						LockingInfo[] locks = factory.getAllLockingInfo();
						listPanel.setElements(Arrays.asList(locks));
					} catch (Exception e1) {
						applicationFrame.errorHandle(e1);
					}
				}
			};
			unlockAction.setEnabled(listPanel.getSelectedElement() != null);
			JButton unlockSelectedButton = UIUtils.getActionButton(unlockAction);
			modePanel.add(unlockSelectedButton, BorderLayout.WEST);
			modePanel.add(okButton, BorderLayout.EAST);
			modePanel.setBorder(new CompoundBorder(
					new SoloLineBorder(1, UIUtils.dunesGrayBorder),
					new EmptyBorder(4, 4, 4, 4)));
			f.getContentPane().add(modePanel, BorderLayout.SOUTH);

			listPanel.addListPanelListener(new ListPanelListener() {

				public void listPanelDidSelect(ListPanelEvent event) {
					LockingInfo lock = (LockingInfo) event.getElement();
					if (lock != null) {
						String uri = lock.getUri();
						Object locked = null;
						if (uri != null) {
							try {
								locked = URIGenerator.fromUri(new URI(uri), factory, new ConvertorContext(ConvertorContext.Mode.Remote));
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
						if (locked != null) {
							VSOViewerHelper.setSelectedObject(applicationFrame.getViewerPane(), locked);
							// Hides rather than disposes, which ends the modal setVisible call
							// below; locks whose URI is missing or does not resolve leave the
							// dialog open.
							f.setVisible(false);
						}
					}
				}

				// Keeps the unlock button enabled only while a row is selected.
				public void listPanelSelectionChanged(ListPanelEvent event) {
					if (event.getElement() != null) {
						unlockAction.setEnabled(true);
					}
					else {
						unlockAction.setEnabled(false);
					}
				}

			});

			f.setSize(600, 440);
			UIUtils.centerWindow(f);
			// Blocks until the dialog is disposed by Close or hidden by a did-select event.
			f.setVisible(true);
		} catch (Exception e) {
			applicationFrame.errorHandle(e);
		}
	}
}
