/*
 * Static helpers for components placed on WebviewPage pages. They find the enclosing WebviewPage,
 * read and translate request query parameters, and run script actions through WebviewHelper in the
 * page's webview folder. They also fetch ResourceElement attributes by array index or
 * configuration key, append query parameters to URLs and reformat dates. Most helpers start from
 * getWebviewPage, which throws ApplicationRuntimeException when the component is not on a
 * WebviewPage. The resource lookups return null for absent or mismatched entries and throw only
 * when the attribute exists but has the wrong type.
 */
package ch.dunes.web.webview;

import ch.dunes.model.client.VSOFactoryClient;
import ch.dunes.model.configuration.ConfigurationElement;
import ch.dunes.model.dunes.ScriptModule;
import ch.dunes.model.dunes.ScriptModuleHelper;
import ch.dunes.model.resource.ResourceElement;
import ch.dunes.model.type.ConvertorException;
import ch.dunes.model.type.TypeConverter;
import ch.dunes.util.DunesServerException;
import ch.dunes.util.StringUtil;
import ch.dunes.vso.web.FactoryException;
import ch.dunes.vso.web.Util;

import java.rmi.RemoteException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.hivemind.ApplicationRuntimeException;
import org.apache.tapestry.IComponent;
import org.apache.tapestry.IPage;
import org.jboss.logging.Logger;

public class UtilWebviewComponent {
	public final static Logger log = Logger
			.getLogger(UtilWebviewComponent.class);

	// ************************************************
	// GENERIC
	// ************************************************

	public static void throwApplicationRuntimeException(String msg,
			IComponent component) {
		// The message is prefixed with the page URL for a WebviewPage and with the component id
		// otherwise. The message is logged, and the method always throws.
		String fullMsg;
		if (component instanceof WebviewPage) {
			fullMsg = "Error in page "
					+ ((WebviewPage) component).getPageUrl() + ": " + msg;
		} else {
			fullMsg = "Error in component " + component.getId() + ": " + msg;
		}
		log.error(fullMsg);
		throw new ApplicationRuntimeException(fullMsg);
	}

	public static WebviewPage getWebviewPage(IComponent component) {
		// A page component is checked as itself and any other component through its containing
		// page. A failed check throws through throwApplicationRuntimeException.
		IPage page = null;
		if (component instanceof IPage)
			page = (IPage) component;
		else
			page = component.getPage();

		if (!(page instanceof WebviewPage)) {
			String msg = "this component must be inserted into a page that is an instance of the class WebviewPage";
			throwApplicationRuntimeException(msg, component);
		}
		return (WebviewPage) component.getPage();
	}

	public static void throwWrongAttributeType(String attributeName,
			String attributeType, IComponent component) {
		String msg = "the webview attribute '" + attributeName
				+ "' is not of type " + attributeType;
		throwApplicationRuntimeException(msg, component);
	}

	// ************************************************
	// QUERY PARAMETER
	// ************************************************

	public static String getQueryParameterValue(String parameterName,
			IComponent component) {
		// Returns the raw request value, or null when the parameter is absent.
		String value = getWebviewPage(component).getRequest().getParameter(
				parameterName);
		return value;
	}

	public static String getQueryParameterValueAndAssertNotNull(
			String parameterName, IComponent component) {
		String value = getQueryParameterValue(parameterName, component);
		// Any value that StringUtil.isBlank flags ends in an exception, and other values come back
		// unchanged.
		if (StringUtil.isBlank(value)) {
			String msg = "the parameter '" + parameterName
					+ "' is null or empty.";
			throwApplicationRuntimeException(msg, component);
		}
		return value;
	}

	public static Object[] getQueryParameterValues(String parameterName,
			IComponent component) {

		String parameterValues[] = getWebviewPage(component).getRequest()
				.getParameterValues(parameterName);

		// An absent parameter yields null, not an empty array.
		if (parameterValues == null) {
			return null;
		}

		Object[] parameters = new Object[parameterValues.length];
		for (int i = 0; i < parameterValues.length; i++) {
			// Each raw value is translated in request order, so the result matches the request
			// values in length and order.
			Object o = WebviewHelper.translateParameter(parameterValues[i],
					getWebviewPage(component));
			parameters[i] = o;

		}
		return parameters;
	}

	// ************************************************
	// ACTION
	// ************************************************

