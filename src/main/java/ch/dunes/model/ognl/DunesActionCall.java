/*
 * Holds a ScriptModule resolved for a GetAction(...) expression and offers static text scans for
 * such calls. Both scans find each "GetAction(" occurrence and take the text up to the next ')'.
 * That text counts only when commas split it into exactly two parts, whose quotes are stripped to
 * give the module and action names. getUsedActionCall resolves those names through an
 * IDunesObjectFinder and also reads the arguments of a directly following .call(...);
 * isUsedActionCall only compares the names.
 */
package ch.dunes.model.ognl;

import ch.dunes.model.dunes.IDunesObjectFinder;
import ch.dunes.model.dunes.ScriptModule;

import java.util.Collection;
import java.util.StringTokenizer;
import java.util.Vector;

public class DunesActionCall {
	public static final String OGNL_NAME = "GetAction";
	private ScriptModule scriptModule;

	public DunesActionCall(ScriptModule scriptModule) {
		this.scriptModule = scriptModule;
	}

	public ScriptModule getScriptModule() {
		return scriptModule;
	}

	static public Collection<ScriptModuleCallInfo> getUsedActionCall(String text, IDunesObjectFinder dunesObjectFinder) {
		Vector<ScriptModuleCallInfo> moduleCalls = new Vector<ScriptModuleCallInfo>();

		int index_do = text.indexOf(OGNL_NAME + "(");
		while (index_do != -1) {
			int index_dc = text.indexOf(')', index_do);
			if (index_dc != -1) {
				// The parameter text starts just after "GetAction(" and stops before the first
				// ')', so a ')' inside a quoted name cuts it short.
				String stringParam = text.substring(index_do + OGNL_NAME.length() + 1, index_dc);
				ScriptModule scriptModule = null;

				// A comma inside the quoted names yields more than two tokens, and that call is
				// skipped.
				StringTokenizer stringTokens = new StringTokenizer(stringParam, ",");
				if (stringTokens.countTokens() == 2) {
					String moduleName = stringTokens.nextToken().replace("\"", "");
					String actionName = stringTokens.nextToken().replace("\"", "");

					try {
						// A lookup failure is only printed, and the call is then left out of the
						// result like an unknown module.
						scriptModule = dunesObjectFinder.getScriptModule(moduleName, actionName);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				if (scriptModule != null) {
					ScriptModuleCallInfo moduleCall = new ScriptModuleCallInfo(scriptModule);

					// Arguments are read only when ".call(" follows the closing parenthesis directly. For
					// GetAction("m","a").call(#a,'test'), index_dc points at ')', ".call(" fills
					// the next six characters, and index_dc + 7 lands on '#'.
					int index_call = index_dc + ".call(".length() + 1;

					int index_cp = text.indexOf(')', index_call);
					// An empty argument list gives index_cp == index_call, so no arguments are set
					// on the call info.
					if (text.startsWith(".call(", index_dc + 1) && index_cp > index_call) {
						String args = text.substring(index_call, index_cp);

						String[] splittedArgs = args.split(",");
						// Trim the arguments
						for (int iArg = 0; iArg < splittedArgs.length; iArg++) {
							splittedArgs[iArg] = splittedArgs[iArg].trim();
						}

						moduleCall.setArguments(splittedArgs);
					}
					
					moduleCalls.add(moduleCall);
				}

				// The next search starts at the closing parenthesis so the same GetAction is not
				// found twice.
				index_do = text.indexOf(OGNL_NAME + "(", index_dc);
			} else {
				break;
			}
		}

		return moduleCalls;

	}

	static public boolean isUsedActionCall(String text, String actionId, String actionName) {
		int index_do = text.indexOf(OGNL_NAME + "(");
		while (index_do != -1) {
			int index_dc = text.indexOf(')', index_do);
			if (index_dc != -1) {
				String stringParam = text.substring(index_do + OGNL_NAME.length() + 1, index_dc);
				StringTokenizer stringTokens = new StringTokenizer(stringParam, ",");
				if (stringTokens.countTokens() == 2) {
					String moduleName = stringTokens.nextToken().replace("\"", "");
					String parameterActionName = stringTokens.nextToken().replace("\"", "");
					// Names are compared after quote stripping but without trimming, so spaces
					// around the comma prevent a match.
					if (moduleName.equals(actionId) && parameterActionName.equals(actionName))
						return true;
				}

				index_do = text.indexOf(OGNL_NAME + "(", index_dc);
			} else {
				break;
			}
		}

		return false;
	}

	static public void main(String[] args) {
		DunesActionCall.getUsedActionCall("GetAction(\"ch.dunes.module\",\"myAction\").call(#a,'test')", null);
	}
}
