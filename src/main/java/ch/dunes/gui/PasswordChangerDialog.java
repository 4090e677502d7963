/*
 * A document listener on all three fields re-runs validateInput after every edit, which enables OK
 * only for valid input and sets the error line. The OK action sets the accepted flag and disposes
 * the dialog. showAndWait blocks in the modal setVisible and then turns that flag into the dialog
 * or null.
 */
package ch.dunes.gui;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.util.Arrays;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Modal dialog that asks for a user name and a password: the credentials of a user (user and
 * password), or a new user (user, password and its confirmation, which must be equal). The show
 * methods return the dialog once the user confirmed, to read getUserName and getNewPassword, or
 * null when the user cancelled.
 */
public class PasswordChangerDialog extends JDialog {
	private static final long serialVersionUID = 1L;

	private final JTextField userField = new JTextField(20);
	private final JPasswordField passwordField = new JPasswordField(20);
	private final JPasswordField confirmField = new JPasswordField(20);
	private final JLabel errorLabel = new JLabel(" ");
	/**
	 * Selects the new-user mode, in which the confirmation row is shown and the two passwords are
	 * compared.
	 */
	private final boolean confirm;
	private final JButton okButton;
	/**
	 * Set to true only by OK on valid input, and read by showAndWait once the modal setVisible
	 * returns; cancelling or closing the window leaves it false.
	 */
	private boolean accepted = false;

	private PasswordChangerDialog(Window owner, String username, String title, boolean confirm) {
		super(owner, Dialog.ModalityType.APPLICATION_MODAL);
		this.confirm = confirm;
		// A null title falls back to a default that depends on the mode.
		setTitle(title != null ? title : (confirm ? "New user" : "Credentials"));
		userField.setText(username == null ? "" : username);

		JPanel fields = new JPanel(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();
		c.insets = new Insets(2, 2, 2, 2);
		c.anchor = GridBagConstraints.WEST;
		addRow(fields, c, 0, "User name", userField);
		addRow(fields, c, 1, "Password", passwordField);
		// confirmField always exists and gets the listener below, but it is laid out only in
		// new-user mode; isInputValid ignores it otherwise.
		if (confirm) {
			addRow(fields, c, 2, "Confirm password", confirmField);
		}
		okButton = new JButton(new AbstractAction("OK") {
			private static final long serialVersionUID = 1L;

			public void actionPerformed(ActionEvent e) {
				// Invalid input leaves the dialog open without any change.
				if (isInputValid()) {
					accepted = true;
					dispose();
				}
			}
		});
		JButton cancel = new JButton(new AbstractAction("Cancel") {
			private static final long serialVersionUID = 1L;

			public void actionPerformed(ActionEvent e) {
				accepted = false;
				dispose();
			}
		});
		DocumentListener check = new DocumentListener() {
			public void insertUpdate(DocumentEvent e) {
				validateInput();
			}

			public void removeUpdate(DocumentEvent e) {
				validateInput();
			}

			public void changedUpdate(DocumentEvent e) {
				validateInput();
			}
		};
		// One listener serves all three documents, so any edit, in any field, revalidates the
		// whole form.
		userField.getDocument().addDocumentListener(check);
		passwordField.getDocument().addDocumentListener(check);
		confirmField.getDocument().addDocumentListener(check);

		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(cancel);
		buttons.add(okButton);
		JPanel main = new JPanel(new BorderLayout(4, 4));
		main.setBorder(new EmptyBorder(8, 8, 8, 8));
		main.add(fields, BorderLayout.CENTER);
		JPanel south = new JPanel(new BorderLayout());
		south.add(errorLabel, BorderLayout.NORTH);
		south.add(buttons, BorderLayout.SOUTH);
		main.add(south, BorderLayout.SOUTH);
		setContentPane(main);
		getRootPane().setDefaultButton(okButton);
		// Runs once before showing, so the state matches the prefilled name; with a null username
		// the field is empty, OK starts disabled and the error line asks for a user name.
		validateInput();
		pack();
		setLocationRelativeTo(owner);
	}

	/**
	 * The label goes in column 0 without stretching, and the field goes in column 1, which takes
	 * the extra width. The shared constraints object is mutated, so each call resets every value
	 * it relies on.
	 */
	private static void addRow(JPanel panel, GridBagConstraints c, int row, String text, JTextField field) {
		c.gridy = row;
		c.gridx = 0;
		c.fill = GridBagConstraints.NONE;
		c.weightx = 0;
		panel.add(new JLabel(text + " : "), c);
		c.gridx = 1;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.weightx = 1;
		panel.add(field, c);
	}

	/**
	 * @return true when a user name is given and, for a new user, both passwords are equal
	 */
	boolean isInputValid() {
		// The name is trimmed, so a name made only of spaces, such as "  ", counts as empty.
		if (userField.getText().trim().length() == 0) {
			return false;
		}
		// Compares char by char. Two empty passwords are equal, so an empty new password is
		// accepted.
		return !confirm || Arrays.equals(passwordField.getPassword(), confirmField.getPassword());
	}

	private void validateInput() {
		boolean valid = isInputValid();
		okButton.setEnabled(valid);
		// An empty name takes priority over a password mismatch. The single space keeps the
		// label's height when there is no error, so the layout does not jump.
		if (userField.getText().trim().length() == 0) {
			errorLabel.setText("A user name is needed.");
		} else if (!valid) {
			errorLabel.setText("The passwords differ.");
		} else {
			errorLabel.setText(" ");
		}
	}

	public String getUserName() {
		// Trimmed the same way as in isInputValid, so surrounding spaces are never returned.
		return userField.getText().trim();
	}

	public char[] getNewPassword() {
		// In credentials mode this is simply the password typed, since there is no confirmation.
		return passwordField.getPassword();
	}

	private PasswordChangerDialog showAndWait() {
		// Blocks until OK or Cancel disposes the dialog, or until it is closed; only then is
		// accepted read.
		setVisible(true);
		return accepted ? this : null;
	}

	/**
	 * Asks for the user name and password of existing credentials.
	 */
	public static PasswordChangerDialog showCrendentialInputDialog(Window owner, String username, String title) {
		return new PasswordChangerDialog(owner, username, title, false).showAndWait();
	}

	/**
	 * Asks for a user name and a new password, typed twice.
	 */
	public static PasswordChangerDialog showNewUserDialog(Window owner, String username, String title) {
		return new PasswordChangerDialog(owner, username, title, true).showAndWait();
	}
}
