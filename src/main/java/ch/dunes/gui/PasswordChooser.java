/*
 * A modal password prompt whose result is set only by the OK action and cleared by Cancel. The OK
 * action is fired by the button, the default button or Enter in the field. Closing the window
 * disposes the dialog with result still null. chooseString fills the dialog, blocks in the modal
 * setVisible, and then reads result.
 */
package ch.dunes.gui;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.border.EmptyBorder;

/**
 * Modal dialog that asks for a password. chooseString returns what was typed (OK or Enter), or
 * null when the dialog was cancelled or closed.
 */
public class PasswordChooser extends JDialog {
	private static final long serialVersionUID = 1L;

	private final JPasswordField field = new JPasswordField(20);
	private final JLabel label = new JLabel();
	private String result;

	private final Action okAction = new AbstractAction("OK") {
		private static final long serialVersionUID = 1L;

		public void actionPerformed(ActionEvent e) {
			// Copies the typed characters into a String, so an empty field gives "" rather than
			// null.
			result = new String(field.getPassword());
			dispose();
		}
	};

	private PasswordChooser(Window owner) {
		super(owner, Dialog.ModalityType.APPLICATION_MODAL);
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		JPanel main = new JPanel(new BorderLayout(4, 4));
		main.setBorder(new EmptyBorder(8, 8, 8, 8));
		main.add(label, BorderLayout.NORTH);
		main.add(field, BorderLayout.CENTER);
		// Enter in the field fires the same action as the OK button.
		field.addActionListener(okAction);
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(new JButton(new AbstractAction("Cancel") {
			private static final long serialVersionUID = 1L;

			public void actionPerformed(ActionEvent e) {
				result = null;
				dispose();
			}
		}));
		JButton ok = new JButton(okAction);
		buttons.add(ok);
		main.add(buttons, BorderLayout.SOUTH);
		setContentPane(main);
		getRootPane().setDefaultButton(ok);
	}

	public static String chooseString(Window owner, String title, String label, String initialString) {
		// Only a Frame or Dialog is kept as the owner; any other window gives no owner, but the
		// dialog is still positioned relative to it.
		PasswordChooser chooser = new PasswordChooser(owner instanceof Frame || owner instanceof Dialog ? owner : null);
		chooser.setTitle(title);
		// A null label shows nothing; otherwise " : " is appended, so "Password" becomes "Password
		// : ".
		chooser.label.setText(label == null ? "" : label + " : ");
		chooser.field.setText(initialString == null ? "" : initialString);
		chooser.pack();
		chooser.setLocationRelativeTo(owner);
		// Returns only after the dialog is disposed by OK, Cancel or the close button.
		chooser.setVisible(true);
		return chooser.result;
	}
}
