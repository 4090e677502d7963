package ch.dunes.vso.web.services;

import ch.dunes.vso.web.Util;
import ch.dunes.web.webview.WebApplication;
import ch.dunes.web.webview.WebVisitor;
import ch.dunes.web.webview.WebviewHelper;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.tapestry.IRequestCycle;
import org.apache.tapestry.engine.IEngineService;
import org.apache.tapestry.engine.ILink;
import org.apache.tapestry.services.LinkFactory;
import org.jboss.logging.Logger;

/**
 * Service for logout.
 * 
 */
public class LogoutService implements IEngineService
{
	private static Logger log = Logger.getLogger(LogoutService.class);

	public final static String SERVICE_NAME = "logout";

	public final static String PARAMETER_PATH = "path";
	
	public static String LOGOUT_MESSAGE_ATTRIBUTE = "system_logoutMessage";
	
	public static String DEFAULT_LOGOUT_MESSAGE = "Successful logout.";

	private HttpServletRequest request;
	
	private HttpServletResponse response;
	
	private String servletPath;
	
	private LinkFactory linkFactory;

	/**
	 * Returns an ILink.
	 * 
	 * @param post
	 *            true if it is a post service
	 * @param parameter
	 *            an array of objects
	 * @return an ILink
	 */
	public ILink getLink(final boolean post, final Object parameter)
	{
		log.warn("LogoutService.getLink method not implemented");
		return null;
	}

	/**
	 * The name of the service used when creating links.
	 */
	public String getName()
	{
		return SERVICE_NAME;
	}

	/**
	 * Logs the visitor out and redirects with a logout message.
	 * 
	 * @param cycle
	 *            the request cycle
	 * @throws IOException
	 *             if the redirect fails
	 */
	public void service(IRequestCycle cycle) throws IOException
	{
		WebVisitor visitor = WebVisitor.getWebVisitor(cycle);
		String userName = visitor.getUsername();
		visitor.logout();
		
		if(cycle.getService().getName().equals("reset"))
		{
			WebApplication.getWebApplication().reinitialize();
			
			String url = cycle.getInfrastructure().getContextPath() + "/app?service=reset&page=Home";

			response.sendRedirect(url);
			return;
		}
		
		// extract the parameters
		String url = cycle.getParameter(PARAMETER_PATH);
		
		String flashMessage = null;
		if (url != null)
		{
			String webAppUrl = WebviewHelper.getWebAppUrl(cycle);
			String webviewName = Util.splitRootFolder(url)[0];
			
			url = webAppUrl + url;
	
			// we translate the path
			url = WebviewHelper.getProxyUrl(webviewName, cycle, url);
			
			if(WebApplication.getWebApplication().hasAttribute(webviewName, LOGOUT_MESSAGE_ATTRIBUTE))
			{
				flashMessage = (String) WebApplication.getWebApplication().getAttribute(webviewName, LOGOUT_MESSAGE_ATTRIBUTE);
			}
			else
			{
				flashMessage = DEFAULT_LOGOUT_MESSAGE;
			}
		}
		else
		{
			url = cycle.getInfrastructure().getContextPath() + "/app?service=page&page=Home";
			flashMessage = DEFAULT_LOGOUT_MESSAGE;
		}
		url = Util.addQueryToUrl(url, "flashMessage=" + flashMessage);
		response.sendRedirect(url);
		
		if(log.isDebugEnabled())
		{
			log.debug("User successfully loged out: " + userName);
		}
	}

	/**
	 * @return Returns the linkFactory.
	 */
	public LinkFactory getLinkFactory()
	{
		return linkFactory;
	}

	/**
	 * @param linkFactory
	 *            The linkFactory to set.
	 */
	public void setLinkFactory(final LinkFactory linkFactory)
	{
		this.linkFactory = linkFactory;
	}

	/**
	 * @return Returns the request.
	 */
	public HttpServletRequest getRequest()
	{
		return request;
	}

	/**
	 * @param request
	 *            The request to set.
	 */
	public void setRequest(HttpServletRequest request)
	{
		this.request = request;
	}

	/**
	 * @return Returns the response.
	 */
	public HttpServletResponse getResponse()
	{
		return response;
	}

	/**
	 * @param response
	 *            The response to set.
	 */
	public void setResponse(HttpServletResponse response)
	{
		this.response = response;
	}

	/**
	 * @return Returns the servletPath.
	 */
	public String getServletPath()
	{
		return servletPath;
	}

	/**
	 * @param servletPath
	 *            The servletPath to set.
	 */
	public void setServletPath(String servletPath)
	{
		this.servletPath = servletPath;
	}

}
