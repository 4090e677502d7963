/*
 * Modal dialog listing the server's active sessions as strings, fetched once when it opens, in a
 * single untitled column whose sorting, search and display all use the string itself. A close
 * button disposes the dialog; a failure while fetching or building it goes to errorHandle, and
 * then no dialog appears.
 */
package ch.dunes.vso.app;

import ch.dunes.gui.SoloLineBorder;
import ch.dunes.gui.UIUtils;
import ch.dunes.model.client.VSOFactoryClient;
import ch.dunes.vso.list.GenericListPanel;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;

/**
 * Shows all connected users on server side.
 */
public class Action_ShowConnectedUser {

	/**
	 * Shows all connected users on server side in dialog.
	 * @param applicationFrame the parent frame
	 */
	public static void showConnectedUserInformations(VSOApplicationFrame applicationFrame) {

		final VSOFactoryClient factory = applicationFrame.getClientFactory();
		try {
			// Fetched once; the list does not refresh while the dialog is open.
			List<String> users = factory.getActiveSessions(); 

			GenericListPanel listPanel = new GenericListPanel() {

				protected String[] getColumnsTitle() {
					return new String[] { "" };
				}

				protected Comparable getComparisonValue(int col, Object object) {
					// Elements come from the List<String> above, so this cast holds, and rows sort
					// in natural string order.
					return (String) object;
				}

				protected String[] getInformationKeys(Object element) {
					return new String[0];
				}

				protected String[] getInformationValues(Object element) {
					return new String[0];
				}

				protected Object getObjectValue(Object element, int col) {
					return element.toString();
				}

				protected boolean matchSearch(Object element, String searchString) {
					return matchInputString(element.toString(), searchString);
				}

			};

			// setup dialog
			
			String title = applicationFrame.getResourceString("CONNECTED_USERS_DIALOG");
			final JDialog f = new JDialog(applicationFrame, title, true);
			f.getContentPane().setLayout(new BorderLayout());
			f.getContentPane().add(listPanel, BorderLayout.CENTER);
			// The list panel is filled after it is placed in the dialog and before the dialog is
			// shown.
			listPanel.setElements(users);

			JPanel modePanel = new JPanel(new BorderLayout());
			JButton okButton = UIUtils.getActionButton(new AbstractAction(applicationFrame.getResourceString("OK_BUTTON")) {
				public void actionPerformed(ActionEvent e) {
					f.dispose();
				}
			});
			modePanel.add(okButton, BorderLayout.EAST);
			modePanel.setBorder(new CompoundBorder(
					new SoloLineBorder(1, UIUtils.dunesGrayBorder),
					new EmptyBorder(4, 4, 4, 4)));
			f.getContentPane().add(modePanel, BorderLayout.SOUTH);

			f.setSize(400, 300);
			UIUtils.centerWindow(f);
			// Modal, so this call returns only after the OK button disposes the dialog.
			f.setVisible(true);
		} catch (Exception e) {
			applicationFrame.errorHandle(e);
		}
	}
}
