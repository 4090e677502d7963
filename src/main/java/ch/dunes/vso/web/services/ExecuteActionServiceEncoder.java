/*
 * Turns path-style requests that contain "system/execute/action/" into requests for the
 * executeAction service. decode keeps the leading webview folder and takes the path segment right
 * after that marker as the action name. For the executeAction service, encode only logs.
 */
package ch.dunes.vso.web.services;

import ch.dunes.vso.web.Util;

import org.apache.tapestry.engine.ServiceEncoder;
import org.apache.tapestry.engine.ServiceEncoding;
import org.jboss.logging.Logger;

/**
 * Replaces folder/system/execute/action/actionName/ requests by /app?service=executeAction
 * &actionName=actionName&webviewFolder=folder.
 * 
 * @see ExecuteActionService
 */
public class ExecuteActionServiceEncoder implements ServiceEncoder
{
	private static Logger log = Logger.getLogger(ExecuteActionServiceEncoder.class);

	/**
	 * This marker is searched for anywhere inside the resource path, not only at its start.
	 */
	public final static String SYSTEM_EXECUTE_ACTION_FOLDER = "system/execute/action/";

	public void encode(final ServiceEncoding encoding)
	{
		// If service is nor executeAction do nothing
		String service = encoding.getParameterValue("service");
		if (!service.equals(ExecuteActionService.SERVICE_NAME))
		{
			return;
		}

		log.error("public void encode(ServiceEncoding encoding) method not implemented");
	}

	public void decode(final ServiceEncoding encoding)
	{
		if (log.isTraceEnabled())
		{
			log.trace("Entering the decode method.");
		}


		String path = encoding.getServletPath();

		// Paths that already end in "/app" are left for normal Tapestry dispatch.
		if (path.endsWith("/app"))
		{
			return; // already an application request
		}
		// splitRootFolder yields the root folder at index 0 and the remaining path at index 1.
		String[] splitted = Util.splitRootFolder(path);
		String webviewName = splitted[0];
		String resourcePath = splitted[1];
		
		if (webviewName == null && resourcePath == null)
		{
			return;
		}

		// only handle execute action requests
		if(resourcePath != null && resourcePath.indexOf(SYSTEM_EXECUTE_ACTION_FOLDER) >= 0)
		{
			// get the String after the SYSTEM_EXECUTE_ACTION_FOLDER: /actionName/parameters
			resourcePath = resourcePath.substring(resourcePath.indexOf(SYSTEM_EXECUTE_ACTION_FOLDER) + SYSTEM_EXECUTE_ACTION_FOLDER.length());
			// The action name ends at the next slash. For example, "system/execute/action/run/x"
			// gives "run", and the segments after the name are not passed on as parameters.
			String actionName = resourcePath.indexOf("/") >= 0 ? resourcePath.substring(0, resourcePath.indexOf("/")) : resourcePath;

			// Changing the servlet path to "/app" together with the service parameter sends the
			// request to ExecuteActionService.
			encoding.setServletPath("/app");
			encoding.setParameterValue("service", ExecuteActionService.SERVICE_NAME);
			encoding.setParameterValue(ExecuteActionService.PARAMETER_ACTION_NAME, actionName);
			encoding.setParameterValue(ExecuteActionService.PARAMETER_WEBVIEW_FOLDER, webviewName);
			
			return;
		}
	}
}
