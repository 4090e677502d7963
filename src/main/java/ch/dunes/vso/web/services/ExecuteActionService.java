/*
 * Serves the "executeAction" Tapestry engine service. getUrl and getLink build requests that carry
 * a webview folder, an action name and any number of action parameters. service reads those values
 * back, runs the named action through WebviewHelper and writes the result to the HTTP response
 * according to its type: a String is written as bytes, a MimeAttachment as its content, and any
 * other object as a message. A null result gets a message only when the action is a ScriptModule
 * declared void. The response and link factory are injected through setters and are used by
 * service and getLink.
 */
package ch.dunes.vso.web.services;

import ch.dunes.model.dunes.ScriptModule;
import ch.dunes.model.fileattachment.MimeAttachment;
import ch.dunes.stats.CallTracer;
import ch.dunes.util.StringUtil;
import ch.dunes.vso.web.Util;
import ch.dunes.web.webview.WebApplication;
import ch.dunes.web.webview.WebVisitor;
import ch.dunes.web.webview.WebviewHelper;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import org.apache.catalina.connector.ClientAbortException;
import org.apache.hivemind.ApplicationRuntimeException;
import org.apache.tapestry.IRequestCycle;
import org.apache.tapestry.engine.IEngineService;
import org.apache.tapestry.engine.ILink;
import org.apache.tapestry.services.LinkFactory;
import org.jboss.logging.Logger;

/**
 * Service for executing an action and returning its result.
 * 
 */
public class ExecuteActionService implements IEngineService
{
	private static Logger log = Logger.getLogger(ExecuteActionService.class);

	/**
	 * Value of the "service" query parameter in generated URLs; ExecuteActionServiceEncoder sets
	 * the same value when it rewrites path-style requests.
	 */
	public final static String SERVICE_NAME = "executeAction";

	public final static String PARAMETER_WEBVIEW_FOLDER = "webviewFolder";

	public final static String PARAMETER_ACTION_NAME = "actionName";

	public final static String PARAMETER_ACTION_PARAMETERS = "actionParameters";
	
	/**
	 * Read only by service, where a non-blank value overrides the content type of the result;
	 * neither getUrl nor getLink adds it.
	 */
	public final static String PARAMETER_MIMETYPE = "mimetype";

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
	 * @param webviewFolder
	 *            the webviewFolder
	 * @param actionName
	 *            the name of the action
	 * @param actionParameters
	 *            the parameters of the action, may be null
	 * @return an url
	 */
	public static String getUrl(final IRequestCycle request, final String webviewFolder, final String actionName,
			final String[] actionParameters)
	{
		String baseUrl = request.getInfrastructure().getContextPath();

		// <context>/app?service=executeAction
		String returnValue = baseUrl + "/app?" + "service=" + SERVICE_NAME;
		// Each action parameter repeats the same query name, so service can read them back as one
		// array. For context "/ctx", folder "shop", action "run" and parameters {"a","b"}, when
		// encoding leaves these names unchanged, the URL is
		// "/ctx/app?service=executeAction&actionName=run&webviewFolder=shop&actionParameters=a&actionParameters=b".
		returnValue += "&" + PARAMETER_ACTION_NAME + "=" + Util.EncodeUrl(actionName);
		
		returnValue += "&" + PARAMETER_WEBVIEW_FOLDER + "=" + webviewFolder;

		if (actionParameters != null)
		{
			for (int i = 0; i < actionParameters.length; i++)
			{
				returnValue += "&" + PARAMETER_ACTION_PARAMETERS + "=" + Util.EncodeUrl(actionParameters[i]);
			}
		}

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
		// The parameter must be an Object[] of Strings: the folder at index 0, the action name at
		// index 1, and action parameters after that. Fewer than two elements throws.
		Object[] params = (Object[]) parameter;

		// webviewFolder
		String webviewFolder = (String) params[0];

		// actionName
		String actionName = (String) params[1];
		actionName = Util.DecodeUrl(actionName);

		// actionParameters
		Map<String, Object> parameters = new HashMap<String, Object>();

		parameters.put(PARAMETER_WEBVIEW_FOLDER, webviewFolder);
		parameters.put(PARAMETER_ACTION_NAME, actionName);
		
		// The parameters key is added only when there are extra elements. For example,
		// {"f","run","x","y"} gives actionParameters {"x","y"}.
		if(params.length > 2){
			String[] actionParameters = new String[params.length - 2];
			for (int i = 2; i < params.length; i++)
			{
				actionParameters[i - 2] = (String) params[i];
			}
			parameters.put(PARAMETER_ACTION_PARAMETERS, actionParameters);
		}

		return linkFactory.constructLink(this, post, parameters, false);
	}

