package ch.dunes.vso.webservice;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Properties;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/**
 * The SendCustomEvent page of the web control application, the address that scripts hand out
 * (System.customEventUrl): sends the custom event named by the parameter EventName, with the
 * other parameters as its properties, to the server's notification center.
 */
public class SendCustomEventServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;

	private static Logger log = Logger.getLogger(SendCustomEventServlet.class);

	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
		String eventName = request.getParameter("EventName");
		if (eventName == null || eventName.length() == 0) {
			response.sendError(HttpServletResponse.SC_BAD_REQUEST, "EventName is missing");
			return;
		}
		Properties properties = new Properties();
		for (Enumeration<?> names = request.getParameterNames(); names.hasMoreElements();) {
			String name = (String) names.nextElement();
			if (!name.equals("EventName"))
				properties.setProperty(name, request.getParameter(name));
		}
		try {
			InvokerHelper.sendCustomEvent(eventName, properties);
		} catch (Exception e) {
			log.error("Unable to send the custom event " + eventName, e);
			response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Unable to send the custom event " + eventName);
			return;
		}
		response.setContentType("text/plain");
		response.getWriter().println("Custom event " + eventName + " sent.");
	}

	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
		doGet(request, response);
	}
}
