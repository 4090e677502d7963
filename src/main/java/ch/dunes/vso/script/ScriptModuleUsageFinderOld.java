package ch.dunes.vso.script;

import ch.dunes.model.dunes.ScriptModule;

import java.util.Collection;
import java.util.Hashtable;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Finds old style action calls, Action.myAction(...), in a script: each call to a known action is
 * reported with the position of the word "Action".
 */
public class ScriptModuleUsageFinderOld {

	private static final Pattern OLD_CALL = Pattern.compile("\\bAction\\s*\\.\\s*([A-Za-z_$][A-Za-z0-9_$]*)\\s*\\(");

	/**
	 * A call found in a script: the action it calls and where the word "Action" starts.
	 */
	public static class ActionPosition {
		public ScriptModule action;
		public int position;

		public ActionPosition(ScriptModule action, int position) {
			this.action = action;
			this.position = position;
		}
	}

	private final Hashtable<String, ScriptModule> actions = new Hashtable<String, ScriptModule>();

	public ScriptModuleUsageFinderOld(Collection scriptModules) {
		for (Object o : scriptModules) {
			ScriptModule module = (ScriptModule) o;
			if (module.getName() != null)
				actions.put(module.getName(), module);
		}
	}

	/**
	 * The old style calls of known actions, in script order; calls of unknown names are left out.
	 */
	public Collection<ActionPosition> findUsedActions(String script) {
		Vector<ActionPosition> result = new Vector<ActionPosition>();
		if (script == null)
			return result;
		Matcher m = OLD_CALL.matcher(script);
		while (m.find()) {
			ScriptModule module = actions.get(m.group(1));
			if (module != null)
				result.add(new ActionPosition(module, m.start()));
		}
		return result;
	}
}
