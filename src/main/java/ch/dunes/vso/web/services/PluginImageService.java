package ch.dunes.vso.web.services;

import ch.dunes.io.ByteArrayHelper;
import ch.dunes.model.client.IVSOFactoryClient;
import ch.dunes.model.sdk.ModuleInfo;
import ch.dunes.stats.CallTracer;
import ch.dunes.util.StringUtil;
import ch.dunes.vso.web.FactoryException;
import ch.dunes.vso.web.Util;
import ch.dunes.web.webview.WebApplication;
import ch.dunes.web.webview.WebVisitor;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import org.apache.catalina.connector.ClientAbortException;
import org.apache.tapestry.IRequestCycle;
import org.apache.tapestry.engine.IEngineService;
import org.apache.tapestry.engine.ILink;
import org.apache.tapestry.services.LinkFactory;
import org.jboss.logging.Logger;

/**
 * Retrieves the image of a plugin if possible otherwise retrieves the default image.
 * Only the png format is supported.
 * 
 */
public class PluginImageService implements IEngineService
{
	private static Logger log = Logger.getLogger(PluginImageService.class);

	public final static String SERVICE_NAME = "pluginimage";

	public final static String PARAMETER_TYPE = "type";
	
	public final static String PARAMETER_STATE = "state";

	private HttpServletResponse response;

	private LinkFactory linkFactory;

	/**
	 * Required for tapestry.
	 * 
	 * @param response
	 *            http response to the client
	 */
	public void setResponse(final HttpServletResponse response)
	{
		this.response = response;
	}

	/**
	 * Required for tapestry.
	 * 
	 * @param linkFactory
	 *            linkFactory
	 */
	public void setLinkFactory(final LinkFactory linkFactory)
	{
		this.linkFactory = linkFactory;
	}

	/**
	 * The name of the service used when creating links.
	 */
	public String getName()
	{
		return SERVICE_NAME;
	}

	/**
	 * Returns a correct URL for the current service.
	 * 
	 * @param request
	 *            to get the context path
	 * @param folderTypeName
	 *            the type whose image is requested
	 * @return an url
	 */
	public static String getUrl(final IRequestCycle request, final String folderTypeName)
	{
		String baseUrl = request.getInfrastructure().getContextPath();

		// <context>/app?service=pluginimage
		String returnValue = baseUrl + "/app?" + "service=" + SERVICE_NAME;
		returnValue += "&" + PARAMETER_TYPE + "=" + Util.EncodeUrl(folderTypeName);

		return returnValue;
	}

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
		Object[] params = (Object[]) parameter;

		String type = (String) params[0];
		// decode the type
		type = Util.DecodeUrl(type);

		Map parameters = new HashMap();
		parameters.put(PARAMETER_TYPE, type);

		return linkFactory.constructLink(this, post, parameters, false);
	}

	/**
	 * Writes the image of the requested type to the response.
	 * 
	 * @param cycle
	 *            the request cycle
	 * @throws IOException
	 *             if the output cannot be written
	 */
	public void service(IRequestCycle cycle) throws IOException
	{
		CallTracer.CallWatcher watcher = WebApplication.getWebApplication().beginNewWatcher("PluginImageService.service");

		// extract the parameters
		String typename = cycle.getParameter(PARAMETER_TYPE);

		try
		{
			if (StringUtil.isBlank(typename))
			{
				log.warn("The parameter 'typename' is null.");
				response.flushBuffer();
				watcher.end();
				return;
			}

			response.setContentType("image/png");
			OutputStream output = response.getOutputStream();
			try
			{
				byte[] icon = getIcon(typename, cycle);
				output.write(icon);
			}
			catch(Exception e)
			{
				log.warn("Error getting pluggin image: " + e.getMessage());
				byte[] image = getDefaultImage();
				output.write(image);
			}
			
			output.flush();
			response.flushBuffer();
		}
		// On treat this case for not having the SystemErr
		catch (ClientAbortException e)
		{
			if (log.isDebugEnabled())
			{
				log.debug("The browser has aborted.");
			}
		}
		catch (IOException e)
		{
			log.error("Error when writting output.");
			watcher.end();
			throw e;
		}
		watcher.end();
	}

	private byte[] getIcon(String typename, IRequestCycle cycle)
	{
		if(log.isDebugEnabled())
		{
			logDebug("Get plugin image " + typename, WebVisitor.getWebVisitor(cycle).getUsername());
		}
		byte[] imageDate = null;
		
		WebApplication app = WebApplication.getWebApplication();
		
		if(app.getPluginImages().containsKey(typename))
		{
			return app.getPluginImages().get(typename);
		}
		
		if (typename.equalsIgnoreCase("task") || typename.equalsIgnoreCase("workflow")
				|| typename.equalsIgnoreCase("workflowtoken") || typename.equalsIgnoreCase("policy"))
		{
			imageDate = getImageForVsoType(typename);
		}
		else if (typename.indexOf(":") == -1)
		{
			imageDate = getIconForModule(cycle, typename);
		}
		else
		{
			imageDate = getIconForType(cycle, typename);
		}
		
		app.getPluginImages().put(typename, imageDate);
				
		return imageDate;
	}

	private byte[] getIconForModule(IRequestCycle cycle, String module)
	{
		WebVisitor visitor = WebVisitor.getWebVisitor(cycle);
		try
		{
			ModuleInfo[] infos = ((IVSOFactoryClient) visitor.getUserFactory()).getAllModuleInfo();
			for (int i = 0; i < infos.length; i++)
			{
				ModuleInfo info = infos[i];
				if (info.getModuleName().equals(module))
				{
					return WebModuleInfoHelper.getModuleIcon(info);
				}
			}
			return null;
		}
		catch (Exception e)
		{
			log.debug("Error : " + e.getMessage(), e);
			return null;
		}
	}

	private byte[] getIconForType(IRequestCycle cycle, String type)
	{
		WebVisitor visitor = WebVisitor.getWebVisitor(cycle);

		IVSOFactoryClient factory = null;
		try
		{
			factory = visitor.getUserFactory();
		}
		catch (FactoryException e)
		{
			log.error("Error when getting factory.");
		}
		return WebModuleInfoHelper.getImageForType(factory, type);
	}

	private byte[] getImageForVsoType(String type)
	{
		String filename = null;
		if (type.equalsIgnoreCase("task"))
		{
			filename = "Task-16x16.png";
		}
		else if (type.equalsIgnoreCase("workflow"))
		{
			filename = "workflow-16x16.png";
		}
		else if (type.equalsIgnoreCase("workflowtoken"))
		{
			filename = "workflow-token-16x16.png";
		}
		else if (type.equalsIgnoreCase("policy"))
		{
			filename = "Policy-16x16.png";
		}

		return getImageFromResource(filename);
	}

	private byte[] getDefaultImage()
	{
		return getImageFromResource("blank.gif");
	}

	private byte[] getImageFromResource(String filename)
	{
		byte[] res;
		InputStream resourceStream = getClass().getResourceAsStream(filename);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		if (resourceStream == null)
		{
			// return the default image
			return getDefaultImage();
		}
		try
		{
			ByteArrayHelper.fillOutputStream(resourceStream, out, 10240);
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		finally
		{
			try
			{
				resourceStream.close();
			}
			catch (IOException e)
			{
				log.debug("Error closing resource stream: " + e.getMessage());
			}
		}
		res = out.toByteArray();
		return res;
	}
	
	private void logDebug(String text, String username)
	{
		log.debug("WEB - " + username + " - " + text);
	}

}
