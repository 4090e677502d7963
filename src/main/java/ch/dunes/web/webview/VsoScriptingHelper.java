/*
 * Runs a server-side script action through a VSOFactoryClient, converting each argument to a
 * StringRepresentation and the returned representation back to an object. The public overloads
 * narrow down to the private one. A ScriptModule supplies its name and its category's name, and
 * the visitor supplies the factory and user token. A fixed 300-second timeout applies. The private
 * method opens a CallTracer watcher named "Action: module/action" and ends it on each handled
 * exit. Handled failures are logged and rethrown as ApplicationRuntimeException.
 */
package ch.dunes.web.webview;

import ch.dunes.model.StringRepresentation;
import ch.dunes.model.client.VSOFactoryClient;
import ch.dunes.model.dunes.ScriptModule;
import ch.dunes.model.type.ConvertorContext;
import ch.dunes.model.type.ConvertorException;
import ch.dunes.model.type.NotAuthorizedConvertionException;
import ch.dunes.model.type.UnsupportedTypeException;
import ch.dunes.stats.CallTracer;
import ch.dunes.util.DunesServerException;
import ch.dunes.util.NotAuthorizedException;
import ch.dunes.util.UserToken;

import java.rmi.RemoteException;

import org.apache.hivemind.ApplicationRuntimeException;
import org.jboss.logging.Logger;

public class VsoScriptingHelper {

	private static final Logger log = Logger
			.getLogger(VsoScriptingHelper.class);

	/**
	 * Execute an Action
	 */
	public static Object ExecuteAction(ScriptModule action,
			WebVisitor visitor, Object[] parameters, boolean withAuthorization) {

		// The action name comes from the module itself, and the module name comes from its
		// category.
		String actionName = action.getName();
		String moduleName = action.getScriptModuleCategory().getName();

		return ExecuteAction(moduleName, actionName, visitor, parameters,
				withAuthorization);
	}

	/**
	 * Execute an action
	 */
	public static Object ExecuteAction(String moduleName, String actionName,
			WebVisitor visitor, Object[] parameters, boolean withAuthorization) {

		VSOFactoryClient factory = null;
		try {
			// Any failure to get the factory is wrapped, with the original exception kept as the
			// cause.
			factory = visitor.getFactory();
		} catch (Exception e) {
			String msg = "Error while getting the factory.";
			log.error(msg);
			throw new ApplicationRuntimeException(msg, e);
		}

		// Five minutes, passed to executeServerAction as the action's timeout.
		int timeoutInSec = 300;

		return ExecuteAction(moduleName, actionName, visitor.getUserToken(),
				factory, parameters, timeoutInSec, withAuthorization);
	}

	private static Object ExecuteAction(String moduleName, String actionName,
			UserToken userToken, VSOFactoryClient factory, Object[] parameters,
			int timeoutInSec, boolean withAuthorization) {
		// Both return paths and every catch block below call w.end(), so the watcher is closed
		// before the method leaves normally or through a handled exception.
		CallTracer.CallWatcher w = WebApplication.getWebApplication()
				.beginNewWatcher("Action: " + moduleName + "/" + actionName);

		StringRepresentation ret = null;
		// points on args list
		StringRepresentation args[] = null;

		// Null or empty parameters leave args null, and null is what executeServerAction receives.
		if (parameters != null && parameters.length > 0) {

			args = new StringRepresentation[parameters.length];

			for (int i = 0; i < parameters.length; i++) {

				Object param = parameters[i];
				boolean isObject = true;

				// try to invoke parameter as a stringrepresentation
				if (param instanceof String) {
					// A String is first read as the URL-parameter form of a StringRepresentation,
					// and its object is fetched remotely. On ConvertorException or
					// UnsupportedTypeException, the failure is logged at debug level, and the
					// string falls through to be wrapped as a plain value below.
					try {
						StringRepresentation sr;
						sr = StringRepresentation
								.getFromUrlParameter((String) param);

						sr.fetchObjectValue(factory, new ConvertorContext(
								ConvertorContext.Mode.Remote));
						args[i] = sr;
						isObject = false;
					} catch (ConvertorException e) {
						String msg = "ConvertorException for: " + (String) param;
						log.debug(msg);
					} catch (UnsupportedTypeException e) {
						String msg = "UnsupportedTypeException for: "
								+ (String) param;
						log.debug(msg);
					}
				}
				// process as object
				if (isObject) {
					try {
						// Non-strings, and strings that were not in URL-parameter form, are
						// wrapped directly. A conversion failure aborts the call, and the message
						// names the parameter index.
						args[i] = new StringRepresentation(parameters[i]);
					} catch (NotAuthorizedConvertionException e) {
						String msg = "Not authorized convertion exception on parameter "
								+ i + ".";
						log.error(msg);
						w.end();
						throw new ApplicationRuntimeException(msg, e);
					} catch (UnsupportedTypeException e) {
						String msg = "Unsupported type on parameter " + i + ".";
						log.error(msg);
						w.end();
						throw new ApplicationRuntimeException(msg, e);
					} catch (ConvertorException e) {
						String msg = "Conversion error on parameter " + i + ".";
						log.error(msg, e);
						w.end();
						throw new ApplicationRuntimeException(msg, e);
					}
				}
			}
		}

		try {

			// The debug guard skips building the log strings when debug logging is off.
			if (log.isDebugEnabled()) {
				logDebug("Execute action " + moduleName + "." + actionName
						+ "...", userToken.getUserName());
			}

			ret = factory.executeServerAction(moduleName, actionName, args,
					timeoutInSec, withAuthorization);

			if (log.isDebugEnabled()) {
				logDebug("done (execute action " + moduleName + "." + actionName
						+ ")", userToken.getUserName());
			}

		} catch (NotAuthorizedException e) {
			String msg = "Not authorized convertion exception in action: "
					+ e.getMessage();
			log.error(msg);
			w.end();
			throw new ApplicationRuntimeException(msg, e);
		} catch (RemoteException e) {
			String msg = "Action error: " + e.getMessage();
			log.error(msg);
			w.end();
			throw new ApplicationRuntimeException(msg, e);
		} catch (DunesServerException e) {
			String msg = e.getMessage();
			log.error(msg);
			w.end();
			throw new ApplicationRuntimeException(msg, e);
		}

		// A null server result is returned as null, after the watcher ends.
		if (ret != null) {

			try {
				// The result is converted in Remote mode, the same mode used for string arguments.
				Object o = ret.fetchObjectValue(factory, new ConvertorContext(
						ConvertorContext.Mode.Remote));
				w.end();
				return o;
			} catch (NotAuthorizedConvertionException e) {
				String msg = "Not authorized convertion exception on return value";
				log.error(msg, e);
				w.end();
				throw new ApplicationRuntimeException(msg, e);
			} catch (UnsupportedTypeException e) {
				String msg = "Unsupported type error on return value";
				log.error(msg, e);
				w.end();
				throw new ApplicationRuntimeException(msg, e);
			} catch (ConvertorException e) {
				String msg = "Conversion error on return value";
				log.error(msg, e);
				w.end();
				throw new ApplicationRuntimeException(msg, e);
			}
		}
		w.end();
		return null;

	}

	private static void logDebug(final String text, final String username) {
		// Lines take the form "WEB - <user> - <text>".
		log.debug("WEB - " + username + " - " + text);
	}

}
