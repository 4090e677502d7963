/*
 * Runs the server action behind a DunesActionCall when an OGNL expression invokes call(...) on it.
 * It takes the IVSOFactoryClient stored under "__vsoFactory" in the OGNL context and wraps every
 * argument in a StringRepresentation. It then asks the client to execute the module, identified by
 * its category name and module name. The returned representation is converted back to an object in
 * Remote mode. Any other method name, a missing client or a failed execution becomes a
 * MethodFailedException.
 */
package ch.dunes.model.ognl;

import ch.dunes.model.StringRepresentation;
import ch.dunes.model.client.IVSOFactoryClient;
import ch.dunes.model.dunes.ScriptModule;
import ch.dunes.model.type.ConvertorContext;
import ch.dunes.model.type.ConvertorException;
import ch.dunes.model.type.UnsupportedTypeException;

import java.util.Map;
import java.util.Vector;

import ognl.MethodAccessor;
import ognl.MethodFailedException;

public class DunesActionCall_ognl implements MethodAccessor {
	public Object callMethod(Map context, Object target, String methodName, Object[] args) throws MethodFailedException {
		Object result = null;

		Object objVsoFactoryClient = context != null ? context.get("__vsoFactory") : null;
		if (objVsoFactoryClient instanceof IVSOFactoryClient) {
			IVSOFactoryClient vsoFactoryClient = (IVSOFactoryClient) objVsoFactoryClient;

			// The cast requires the target to be a DunesActionCall; any other target type throws
			// ClassCastException before the method name is checked.
			ScriptModule scriptModule = ((DunesActionCall) target).getScriptModule();

			if ("call".equals(methodName)) {
				try {
					StringRepresentation[] parameters = extractStringRepresentation(args, 0);

					StringRepresentation strResult = vsoFactoryClient.executeServerAction(scriptModule.getScriptModuleCategory().getName(),
							scriptModule.getName(), parameters, -1, false);
					// A null reply from the server yields a null result rather than an error.
					result = strResult != null ? strResult.fetchObjectValue(vsoFactoryClient, new ConvertorContext(ConvertorContext.Mode.Remote)) : null;
				} catch (Exception e) {
					// Conversion failures and server failures are wrapped alike, keeping the
					// original exception as the cause.
					throw new MethodFailedException(", " + e.getMessage(), "call", e);
				}
			} else {
				throw new MethodFailedException(", Static method '" + methodName + "' not found", methodName, null);
			}
		} else
			throw new MethodFailedException(", Property '__vsoFactory' not set in the context, unable to get a VSOFactory", "ROOT", null);

		return result;
	}

	public Object callStaticMethod(Map context, Class target, String methodName, Object[] args) throws MethodFailedException {
		throw new MethodFailedException(this, "No static method", null);
	}

	/**
	 * Converts the arguments from startIndex onwards; null args gives an empty array, so call()
	 * with no arguments still sends an empty parameter list.
	 */
	private StringRepresentation[] extractStringRepresentation(Object[] args, int startIndex) throws UnsupportedTypeException,
			ConvertorException {
		Vector<StringRepresentation> strEncodedParams = new Vector<StringRepresentation>();
		if (args != null) {
			for (int i = startIndex; i < args.length; i++) {
				strEncodedParams.add(new StringRepresentation(args[i]));
			}
		}

		StringRepresentation[] strEncodedSatatements = new StringRepresentation[strEncodedParams.size()];
		strEncodedParams.toArray(strEncodedSatatements);

		return strEncodedSatatements;
	}

}
