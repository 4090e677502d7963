package ch.dunes.vso.web;

import java.net.MalformedURLException;
import java.net.URL;

import javax.servlet.http.HttpServletRequest;

import org.apache.hivemind.ApplicationRuntimeException;
import org.apache.tapestry.IRequestCycle;
import org.apache.tapestry.callback.ICallback;

/**
 * Callback that brings the user back to the URL of the request it was built from (with its query
 * string), e.g. after a login.
 */
public class RedirectCallback implements ICallback
{
	private static final long serialVersionUID = 1L;

	private final String url;

	public RedirectCallback(HttpServletRequest request)
	{
		String query = request.getQueryString();
		this.url = request.getRequestURL().toString() + (query != null ? "?" + query : "");
	}

	public URL getURL()
	{
		try {
			return new URL(url);
		} catch (MalformedURLException e) {
			throw new ApplicationRuntimeException(e);
		}
	}

	public void performCallback(IRequestCycle cycle)
	{
		cycle.sendRedirect(url);
	}
}