	public static Object executeAction(String attributeName,
			Object[] actionParameters, IComponent component) {

		// The action runs with the page's webview folder and request cycle as its context.
		WebviewPage page = getWebviewPage(component);
		String wvFolder = WebviewHelper.getWebviewFolder(page);

		return WebviewHelper.executeAction(attributeName, actionParameters,
				wvFolder, page.getRequestCycle());
	}

	public static Object executeAction(ScriptModule action,
			Object[] actionParameters, IComponent component) {
		WebviewPage page = getWebviewPage(component);

		String wvFolder = WebviewHelper.getWebviewFolder(page);
		return WebviewHelper.executeAction(action, actionParameters, wvFolder,
				page.getRequestCycle());
	}

	/**
	 * Execute static action described in Actions.java Be careful, if the action
	 * does not exist, this function throws RunTime Exception.
	 */
	public static Object executeStaticAction(String constantName,
			Object[] actionParameters, IComponent component) {

		// Gets the user's factory from the WebVisitor and maps the constant through Actions.get.
		// It splits the resulting full name with ScriptModuleHelper, looks the script module up,
		// and then runs it through executeAction. An unknown constant makes Actions.get throw a
		// RuntimeException.
		WebviewPage page = getWebviewPage(component);

		VSOFactoryClient vsofactory;

		ScriptModule action = null;

		// Get the factory
		try {
			// A FactoryException becomes a RuntimeException, so the action lookup never runs
			// without a factory.
			vsofactory = WebVisitor.getWebVisitor(page.getRequestCycle())
					.getUserFactory();
		} catch (FactoryException e1) {
			log.error("FactoryException: Cannot get the factory");
			throw new RuntimeException("FactoryException: Cannot get the factory");
		}

		// Find the action
		try {
			String fullName = Actions.get(constantName);
			String[] result = ScriptModuleHelper
					.extractModuleAndAction(fullName);

			// The two parts of the split name are passed in order to getScriptModule.
			action = vsofactory.getScriptModule(result[0], result[1]);
		} catch (RemoteException e) {
			log.error("RemoteException: Cannot find the action: "
					+ Actions.get(constantName));
			throw new RuntimeException("RemoteException: Cannot find the action: "
					+ Actions.get(constantName));
		} catch (DunesServerException e) {
			log.error("DunesServerException: Cannot find the action: "
					+ Actions.get(constantName));
			throw new RuntimeException("DunesServerException: Cannot find the action: "
					+ Actions.get(constantName));
		}

		// A lookup that returns no module fails with the same message as a server error.
		if (action == null) {
			throw new RuntimeException("DunesServerException: Cannot find the action: "
					+ Actions.get(constantName));
		}

		return executeAction(action, actionParameters, component);
	}

	// ************************************************
	// RESOURCEELEMENT
	// ************************************************

	public static ResourceElement getRessource(String attributeName, int index,
			String webviewFolder, WebApplicationVisitor appVisitor) {
		// With index > -1 and an array attribute, returns the element at that index if it is in
		// range and a ResourceElement, and null otherwise. For example, index 2 on a two-element
		// array gives null. A null or NullObject attribute gives null, and a lone ResourceElement
		// is returned whatever the index. Any other value, including an array when index is -1,
		// throws.
		Object resource = appVisitor.getAttribute(webviewFolder, attributeName);

		if (index > -1 && resource instanceof Object[]) {
			Object[] resources = (Object[]) resource;
			// check resources
			if (resources.length > index
					&& resources[index] instanceof ResourceElement) {
				return (ResourceElement) resources[index];
			} else {
				if (log.isDebugEnabled()) {
					String msg = "The webview attribute '" + attributeName
							+ "' at index + " + index
							+ " is not of type ResourceElement..";
					log.debug(msg);
				}
				return null;
			}
		} else if (resource == null
				|| resource instanceof TypeConverter.NullObject) {
			if (log.isDebugEnabled()) {
				String msg = "The webview attribute '" + attributeName
						+ "' is null.";
				log.debug(msg);
			}
			return null;
		} else if (!(resource instanceof ResourceElement)) {
			String msg = "The attribute '" + attributeName
					+ "' is not of type ResourceElement.";
			log.error(msg);
			throw new ApplicationRuntimeException(msg);
		}

		return (ResourceElement) resource;
	}

