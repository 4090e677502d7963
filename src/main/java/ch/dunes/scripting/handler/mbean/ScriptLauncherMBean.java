/*
 * Declares the management operations that ScriptLauncher exposes: run a whole script, or one named
 * function in it, for a user and return the requested outputs.
 */
package ch.dunes.scripting.handler.mbean;

import ch.dunes.mbean.util.DunesMBeanException;
import ch.dunes.scripting.common.ScriptProperty;
import ch.dunes.util.UserToken;

import org.jboss.system.ServiceMBean;

public interface ScriptLauncherMBean
		extends ServiceMBean
{

	ScriptProperty[] executeScript(UserToken owner, String script,
			ScriptProperty[] args, String[] desiredValues)
			throws DunesMBeanException;

	ScriptProperty[] executeFunction(UserToken owner, String script,
			ScriptProperty[] args, String[] desiredValues, String functionName, String actionFullName, String scriptModuleId)
			throws DunesMBeanException;

}
