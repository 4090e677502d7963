/*
 * Forwards script and function execution requests to the MBean registered as
 * "dunes:name=ScriptLauncher" through JMX reflective invocation. The overloads without a server
 * pass null, and the server-taking overloads then fall back to MBeanServerLocator.locate(). Each
 * call builds an array of parameter type names that matches its argument array position by
 * position. Whatever the MBean returns is cast to ScriptProperty[].
 */
package ch.dunes.scripting.common;

import ch.dunes.util.UserToken;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.jboss.mx.util.MBeanServerLocator;

public class ScriptLauncherHelper {

	/**
	 * Private so the class serves only as a holder of static methods.
	 */
	private ScriptLauncherHelper() {
		// this class should never be instanciated
	}

	public static ScriptProperty[] executeScript(UserToken pToken, String pScriptName,
			ScriptProperty[] pProperties, String[] pReturnAttributes)
			throws Exception {
		return executeScript(null, pToken, pScriptName, pProperties, pReturnAttributes);
	}

	public static ScriptProperty[] executeFunction(UserToken pToken, String pScriptName,
			ScriptProperty[] pProperties, String[] pReturnAttributes, String pFunctionName, String pScriptResult, String pScriptModuleId )
			throws Exception {
		return executeFunction(null, pToken, pScriptName, pProperties, pReturnAttributes, pFunctionName, pScriptResult, pScriptModuleId);
	}

	public static ScriptProperty[] executeScript(MBeanServer pServer, UserToken pToken, String pScriptName,
			ScriptProperty[] pProperties, String[] pReturnAttributes)
			throws Exception {

		MBeanServer server = pServer;

		if (server == null) {
			server = MBeanServerLocator.locate();
		}

		String methodName = "executeScript";
		// invoke resolves the MBean operation by name plus these type names, so the order here
		// must match both the argument array and the operation's parameters, or the lookup fails.
		String[] signature = { UserToken.class.getName(), String.class.getName(), ScriptProperty[].class.getName(), String[].class.getName()};
		Object[] arguments = { pToken, pScriptName, pProperties, pReturnAttributes };

		ObjectName oName = new ObjectName("dunes:name=ScriptLauncher");
		
		Object ret = server.invoke(oName, methodName, arguments, signature);
		// A return value that is not a ScriptProperty[] fails here with ClassCastException, while
		// a null return passes through as null.
		return (ScriptProperty[]) ret;
	}

	public static ScriptProperty[] executeFunction(MBeanServer pServer, UserToken pToken, String pScriptName,
			ScriptProperty[] pProperties, String[] pReturnAttributes, String pFunctionName, String pScriptResult, String pScriptModuleId )
			throws Exception {

		MBeanServer server = pServer;

		if (server == null) {
			server = MBeanServerLocator.locate();
		}

		String methodName = "executeFunction";
		// Seven entries: the three trailing String parameters are the function name, the script
		// result and the module id, in that order, matching the arguments array below.
		String[] signature = { UserToken.class.getName(), String.class.getName(), ScriptProperty[].class.getName(), String[].class.getName(), String.class.getName(), String.class.getName(), String.class.getName()};
		Object[] arguments = { pToken, pScriptName, pProperties, pReturnAttributes, pFunctionName, pScriptResult, pScriptModuleId };

		ObjectName oName = new ObjectName("dunes:name=ScriptLauncher");
		Object ret = server.invoke(oName, methodName, arguments, signature);
		return (ScriptProperty[]) ret;

	}

}