	public static ResourceElement getRessource(String attributeName,
			String key, String webviewFolder, WebApplicationVisitor appVisitor) {
		// With a non-null key and a ConfigurationElement attribute, returns the entry under that
		// key if it is a ResourceElement, and null otherwise. The other attribute cases behave as
		// in the index variant.
		Object resource = appVisitor.getAttribute(webviewFolder, attributeName);

		if (key != null && resource instanceof ConfigurationElement) {
			ConfigurationElement element = (ConfigurationElement) resource;
			// check resources
			Object value = null;
			try {
				// A ConvertorException is logged at debug level only, and the entry then counts as
				// missing.
				value = element.get(key);
			} catch (ConvertorException e) {
				if (log.isDebugEnabled()) {
					log.debug("Error when getting attribute '" + key
							+ "' from ConfigurationElement '" + attributeName
							+ "'");
				}
			}

			if (value == null || !(value instanceof ResourceElement)) {

				if (log.isDebugEnabled()) {
					String msg = "The webview attribute '" + attributeName
							+ "' at key + " + key
							+ " is not of type ResourceElement..";
					log.debug(msg);
				}
				return null;
			}

			return (ResourceElement) value;

		} else if (resource == null
				|| resource instanceof TypeConverter.NullObject) {
			if (log.isDebugEnabled()) {
				String msg = "The webview attribute '" + attributeName
						+ "' is null.";
				log.debug(msg);
			}
			return null;
		} else if (!(resource instanceof ResourceElement)) {
			String msg = "The attribute '" + attributeName
					+ "' is not of type ResourceElement.";
			log.error(msg);
			throw new ApplicationRuntimeException(msg);
		}

		return (ResourceElement) resource;
	}

	// ************************************************
	// OTHER
	// ************************************************

	public static String addQueyParameter(String url, String parameterName,
			Object parameterValue) {

		// Only the value is URL-encoded, after String.valueOf, so a null value is encoded as
		// "null". The name is inserted as given.
		String parameter = parameterName + "="
				+ Util.EncodeUrl(String.valueOf(parameterValue));

		// If url end with "?" or "&" then do not use one of them.
		if (url.endsWith("?") || url.endsWith("&")) {
			// Avoids a doubled separator. For example, "a?" with x=1 gives "a?x=1".
			return url + parameter;
		}
		// If no url parameters
		else if (url.indexOf("?") <= -1 && url.indexOf("&") <= -1) {
			// For example, "a" with x=1 gives "a?x=1".
			return url + "?" + parameter;
		}
		// If url parameters
		else {
			// For example, "a?b=2" with x=1 gives "a?b=2&x=1".
			return url + "&" + parameter;
		}
	}

	public static boolean hasQueryKey(String url, String parameterName) {
		// Searches only from the first "?" on, for the text "name=" right after "?" or "&".
		if (url.indexOf("?") > -1) {
			// A name that appears only before the first "?" is ignored. A name that is only a
			// suffix of another key does not match either: for "p?ab=1", the name "b" gives false.
			String query = url.substring(url.indexOf("?"));
			if (query.contains("?" + parameterName + "=")
					|| query.contains("&" + parameterName + "=")) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Add query parameter to the specified url only if confirmation is true
	 */
	public static String addQueyParameter(boolean confirmation, String url,
			String parameterName, Object parameterValue) {

		// When confirmation is false, the URL is returned unchanged.
		if (confirmation) {
			return addQueyParameter(url, parameterName, parameterValue);
		}

		return url;
	}

	public static String getFormatedDate(String aString, String inputDateFormat,
			String outputDateFormat) {
		// The input must have exactly as many characters as the pattern. With the pattern
		// "dd.MM.yyyy" (10 characters), a 9-character input is logged and returned as given.
		if (aString.length() != inputDateFormat.length()) {
			String errMsg = "Date '" + aString
					+ "' does not respect the format " + inputDateFormat + "\n";
			log.error(errMsg);
			return aString;
		}

		// New formatters are created on each call because SimpleDateFormat is not thread-safe.
		// Parsing uses its default lenient mode, so out-of-range fields roll over instead of
		// failing.
		SimpleDateFormat inputSimpleDateFormat = new SimpleDateFormat(
				inputDateFormat);
		SimpleDateFormat outputSimpleDateFormat = new SimpleDateFormat(
				outputDateFormat);

		Date inputDate = null;
		try {
			// A parse failure also returns the input unchanged after logging, so callers cannot
			// tell a reformatted value from a rejected one.
			inputDate = inputSimpleDateFormat.parse(aString);
		} catch (ParseException e) {
			String errMsg = "Date '" + aString
					+ "' does not respect the format " + inputDateFormat + "\n";
			log.error(errMsg);
			return aString;
		}

		return outputSimpleDateFormat.format(inputDate);
	}

}
