/*
 * Wraps the caller's LoginPanelDelegate so that an accepted login also disposes this modal dialog,
 * while every other call passes straight through. The dialog also registers itself as the panel's
 * action listener so that the cancel command disposes it.
 */
package ch.dunes.gui;

import ch.dunes.util.UserToken;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JDialog;
import javax.swing.border.EmptyBorder;

/**
 * Modal dialog holding a LoginPanel. The login work is the delegate's; the dialog closes when the
 * delegate accepts a login, or when the user cancels.
 */
public class LoginDialog extends JDialog implements ActionListener {
	private static final long serialVersionUID = 1L;

	private final LoginPanel loginPanel;

	public LoginDialog(final LoginPanelDelegate delegate, Frame owner, boolean showHost) {
		super(owner, true);
		setTitle("Login");
		// Forwards each call unchanged to the caller's delegate; only acceptLogin adds a step.
		LoginPanelDelegate closing = new LoginPanelDelegate() {
			public boolean tryLogin(String host, String user, char[] password) throws Exception {
				return delegate.tryLogin(host, user, password);
			}

			public void acceptLogin(String host, UserToken token) {
				// The delegate is told of the login before dispose, so it gets the token while the
				// dialog is still open.
				delegate.acceptLogin(host, token);
				dispose();
			}

			public void refuseLogin(Exception e) {
				delegate.refuseLogin(e);
			}

			public String[] getHostList() {
				return delegate.getHostList();
			}

			public void clearHostList() {
				delegate.clearHostList();
			}

			public boolean isHostEditable() {
				return delegate.isHostEditable();
			}
		};
		// The panel gets the wrapper, not the caller's delegate. "cmd.cancel" is the same text
		// that actionPerformed compares against, so the two must change together.
		loginPanel = new LoginPanel(closing, showHost, "cmd.cancel", this);
		loginPanel.setBorder(new EmptyBorder(8, 8, 8, 8));
		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(loginPanel, BorderLayout.CENTER);
		// Packing first gives the final size, so setLocationRelativeTo centres the dialog
		// correctly.
		pack();
		setLocationRelativeTo(owner);
	}

	public void actionPerformed(ActionEvent e) {
		if ("cmd.cancel".equals(e.getActionCommand())) {
			dispose();
		}
	}
}