	/**
	 * Executes the requested action and writes its result to the response.
	 * 
	 * @param cycle
	 *            the request cycle
	 * @throws IOException
	 *             if the output cannot be written
	 */
	public void service(IRequestCycle cycle) throws IOException
	{
		// Authentication is checked before the watcher starts, so this throw has no watcher to
		// end.
		if (!WebVisitor.getWebVisitor(cycle).isAuthenticated())
		{
			final String msg = "you are not authenticated";
			log.warn(msg);
			throw new ApplicationRuntimeException(msg);
		}

		// extract the parameters
		String actionName = cycle.getParameter(PARAMETER_ACTION_NAME);
		String wvFolder = cycle.getParameter(PARAMETER_WEBVIEW_FOLDER);
		// getParameters returns every value of the repeated parameter, or null when there is none.
		String[] actionParameters = cycle.getParameters(PARAMETER_ACTION_PARAMETERS);
		String mimetype = cycle.getParameter(PARAMETER_MIMETYPE);

		CallTracer.CallWatcher watcher = WebApplication.getWebApplication().beginNewWatcher("ExecuteActionService.service");
		// The throw skips the end call at the bottom of the method, so the watcher is ended here
		// first.
		if (StringUtil.isBlank(actionName))
		{
			final String msg = "The parameter '" + PARAMETER_ACTION_NAME + "' is null.";
			log.warn(msg);
			watcher.end();
			throw new ApplicationRuntimeException(msg);
		}
		// The stream is taken before the try so that the generic catch can still write its
		// fallback message to it.
		OutputStream output = response.getOutputStream();
		try
		{

			// Without an explicit folder, the first segment of the activation path, as returned by
			// splitRootFolder, is used.
			if (StringUtil.isBlank(wvFolder))
			{
				String path = cycle.getEngine().getInfrastructure().getRequest().getActivationPath();
				String[] splitted = Util.splitRootFolder(path);
				wvFolder = splitted[0];
			}
			
			// A blank mimetype becomes null, so the later checks only need to test for null.
			if (StringUtil.isBlank(mimetype))
			{
				mimetype = null;
			}

			// A missing parameter array becomes an empty list, because translateParameters takes a
			// List.
			List<String> parametersList = new ArrayList<String>();
			if (actionParameters != null)
			{
				for (int i = 0; i < actionParameters.length; i++)
				{
					parametersList.add(actionParameters[i]);
				}
			}

			Object[] parameters = WebviewHelper.translateParameters(parametersList, wvFolder, cycle);

			Object actionResult = WebviewHelper.executeAction(actionName, parameters, wvFolder, cycle);
			// For String results, the content type changes only when a mimetype was requested.
			// getBytes() encodes with the platform default charset.
			if (actionResult instanceof String)
			{
				if (mimetype != null)
				{
					response.setContentType(mimetype);
				}
				try
				{
					output.write(((String) actionResult).getBytes());
				}
				catch (Exception e)
				{
					// Write errors here are logged and not rethrown, so the response is still
					// flushed below.
					log.warn("Error when getting string of action result: " + e.getMessage());
				}
			}
			else if (actionResult instanceof MimeAttachment)
			{
				MimeAttachment ma = (MimeAttachment) actionResult;
				
				// An explicit mimetype takes precedence over the type stored in the attachment.
				if (mimetype != null)
				{
					response.setContentType(mimetype);
				}
				else
				{
					response.setContentType(ma.getMimeType());
				}
				
				try
				{
					output.write(ma.getContent());
				}
				catch (Exception e)
				{
					log.warn("Error when getting content of mimeAttachement: " + e.getMessage());
				}
			}
			else if (actionResult != null)
			{
				final String msg = "the execute action service does not manage output of this type: "
						+ actionResult.getClass().getCanonicalName();
				log.warn(msg);
				output.write(msg.getBytes());
			}
			else
			{
				// For a null result, the action's attribute is looked up. Unless it is a
				// ScriptModule whose result type is "void", the body stays empty.
				Object attribute = WebviewHelper.getAttribute(actionName, cycle, wvFolder);
				if (attribute instanceof ScriptModule)
				{
					if ("void".equals(((ScriptModule) attribute).getResultType()))
					{
						final String msg = "The result type of the action '" + ((ScriptModule) attribute).getName()
								+ "' is void. Should be string or MimeAttachment.";
						log.warn(msg);
						output.write(msg.getBytes());
					}
				}
			}
		}
		// On treat this case for not having the SystemErr
		catch (ClientAbortException e)
		{
			// A client abort is only logged at debug level, and execution continues to the flush
			// calls.
			if (log.isDebugEnabled())
			{
				log.debug("The browser has aborted.");
			}
		}
		catch (IOException e)
		{
			// Any other I/O error ends the watcher and propagates to the caller.
			log.warn("Error when writting output.");
			watcher.end();
			throw e;
		}
		catch (Exception e)
		{
			// All remaining exceptions are logged with their stack trace, and a fixed text
			// replaces the result.
			log.warn("Exception during process", e);
			output.write("Exception during process".getBytes());
		}
		// Flushing the stream and then the response buffer sends what was written before the
		// watcher ends.
		output.flush();
		response.flushBuffer();
		watcher.end();
	}

}
