/*
 * Supplies the root-level functions and properties of OGNL expressions. GetAction looks up a
 * script module through the IVSOFactoryClient in the context's "__vsoFactory" entry. It returns
 * the module wrapped in a DunesActionCall, the type that DunesActionCall_ognl casts its target to
 * when call(...) follows. GetDate returns the current date or parses natural-language input. The
 * VSO property returns an accessor from FinderResultComparison, and setting any property is
 * refused.
 */
package ch.dunes.model.ognl;

import ch.dunes.model.client.IVSOFactoryClient;
import ch.dunes.model.dunes.ScriptModule;
import ch.dunes.model.sdk.query.FinderResultComparison;
import ch.dunes.util.DateHelper;

import java.util.Date;
import java.util.Map;

import ognl.MethodAccessor;
import ognl.MethodFailedException;
import ognl.OgnlException;
import ognl.PropertyAccessor;

public class RootOgnlContext implements MethodAccessor, PropertyAccessor {
	public Object callMethod(Map context, Object target, String methodName, Object[] args) throws MethodFailedException {
		Object result = null;

		Object objVsoFactoryClient = context != null ? context.get("__vsoFactory") : null;
		if (objVsoFactoryClient instanceof IVSOFactoryClient) {
			IVSOFactoryClient vsoFactoryClient = (IVSOFactoryClient) objVsoFactoryClient;

			if ("GetAction".equals(methodName)) {
				// Exactly two arguments, module and action, are required. A null argument fails
				// inside the try below and is reported as a lookup failure on the server.
				if (args.length != 2)
					throw new MethodFailedException(this, "GetAction should have 2 parameters ( module + action )", null);

				ScriptModule scriptModule = null;
				try {
					scriptModule = vsoFactoryClient.getScriptModule(args[0].toString(), args[1].toString());
				} catch (Exception e) {
					throw new MethodFailedException(", Unable to get Action on server", "GetAction", e);
				}

				if (scriptModule == null) {
					String actionName = "";
					// With two arguments, as required above, the message names the action as
					// module.action, for example 'ch.dunes.module.myAction'.
					if (args.length == 1) {
						actionName = args[0].toString();
					} else if (args.length == 2) {
						String moduleName = args[0].toString();
						actionName = moduleName + "." + args[1].toString();
					}
					throw new MethodFailedException(", Missing Action '" + actionName + "' on server", "GetAction", null);

				} else {
					DunesActionCall action = new DunesActionCall(scriptModule);
					result = action;
				}
			} else if ("GetDate".equals(methodName)) {
				// With no arguments the current time is returned. Otherwise the first argument's
				// text is parsed by DateHelper.naturalInputDate, relative to the second argument
				// when that is a Date and with a null reference date otherwise.
				if (args.length == 0) {
					result = new Date();
				} else {
					Object objDate = args[0];
					Date today = null;
					if (args.length > 1 && args[1] instanceof Date) {
						today = (Date) args[1];
					}

					Date date = DateHelper.naturalInputDate(objDate != null ? objDate.toString() : null, today);

					result = date;
				}
			}
		} else
			throw new MethodFailedException(this, "Property '__vsoFactory' not set in the context, unable to get a VSOFactory", null);

		// Method names other than GetAction and GetDate fall through and return null instead of
		// failing.
		return result;
	}

	public Object callStaticMethod(Map context, Class target, String methodName, Object[] args) throws MethodFailedException {
		// Static calls are not supported and always return null.
		return null;
	}

	public Object getProperty(Map context, Object target, Object name) throws OgnlException {
		Object result = null;
		// Only "VSO" is recognised; any other property name reads as null.
		if ("VSO".equals(name)) {
			result = FinderResultComparison.createDunesActionCallAccessor();
		}

		return result;
	}

	public void setProperty(Map context, Object target, Object name, Object value)
			throws OgnlException {
		// Root properties are read-only, so every assignment throws.
		throw new OgnlException("Property '" + name + "' does not exists for Root context");
	}

	public void test() {
		System.out.println("test");
	}
}
