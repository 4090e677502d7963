package ch.dunes.util;

import java.io.Serializable;
import java.net.URISyntaxException;
import java.util.Hashtable;
import java.util.Map;

/**
 * An object URI such as <code>dunes://service.dunes.ch/Workflow?id='123'&amp;dunesName='Workflow'</code>:
 * scheme, host, a service name as path, then attributes whose values may be quoted with
 * single quotes and escaped with %XX (see URIGenerator.appendAttribute).
 */
public class URI implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String uriString;
	private final String scheme;
	private final String host;
	private final String serviceName;
	private final Hashtable<String, String> query = new Hashtable<String, String>();

	public URI(String uri) throws MalformedURIException {
		if (uri == null) {
			throw new MalformedURIException("URI is null");
		}
		String str = uri.trim();
		int schemeEnd = str.indexOf("://");
		if (schemeEnd <= 0) {
			throw new MalformedURIException("No scheme in URI : " + uri);
		}
		this.uriString = str;
		this.scheme = str.substring(0, schemeEnd);
		String rest = str.substring(schemeEnd + 3);
		String queryString = null;
		int qm = rest.indexOf('?');
		if (qm >= 0) {
			queryString = rest.substring(qm + 1);
			rest = rest.substring(0, qm);
		}
		int slash = rest.indexOf('/');
		if (slash >= 0) {
			this.host = rest.substring(0, slash);
			this.serviceName = rest.substring(slash + 1);
		} else {
			this.host = rest;
			this.serviceName = "";
		}
		if (host.length() == 0) {
			throw new MalformedURIException("No host in URI : " + uri);
		}
		if (queryString != null && queryString.length() > 0) {
			String[] pairs = queryString.split("&");
			for (int i = 0; i < pairs.length; i++) {
				if (pairs[i].length() == 0) {
					continue;
				}
				int eq = pairs[i].indexOf('=');
				if (eq <= 0) {
					throw new MalformedURIException("Bad attribute '" + pairs[i] + "' in URI : " + uri);
				}
				String name = pairs[i].substring(0, eq);
				String value = pairs[i].substring(eq + 1);
				if (value.length() >= 2 && value.startsWith("'") && value.endsWith("'")) {
					value = value.substring(1, value.length() - 1);
				}
				query.put(name, unescape(value, uri));
			}
		}
	}

	private static String unescape(String value, String uri) throws MalformedURIException {
		if (value.indexOf('%') < 0) {
			return value;
		}
		StringBuffer sb = new StringBuffer(value.length());
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			if (c == '%') {
				if (i + 2 >= value.length()) {
					throw new MalformedURIException("Bad escape in URI : " + uri);
				}
				try {
					sb.append((char) Integer.parseInt(value.substring(i + 1, i + 3), 16));
				} catch (NumberFormatException e) {
					throw new MalformedURIException("Bad escape in URI : " + uri);
				}
				i += 2;
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}

	public String getScheme() {
		return scheme;
	}

	public String getHost() {
		return host;
	}

	/**
	 * The path of the URI, without its leading '/', e.g. "Workflow" or "CustomSDKObject".
	 */
	public String getServiceName() {
		return serviceName;
	}

	/**
	 * The attributes of the URI, unquoted and unescaped.
	 */
	public Map getQuery() {
		return query;
	}

	public String getId() {
		return query.get("id");
	}

	/**
	 * The type name given by the dunesName attribute, else the service name.
	 */
	public String getDunesObjectName() {
		String name = query.get("dunesName");
		return name != null ? name : serviceName;
	}

	/**
	 * This URI as java.net.URI (scheme, host and path; illegal characters are quoted).
	 */
	public java.net.URI getURI() {
		try {
			return new java.net.URI(scheme, host, "/" + serviceName, null);
		} catch (URISyntaxException e) {
			throw new IllegalStateException(e.getMessage());
		}
	}

	public boolean equals(Object obj) {
		return obj instanceof URI && uriString.equals(((URI) obj).uriString);
	}

	public int hashCode() {
		return uriString.hashCode();
	}

	public String toString() {
		return uriString;
	}
}
