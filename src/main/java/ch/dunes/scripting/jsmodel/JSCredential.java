/*
 * Scripting object "Credential" that keeps a UserToken as its model object. createInstance builds
 * one from an existing token by passing the token's user name and password to the script
 * constructor, which then creates a new UserToken from them. The getters read back through
 * getUserToken, and checkPassword compares a candidate string with the stored password.
 */
package ch.dunes.scripting.jsmodel;

import ch.dunes.util.ObjectCompare;
import ch.dunes.util.UserToken;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.EvaluatorException;
import org.mozilla.javascript.Scriptable;

public class JSCredential extends JSObject {

	public static final String JS_NAME = "Credential";

	public static JSCredential createInstance(Scriptable scope, Object ut) throws EvaluatorException {
		if (ut == null) { return null; }
		Context ctx = Context.getCurrentContext();
		JSCredential myObject = null;

		try {
			// ut must be a UserToken; any other type is reported as EvaluatorException. The
			// password char array is turned into a String to serve as a constructor argument.
			Object args[] = { ((UserToken)ut).getUserName(), new String(((UserToken)ut).getPassword())};
			myObject = (JSCredential)ctx.newObject(scope, "Credential", args);
		} catch(Exception e) {
			throw new EvaluatorException("Cannot create Crendential object : " + e);
		}
		return myObject;
	}

	public String getClassName() {
		return "Credential";
	}
	
	public void jsConstructor(String username, String password) {
		this.setModelObject(new UserToken (username.toString(), password.toString()));
	}

	public String jsGet_username() {
		// Both getters return null when no token is present.
		if (getUserToken() == null) { 
			return null;
		}
		return getUserToken().getUserName(); 
	}
	
	public String jsGet_password() {
		if (getUserToken() == null) { 
			return null;
		}
		return new String(getUserToken().getPassword()); 
	}
	
	public boolean jsFunction_checkPassword(String otherPassword) {
		// The stored password char array is turned into a String and compared with the candidate
		// by ObjectCompare.equals.
		return ObjectCompare.equals(otherPassword, new String(getUserToken().getPassword()));
	}

	public String toString() {
		return "User:" + jsGet_username();
	}
	
	public UserToken getUserToken() {
		return (UserToken) getDatabaseObject(); 
	}

}
