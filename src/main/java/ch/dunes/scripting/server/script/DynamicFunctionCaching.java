/*
 * Compiles script modules into Rhino functions and keeps them per Rhino Context, so each module is
 * compiled once per context and then reused. A single shared instance registers itself as a
 * listener on the global ContextFactory when the class loads. getFunction finds or creates the
 * current context's CompilationCache, which checks execution rights and compiles only on a cache
 * miss. When a context is released, its cached names are logged and its cache is dropped, so
 * compiled functions do not outlive the context that built them.
 */
package ch.dunes.scripting.server.script;

import ch.dunes.model.ar.AccessRightsHelper;
import ch.dunes.model.dunes.ScriptModule;
import ch.dunes.model.dunes.ScriptModuleParameter;

import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;

import org.jboss.logging.Logger;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.ContextFactory;
import org.mozilla.javascript.EvaluatorException;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

/**
 * This class is used to cache compiled action functions, for the context in which they were compiled.
 * The cache of a context is dropped when the context is released.
 *
 */
public class DynamicFunctionCaching implements ContextFactory.Listener {

	protected Logger log = Logger.getLogger(DynamicFunctionCaching.class);

	/**
	 * Maps each Rhino Context to its own cache; Hashtable synchronizes every single get, put and
	 * remove, including those from contextReleased.
	 */
	private Hashtable<Context, CompilationCache> cache = new Hashtable<Context, CompilationCache>();

	/**
	 * Created eagerly at class load, and the private constructor registers it with the global
	 * ContextFactory at that moment.
	 */
	private static DynamicFunctionCaching global = new DynamicFunctionCaching();

	private DynamicFunctionCaching() {
		ContextFactory.getGlobal().addListener(this);
	}

	public static DynamicFunctionCaching getGlobal() {
		return global;
	}

	public Function getFunction(MainScriptingObject mainScope, ScriptModule sm) {
		String fullName = sm.getActionFullName();
		// Needs a current Context on this thread; because the cache is keyed by that context, a
		// call from another Context compiles its own copy.
		CompilationCache cc = getCompilationCache();
		return cc.getFunction(mainScope, fullName, sm);
	}

	/**
	 * Synchronized so the check-then-put cannot create two caches for the same context.
	 */
	private synchronized CompilationCache getCompilationCache() {
		CompilationCache cc = cache.get(Context.getCurrentContext());
		if (cc == null) {
			cc = new CompilationCache();
			cache.put(Context.getCurrentContext(), cc);
		}
		return cc;
	}

	@Override
	public void contextCreated(Context cx) {
		log.debug("++contextCreated");
	}

	@Override
	public void contextReleased(Context cx) {
		log.debug("--contextReleased");
		CompilationCache cc = cache.get(cx);
		if (cc != null) {
			log.debug("Cleaning compilation cache");
			Set<String> keys = cc.byAction.keySet();
			for (String string : keys) {
				log.debug("  : " + string);
			}
		}
		// Runs even when no cache existed, since Hashtable.remove on a missing key does nothing.
		cache.remove(cx);
	}

	private class CompilationCache {

		private Hashtable<String, Function> byAction = new Hashtable<String, Function>();

		public Function getFunction(MainScriptingObject main, String name, ScriptModule scriptModule) {
			// Keyed by the action's full name rather than by the ScriptModule, so two modules with
			// the same full name share one compiled function.
			Function f = byAction.get(name);
			if (f == null) {
				log.debug("Compiling and caching Action : " + name);
				// Rights are checked only on a miss; a function already cached for this context is
				// returned without checking again.
				if (!AccessRightsHelper.canExecute(scriptModule)) {
					throw new EvaluatorException("Unable to execute action '" + scriptModule.getName() + "', you have no 'execution' rights");
				}
				f = createCompilationUnit(main, scriptModule);
				byAction.put(name, f);
				log.debug("Compilation done.");
			}
			return f;
		}

		/**
		 * Create the compilation unit.
		 * 
		 * @param main
		 * @param scriptModule
		 * @return the compiled function
		 */
		private Function createCompilationUnit(MainScriptingObject main, ScriptModule scriptModule) {
			Scriptable scope = main;
			Context cx = Context.getCurrentContext();
			String content = scriptModule.getScriptModuleContent().getScript();
			String toPrint = "Dynamic Script Module name : " + scriptModule.getName();
			StringBuffer functionString = null;
			// For a module named X with parameters a and b, the source becomes "function
			// ModuleX(a,b) { <script>\n}"; the newline keeps a trailing line comment in the script
			// from hiding the closing brace.
			functionString = new StringBuffer("function Module" + scriptModule.getName() + "(");
			Collection params = scriptModule.getParameters();
			for (Iterator iter = params.iterator(); iter.hasNext();) {
				ScriptModuleParameter smp = (ScriptModuleParameter) iter.next();
				String p = smp.getName();
				functionString.append(p);
				if (iter.hasNext()) {
					functionString.append(",");
				}
			}
			functionString.append(") { ");
			if (content != null && content.length() > 0) {
				functionString.append(content);
			}
			functionString.append("\n}");
			// Compiled with the main scripting object as scope, line numbers starting at 0 and no
			// security domain.
			Function f = cx.compileFunction(scope, functionString.toString(), toPrint, 0, null);
			// Stores the module id as a property on the function object itself.
			ScriptableObject.putProperty(f, "__dunesActionId", scriptModule.getId());
			return f;
		}

	}

}
