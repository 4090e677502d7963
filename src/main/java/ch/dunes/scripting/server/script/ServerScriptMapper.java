/*
 * Makes the ActionModule host class available to scripts and turns ScriptModuleCategory objects
 * into script-side Module objects. defineInScope must register the class on a scope before
 * wrapObjectInScope builds objects in it, and undefineInScope removes the Module binding again.
 * Failures are logged, not thrown.
 */
package ch.dunes.scripting.server.script;

import ch.dunes.model.dunes.ScriptModuleCategory;
import ch.dunes.scripting.jsmodel.ScriptingMapper;

import org.jboss.logging.Logger;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

public class ServerScriptMapper implements ScriptingMapper
{
	protected Logger log = Logger.getLogger(this.getClass());


	public void defineInScope(final Scriptable scope)
	{
		try {
			// The true flag seals the defined class and its prototype, so scripts cannot change
			// them.
			ScriptableObject.defineClass(scope, ActionModule.class, true);
		}
		catch (final Exception e)
		{
			log.error("Action Module cannot be defined !");
		}
	}


	public void undefineInScope(final Scriptable scope)
	{
		try {
			ScriptableObject.deleteProperty(scope, "Module");
		}
		catch (final Exception e)
		{
			log.error("Action Module cannot be undefined !");
		}
	}


	public Scriptable wrapObjectInScope(final Scriptable scope, final Object source)
	{
		if ( source instanceof ScriptModuleCategory)
		{
			// create a new Module object for the category source
			final Object[] arguments = new Object[] { source };
			// Builds the object by calling the scope's Module constructor with the category as its
			// only argument; any other source yields null.
			return Context.getCurrentContext().newObject(scope, "Module", arguments);
		}
		else
		{
			return null;
		}
	}

	public void loadMapper()
	{
		log.info("Initialize Server Scripting Objects");
	}

	public void unloadMapper()
	{
		log.info("Un-Initialize Server Scripting Objects");
	}
}
