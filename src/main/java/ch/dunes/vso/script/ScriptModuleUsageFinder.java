package ch.dunes.vso.script;

import ch.dunes.model.client.VSOFactoryClient;
import ch.dunes.model.dunes.ScriptModule;
import ch.dunes.model.dunes.ScriptModuleCategory;

import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Finds the actions a script calls that the server does not hold. Calls are written
 * System.getModule("module").action(...) or, in the old style, Action.action(...).
 */
public class ScriptModuleUsageFinder {

	private static final Pattern MODULE_CALL = Pattern
			.compile("System\\s*\\.\\s*getModule\\s*\\(\\s*[\"']([^\"']*)[\"']\\s*\\)\\s*\\.\\s*([A-Za-z_$][A-Za-z0-9_$]*)\\s*\\(");

	private static final Pattern OLD_CALL = Pattern.compile("\\bAction\\s*\\.\\s*([A-Za-z_$][A-Za-z0-9_$]*)\\s*\\(");

	/** "module.action" of every action of the server. */
	private final Set<String> qualifiedNames = new HashSet<String>();

	/** Plain names of every action, for old style calls. */
	private final Set<String> names = new HashSet<String>();

	/**
	 * Loads every action of the server.
	 */
	public ScriptModuleUsageFinder(VSOFactoryClient factory) throws Exception {
		addActions(factory.findAll("ScriptModule"));
	}

	public ScriptModuleUsageFinder(Collection scriptModules) {
		addActions(scriptModules);
	}

	private void addActions(Collection scriptModules) {
		if (scriptModules == null)
			return;
		for (Object o : scriptModules) {
			ScriptModule module = (ScriptModule) o;
			names.add(module.getName());
			ScriptModuleCategory category = module.getScriptModuleCategory();
			if (category != null)
				qualifiedNames.add(category.getName() + "." + module.getName());
		}
	}

	/**
	 * The calls to unknown actions, each once, in script order: "module.action" for module calls,
	 * the action name for old style calls.
	 */
	public Collection<String> findMissingActionNames(String script) {
		Set<String> missing = new LinkedHashSet<String>();
		if (script == null)
			return missing;
		Matcher m = MODULE_CALL.matcher(script);
		while (m.find()) {
			String name = m.group(1) + "." + m.group(2);
			if (!qualifiedNames.contains(name))
				missing.add(name);
		}
		m = OLD_CALL.matcher(script);
		while (m.find()) {
			if (!names.contains(m.group(1)))
				missing.add(m.group(1));
		}
		return missing;
	}
}
