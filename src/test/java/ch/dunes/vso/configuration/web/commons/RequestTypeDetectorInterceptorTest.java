/*
 * Runs RequestTypeDetectorInterceptor against hand-built proxies of the servlet request and of the
 * action invocation, then reads back what it set on a LoginAction. Before each call the helper
 * puts the request, wrapped in a StrutsRequestWrapper, into a fresh ActionContext under
 * StrutsStatics.HTTP_REQUEST. The cases cover an Accept header naming both javascript and xml, a
 * numeric and a non-numeric requestType parameter, a plain Object as the action, and an XML type
 * set beforehand being reset.
 */
package ch.dunes.vso.configuration.web.commons;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.opensymphony.xwork2.ActionContext;
import com.opensymphony.xwork2.ActionInvocation;

import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts2.StrutsStatics;
import org.apache.struts2.dispatcher.StrutsRequestWrapper;
import ch.dunes.vso.configuration.web.commons.login.LoginAction;

import org.junit.jupiter.api.Test;

/**
 * How the interceptor tells ajax requests from plain ones and GET from POST.
 */
class RequestTypeDetectorInterceptorTest {

	/** Runs the interceptor on the action for a request with this method, Accept header and parameters. */
	private static void intercept(final Object action, final String method, final String accept,
			final Map<String, String> parameters) throws Exception {
		final Map<String, Object> attributes = new HashMap<String, Object>();
		// The proxy answers only the request calls listed here. Attributes are backed by a local
		// map so setAttribute and getAttribute agree, and every other method returns null.
		HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(
				RequestTypeDetectorInterceptorTest.class.getClassLoader(), new Class[] { HttpServletRequest.class },
				(proxy, m, args) -> {
					switch (m.getName()) {
					case "getMethod": return method;
					case "getHeader": return "Accept".equals(args[0]) ? accept : null;
					case "getParameter": return parameters.get(args[0]);
					case "getAttribute": return attributes.get(args[0]);
					case "setAttribute": attributes.put((String) args[0], args[1]); return null;
					default: return null;
					}
				});
		// A new context on each call keeps one test's request from leaking into the next through
		// the thread-bound ActionContext.
		ActionContext.setContext(new ActionContext(new HashMap<String, Object>()));
		ActionContext.getContext().put(StrutsStatics.HTTP_REQUEST, new StrutsRequestWrapper(request));
		ActionInvocation invocation = (ActionInvocation) Proxy.newProxyInstance(
				RequestTypeDetectorInterceptorTest.class.getClassLoader(), new Class[] { ActionInvocation.class },
				(proxy, m, args) -> {
					switch (m.getName()) {
					case "getAction": return action;
					// invoke returns success, and the assertion below checks that the interceptor
					// passes that result through unchanged.
					case "invoke": return "success";
					default: return null;
					}
				});
		assertEquals("success", new RequestTypeDetectorInterceptor().intercept(invocation));
	}

	@Test
	void aGetAskingForXmlAndJavascriptIsAnAjaxRequest() throws Exception {
		LoginAction action = new LoginAction();
		intercept(action, "GET", "text/javascript, application/xml", new HashMap<String, String>());
		assertEquals(RequestTypeDetectorInterceptor.GET_METHOD, action.getRequestMethod());
		assertTrue(action.isAjaxRequest());
		assertFalse(action.isHttpRequest());
	}

	@Test
	void theRequestTypeParameterMakesAnAjaxRequest() throws Exception {
		LoginAction action = new LoginAction();
		Map<String, String> parameters = new HashMap<String, String>();
		// The value 1 is read as the XML request type even though the Accept header is text/html.
		parameters.put("requestType", "1");
		intercept(action, "POST", "text/html", parameters);
		assertEquals(RequestTypeDetectorInterceptor.POST_METHOD, action.getRequestMethod());
		assertEquals(RequestTypeDetectorInterceptor.XML_REQUEST, action.getRequestType());
	}

	@Test
	void aNonNumericRequestTypeParameterIsPlainHttp() throws Exception {
		LoginAction action = new LoginAction();
		Map<String, String> parameters = new HashMap<String, String>();
		parameters.put("requestType", "xml");
		intercept(action, "POST", "text/html", parameters);
		assertEquals(RequestTypeDetectorInterceptor.HTTP_REQUEST, action.getRequestType());
	}

	@Test
	void anActionThatIsNotRequestAwareIsOnlyInvoked() throws Exception {
		// Checks only that an action without the request setters is still invoked and that the
		// success result comes back.
		intercept(new Object(), "GET", "text/javascript, application/xml", new HashMap<String, String>());
	}

	@Test
	void anyOtherRequestIsPlainHttp() throws Exception {
		LoginAction action = new LoginAction();
		// This is set beforehand so the assertion shows it being overwritten with HTTP_REQUEST. An
		// Accept header of application/xml alone, without javascript, does not count as ajax.
		action.setRequestType(RequestTypeDetectorInterceptor.XML_REQUEST);
		intercept(action, "POST", "application/xml", new HashMap<String, String>());
		assertEquals(RequestTypeDetectorInterceptor.HTTP_REQUEST, action.getRequestType());
		assertTrue(action.isHttpRequest());
	}
}
