/*
 * Single sign-on on top of Jetty's JAAS realm, keyed by a cookie. After a login, setSingleSignOn
 * creates a random session id, stores the principal and credential under it, and sets the cookie.
 * On later requests, getSingleSignOn reads the cookie and drops the entry if the cookie has max
 * age 0 or the servlet session is no longer valid. Otherwise it reauthenticates the stored
 * principal with the web app's realm.
 */
package ch.dunes.vso.configuration.web.commons.login;

import ch.dunes.util.StringUtil;

import java.math.BigInteger;
import java.security.Principal;
import java.security.SecureRandom;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.Cookie;

import org.mortbay.jetty.Request;
import org.mortbay.jetty.Response;
import org.mortbay.jetty.plus.jaas.JAASUserRealm;
import org.mortbay.jetty.security.Credential;
import org.mortbay.jetty.security.SSORealm;
import org.mortbay.jetty.security.UserRealm;
import org.mortbay.jetty.webapp.WebAppContext;

public class JaasSsoUserRealm extends JAASUserRealm implements SSORealm {

	/**
	 * Static synchronized map from session id to login data, shared by every realm instance;
	 * entries are removed only in getSingleSignOn.
	 */
	private static Map<String, UserInfo> authUserList = Collections.synchronizedMap(new HashMap<String, UserInfo>());

	/**
	 * Cookie name; LoginAction.logout expires a cookie with the same name.
	 */
	private static final String COOKIE_ID = "com.vmware.vmo.web.configuration";

	private static final SecureRandom RANDOM = new SecureRandom();

	private class UserInfo {
		public Principal principal;
		public Credential credential;
		public String sessId;

		UserInfo(Principal principal, Credential credential, String sessId) {
			this.principal = principal;
			this.credential = credential;
			this.sessId = sessId;
		}
	}

	/**
	 * Does nothing, so entries are never cleared by username.
	 */
	public void clearSingleSignOn(String username) {
	}

	public Credential getSingleSignOn(Request req, Response res) {

		String sessId = null;
		UserInfo info = null;

		Cookie[] cookieList = req.getCookies();
		boolean deletedCookie = false;
		if (cookieList != null) {
			for (Cookie c : cookieList) {
				if (c.getName().equals(COOKIE_ID)) {
					sessId = c.getValue();

					if (c.getMaxAge() == 0) {
						deletedCookie = true;
					}
					break;
				}
			}
			// Removal also runs when no cookie matched; the synchronized HashMap accepts the
			// resulting null key.
			if (deletedCookie || !req.isRequestedSessionIdValid()) {
				authUserList.remove(sessId);
			}

			if (sessId != null) {
				info = authUserList.get(sessId);
			}

		} else {
			return null;
		}

		if (info != null) {
			WebAppContext context = (WebAppContext) req.getContext().getContextHandler();
			UserRealm realm = context.getSecurityHandler().getUserRealm();
			// The stored credential is returned only when the realm accepts the principal again;
			// otherwise the request gets no user and null comes back.
			if (realm.reauthenticate(info.principal)) {
				req.setUserPrincipal(info.principal);
				return info.credential;
			}
		} else {
			return null;
		}

		return null;
	}

	public void setSingleSignOn(Request req, Response res, Principal pri, Credential cre) {

		long now = new Date().getTime();
		// A random part keeps the session id from being guessed
		String sessId = StringUtil.toMd5(String.valueOf(now) + "#-#" + pri + "#-#" + new BigInteger(130, RANDOM).toString(32));

		UserInfo info = new UserInfo(pri, cre, sessId);
		authUserList.put(sessId, info);

		// No path or max age is set, so the cookie keeps the servlet defaults and lasts for the
		// browser session.
		Cookie cookie = new Cookie(COOKIE_ID, sessId);
		res.addCookie(cookie);
	}
}
