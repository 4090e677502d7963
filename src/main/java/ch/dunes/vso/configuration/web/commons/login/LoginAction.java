/*
 * Struts 2 action behind the login page. input invalidates the session and shows the form, failed
 * sets a localized error and returns to the form, and execute does no check of its own and reports
 * success. logout expires the single sign-on cookie and ends the session. The action also carries
 * the request kind flags required by IHttpRequestAware.
 */
package ch.dunes.vso.configuration.web.commons.login;

import ch.dunes.vso.configuration.web.commons.IHttpRequestAware;

import com.opensymphony.xwork2.ActionSupport;

import java.io.IOException;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts2.interceptor.ServletRequestAware;
import org.apache.struts2.interceptor.ServletResponseAware;

public class LoginAction extends ActionSupport implements ServletRequestAware, 
														  ServletResponseAware, IHttpRequestAware {
	private static final long serialVersionUID = 7624039857468601668L;
	private static org.apache.log4j.Logger log = org.apache.log4j.Logger.getLogger(LoginAction.class);
	private String username;
	private String password;
	private String message;
	private int requestType;
	private int requestMethod;
	private boolean multipartRequest;
	
	private UserFactory userFactory;
	private HttpServletRequest request;
	private HttpServletResponse response;

	/**
	 * Loads the shared UserFactory; on failure the error is logged and userFactory stays null.
	 */
	public void prepare() {
		try {
			userFactory = UserFactory.getFactory();
		} catch (Exception e) {
			log.error("Cannot get user file.", e );
		}
	}
	
	public String execute() {
		log.debug("Execute Login Action");
		return "success";
	}
	
	public String input() {
		log.debug("Execute Login Action - input method");
		// getSession() creates a session if none exists, so invalidating it always clears any
		// earlier login state before the form is shown.
		request.getSession().invalidate();
		return "input";
	}
	
	public String failed() {
		log.debug("Execute Failed Action");
		// The message text comes from the action's resource bundle under the key
		// general.authenticate.failed.
		setMessage(this.getText("general.authenticate.failed"));
		return "input";
	}
	
	public String logout() throws IOException { 
		// Must match the cookie name used by JaasSsoUserRealm.
		final String COOKIE_ID = "com.vmware.vmo.web.configuration";
		Cookie[] cookieList = request.getCookies();
		if ( cookieList!= null ) {
			for( Cookie c : cookieList) {
				if ( c.getName().equals(COOKIE_ID)) {
					// A max age of 0 sent back to the browser asks it to delete the cookie.
					c.setMaxAge(0);
					c.setPath("/");
					response.addCookie(c);
					break;
				}
			}
		}
		// Once the session is invalidated, the requested session id is no longer valid, so
		// getSingleSignOn drops the stored entry on the next request.
		request.getSession().invalidate();
		return "success";
	}

	public UserFactory getUserFactory() {
		return userFactory;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}
	
	public void setPassword(String password) {
		this.password = password;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public void setServletRequest(HttpServletRequest request) {
		this.request = request;	
	}

	public int getRequestType() {
		return this.requestType;
	}

	public void setRequestType(int requestType) {
		this.requestType = requestType;
	}
	
	public int getRequestMethod() {
		return requestMethod;
	}

	public void setRequestMethod(int requestMethod) {
		this.requestMethod = requestMethod;		
	}

	public void setMultipartRequest(boolean multipart_post_request) {
		this.multipartRequest = multipart_post_request;		
	}
	
	public boolean isMultipartRequest() {
		return multipartRequest;
	}

	/**
	 * requestType 1 means an Ajax request and 2 a plain HTTP request; any other value is neither.
	 */
	public boolean isAjaxRequest() {
		if ( requestType == 1) {
			return true;
		}
		return false;
	}

	public boolean isHttpRequest() {
		if ( requestType == 2) {
			return true;
		}
		return false;
	}

	@Override
	public void setServletResponse(HttpServletResponse response) {
		this.response = response;
		
	}
}
