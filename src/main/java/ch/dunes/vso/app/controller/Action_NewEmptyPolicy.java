/*
 * Asks the user for a name and creates a server-side policy with that name, unless a package
 * helper reports the name is already taken. The new policy runs as the client's current user and
 * uses the holder "server" and the object name "policy:name=" plus the chosen name. After the
 * insert, the root is notified, the viewer is refreshed and the policy is selected; failures go to
 * the viewer's error handler.
 */
package ch.dunes.vso.app.controller;

import ch.dunes.gui.StringChooser;
import ch.dunes.gui.UIUtils;
import ch.dunes.gui.viewer.ViewerPane;
import ch.dunes.gui.viewer.ViewerSelection;
import ch.dunes.model.IVSOFactory;
import ch.dunes.model.ServerDunesObject;
import ch.dunes.model.client.VSOFactoryClient;
import ch.dunes.model.dunes.Policy;
import ch.dunes.model.pkg.PackageHelper;
import ch.dunes.util.UserToken;
import ch.dunes.vso.app.DialogHelper;

import java.awt.Frame;

public class Action_NewEmptyPolicy {

	/**
	 * Create a new policy based on a name choosen by the user
	 * @param viewerPane The viewer
	 * @param root The root DunesObject
	 */
	public static void createPolicy(ViewerPane viewerPane, ServerDunesObject root){
		Frame f = UIUtils.getParentFrame(viewerPane);
		String choice = StringChooser.chooseString(
				f, 
				viewerPane.getResourceString("POLICY_NAME_TITLE"), 
				viewerPane.getResourceString("NAME_FIELD"), 
				viewerPane.getResourceString("NEW_POLICY")
		);
		// A null choice means the name dialog was cancelled, and nothing happens.
		if (choice != null){
			try{
				VSOFactoryClient factory = null;
				boolean already = PackageHelper.nameAlreadyExists(choice, (IVSOFactory)root.getFactory(), null);
				if(!already){
					factory = (VSOFactoryClient) root.getFactory();

					Policy newPolicy = new Policy(root.getFactory(), null);
					newPolicy.setName(choice);
					// The policy takes the logged-in user's name, and the password is encoded with
					// UserToken before it is stored.
					newPolicy.setRunningUserName(factory.getVSOUser().getInputUserToken().getUserName());
					String pwd = UserToken.encodePassword(new String(factory.getVSOUser().getPassword()));
					newPolicy.setRunningPassword(pwd);
					newPolicy.setHolderId("server");					
					newPolicy.setObjectName("policy:name=" + choice);
					// The server-returned instance replaces the local one, so the notification and
					// the selection use the inserted policy.
					newPolicy = factory.insertPolicy(newPolicy);
					root.objectInserted(newPolicy);
					viewerPane.didModifyObject(root);
					ViewerSelection selection = new ViewerSelection("policy", newPolicy);
					viewerPane.setSelection(selection);
				}else{
					DialogHelper.elementAlreadyExist(f);
				}
			}catch(Exception e){
				viewerPane.errorHandler(e);
			}
		}		
	}
}
