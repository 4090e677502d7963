/*
 * Converts any request whose "logout" parameter is empty or "true" (in any case) into a logout
 * service request. The original servlet path and query are stored as the "path" parameter so the
 * logout can redirect back to it.
 */
package ch.dunes.vso.web.services;

import ch.dunes.vso.web.Util;
import ch.dunes.web.webview.WebviewHelper;

import org.apache.tapestry.engine.ServiceEncoder;
import org.apache.tapestry.engine.ServiceEncoding;
import org.jboss.logging.Logger;

public class LogoutServiceEncoder implements ServiceEncoder
{
	private static Logger log = Logger.getLogger(LogoutServiceEncoder.class);

	public void encode(final ServiceEncoding encoding)
	{
		// If service is not logout do nothing
		String service = encoding.getParameterValue("service");
		if (!service.equals(LogoutService.SERVICE_NAME))
		{
			return;
		}

		log.error("encode() method not implemented");
	}
	
	public void decode(final ServiceEncoding encoding)
	{
		String serviceName = encoding.getParameterValue("service");
		
		// leave webview reset requests untouched
		if(serviceName != null && serviceName.equals(WebviewResetService.SERVICE_NAME))
		{
			return;
		}
		
		String logoutValue = encoding.getParameterValue("logout");
		if (logoutValue != null && (logoutValue.length() == 0 || logoutValue.equalsIgnoreCase("true")))
		{
			encoding.setParameterValue("service", LogoutService.SERVICE_NAME);
			
			String path = encoding.getServletPath();
			StringBuilder parameters = WebviewHelper.getParameters(encoding);
			
			// When there is a query, it is re-attached and its logout parameter is removed, so
			// following the redirect does not trigger another logout.
			if(parameters != null)
			{
				path += "?" + parameters.toString();
		
				// remove the logout parameter
				path = Util.removeLogoutParameter(path);
			}
			
			encoding.setParameterValue(LogoutService.PARAMETER_PATH, path);
		}
	}

}
