/*
 * Starts or stops a server policy from the viewer after checking that the current client may
 * manage it. Each method treats a login as needed unless the factory reports admin rights or the
 * factory's user token has the same name as the policy's running user. When a login is needed, the
 * user must type a password, which is compared with the policy's decoded running password. A
 * match, or no login at all, runs the start or stop on the factory inside a process dialog and
 * then refreshes the viewer selection; a mismatch shows an info dialog instead.
 */
package ch.dunes.vso.app.controller;

import ch.dunes.gui.PasswordChooser;
import ch.dunes.gui.ProcessDialog;
import ch.dunes.gui.Processable;
import ch.dunes.gui.UIUtils;
import ch.dunes.gui.viewer.ViewerPane;
import ch.dunes.model.client.VSOFactoryClient;
import ch.dunes.model.dunes.Policy;
import ch.dunes.util.UserToken;
import ch.dunes.vso.app.DialogHelper;

import javax.swing.JFrame;

public class Action_Policy {
	
	public static void startPolicy(ViewerPane viewerPane, final Policy policy) {
		JFrame frame = (JFrame)UIUtils.getParentFrame(viewerPane);
		final VSOFactoryClient factory = (VSOFactoryClient)policy.getFactory();
		// Admins skip the password prompt; a non-admin can also skip it when the check below finds
		// that the token's user name equals the running user's name.
		boolean shouldLogin = !factory.hasAdminRights();
		String username = policy.getRunningUserName();
		String password = UserToken.decodePassword(policy.getRunningPassword());
		if(shouldLogin) {
			UserToken token = factory.getUserToken();
			if(token.getUserName().equals(username)) {
				shouldLogin = false;
			}
		}
		String couldStartText = null;
		// Every non-admin is refused an internal policy, even one whose token matches the running
		// user, because this test reads admin rights rather than shouldLogin.
		if(policy.isInternal() && !factory.hasAdminRights()) {
			DialogHelper.notAllowed(frame, viewerPane.getResourceString("INTERNAL_POLICY_NON_MANAGEABLE"));
			return;
		}
		if(shouldLogin) {
			String title = viewerPane.getResourceString("PASSWORD");
			String text = viewerPane.getResourceString("INPUT_PASSWORD_FIELD") + " '" + username + "'";
			String oldPassword = PasswordChooser.chooseString(frame, title, text, "");
			// A null result from the prompt ends the action without any message.
			if(oldPassword == null) {
				return;
			}
			if(oldPassword.equals(password)) {
				couldStartText = null;
			} else {
				couldStartText = viewerPane.getResourceString("WRONG_PASSWORD_FOR_USER") + " " + username;
			}
		}
		// couldStartText stays null both when no login was needed and when the typed password
		// matched.
		if(couldStartText == null) {
			String pTitle = viewerPane.getResourceString("START_POLICY_TITLE");
			String pText = viewerPane.getResourceString("START_POLICY_TEXT");
			Processable proc = new Processable() {
				
				public Object execute() throws Exception {
					factory.startPolicy(policy);
					return null;
				}
			};
			try {
				ProcessDialog.executeProcess(frame, proc, pTitle, pText);
			} catch(Exception e1) {
				viewerPane.errorHandler(e1);
			}
			// Runs after the process whether it succeeded or its exception went to the error
			// handler, so the view is reloaded either way.
			viewerPane.refreshCurrentSelection();
		} else {
			DialogHelper.infoDialog(frame, viewerPane.getResourceString("COULD_NOT_START_POLICY"), couldStartText);
		}

	}

	public static void stopPolicy(ViewerPane viewerPane, final Policy policy) {
		JFrame frame = (JFrame)UIUtils.getParentFrame(viewerPane);
		final VSOFactoryClient factory = (VSOFactoryClient)policy.getFactory();
		boolean shouldLogin = !factory.hasAdminRights();
		String couldStartText = null;
		String username = policy.getRunningUserName();
		String password = UserToken.decodePassword(policy.getRunningPassword());
		if(shouldLogin) {
			UserToken token = factory.getUserToken();
			if(token.getUserName().equals(username)) {
				shouldLogin = false;
			}
		}
		// Unlike start, any user who needs no login can stop an internal policy, meaning an admin
		// or the running user, but only after confirming; a return of -1 from the confirmation
		// aborts.
		if(policy.isInternal()) {
			if(shouldLogin) {
				DialogHelper.notAllowed(frame, viewerPane.getResourceString("INTERNAL_POLICY_NON_MANAGEABLE"));
				return;
			} else {
				int ret = DialogHelper.confirmeOperation(frame, viewerPane.getResourceString("CONFIRM_STOP_INTERNAL_POLICY"));
				if(ret == -1) {
					return;
				}
			}
		}
		if(shouldLogin) {
			String title = viewerPane.getResourceString("PASSWORD");
			String text = viewerPane.getResourceString("INPUT_PASSWORD_FIELD") + " '" + username + "'";
			String oldPassword = PasswordChooser.chooseString(frame, title, text, "");
			if(oldPassword == null) {
				return;
			}
			if(oldPassword.equals(password)) {
				couldStartText = null;
			} else {
				couldStartText = viewerPane.getResourceString("WRONG_PASSWORD_FOR_USER") + " " + username;
			}
		}
		if(couldStartText == null) {
			String pTitle = viewerPane.getResourceString("STOP_POLICY_TITLE");
			String pText = viewerPane.getResourceString("STOP_POLICY_TEXT");
			Processable proc = new Processable() {
				
				public Object execute() throws Exception {
					factory.stopPolicy(policy);
					return null;
				}
			};
			try {
				ProcessDialog.executeProcess(frame, proc, pTitle, pText);
			} catch(Exception e1) {
				viewerPane.errorHandler(e1);
			}
			viewerPane.refreshCurrentSelection();
		} else {
			DialogHelper.infoDialog(frame, viewerPane.getResourceString("COULD_NOT_STOP_POLICY"), couldStartText);
		}
	}

}
