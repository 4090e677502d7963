/*
 * The URL object of scripts: an address that parameters can be added to, and whose content can
 * be fetched or posted to.
 */
package ch.dunes.scripting.jsmodel;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.EvaluatorException;
import org.mozilla.javascript.Scriptable;

/**
 * The model object is a java.net.URL. addParameter replaces it with a new URL, and getContent and
 * postContent open a new connection on each call and record the HTTP status in result.
 */
public class JSUrl extends JSObject {

	private static final long serialVersionUID = 1L;

	public static final String JS_NAME = "URL";

	/** HTTP status of the last fetch or post, -1 before any */
	private int result = -1;

	public static JSUrl createInstance(Scriptable scope, Object url) throws EvaluatorException {
		if (url == null)
			return null;
		Context cx = Context.getCurrentContext();
		try {
			JSUrl js = (JSUrl) cx.newObject(scope, JS_NAME, null);
			// A non-URL argument is parsed from its toString value; a malformed address is
			// rethrown as an EvaluatorException.
			js.setModelObject(url instanceof URL ? url : new URL(url.toString()));
			return js;
		} catch (Exception e) {
			throw new EvaluatorException("Cannot create URL object : " + e);
		}
	}

	public void jsConstructor(Object address) {
		Object url = Definitions.toJavaObject(address);
		// Without an address the model stays null: every getter, addParameter and the fetch
		// functions throw through getURL, while toString gives "".
		if (url != null) {
			try {
				setModelObject(url instanceof URL ? url : new URL(url.toString()));
			} catch (MalformedURLException e) {
				throw new EvaluatorException("Malformed URL '" + url + "' : " + e.getMessage());
			}
		}
	}

	public String getClassName() {
		return JS_NAME;
	}

	protected URL getURL() {
		if (m_dbObject == null)
			throw new EvaluatorException("URL has no address");
		return (URL) m_dbObject;
	}

	/**
	 * The full address text serves as the object's identity.
	 */
	protected String getID() {
		return jsGet_url();
	}

	public String jsGet_url() {
		return getURL().toExternalForm();
	}

	public String jsGet_host() {
		return getURL().getHost();
	}

	/**
	 * java.net.URL reports -1 when the address has no explicit port.
	 */
	public int jsGet_port() {
		return getURL().getPort();
	}

	public String jsGet_protocol() {
		return getURL().getProtocol();
	}

	public String jsGet_path() {
		return getURL().getPath();
	}

	public String jsGet_query() {
		return getURL().getQuery();
	}

	public int jsGet_result() {
		return result;
	}

	/**
	 * Appends name=value, URL-encoded in UTF-8, to the query (after "?" or "&").
	 */
	public void jsFunction_addParameter(String name, String value) {
		if (name == null)
			throw new EvaluatorException("Parameter name cannot be null");
		try {
			String url = jsGet_url();
			String param = URLEncoder.encode(name, "UTF-8") + "=" + (value == null ? "" : URLEncoder.encode(value, "UTF-8"));
			String ref = null;
			int hash = url.indexOf('#');
			if (hash >= 0) {
				ref = url.substring(hash);
				url = url.substring(0, hash);
			}
			// "?" starts a query when the address has none; otherwise "&" joins the new pair to
			// the existing one.
			url += (getURL().getQuery() == null ? "?" : "&") + param;
			setModelObject(new URL(ref == null ? url : url + ref));
		} catch (UnsupportedEncodingException e) {
			throw new EvaluatorException(e.toString());
		} catch (MalformedURLException e) {
			throw new EvaluatorException("Unable to add parameter : " + e.getMessage());
		}
	}

	/**
	 * Fetches the content at the address as text; an HTTP error status throws.
	 */
	public String jsFunction_getContent() throws IOException {
		URLConnection connection = getURL().openConnection();
		return readResponse(connection);
	}

	/**
	 * Posts the text to the address and returns the answer.
	 */
	public String jsFunction_postContent(String content) throws IOException {
		URLConnection connection = getURL().openConnection();
		connection.setDoOutput(true);
		// Only HTTP connections are switched to POST; other protocols just get output enabled.
		if (connection instanceof HttpURLConnection) {
			((HttpURLConnection) connection).setRequestMethod("POST");
		}
		// The body is sent as UTF-8 and the stream is closed before the response is read, which
		// completes the request.
		OutputStream out = connection.getOutputStream();
		try {
			if (content != null)
				out.write(content.getBytes("UTF-8"));
		} finally {
			out.close();
		}
		return readResponse(connection);
	}

	private String readResponse(URLConnection connection) throws IOException {
		if (connection instanceof HttpURLConnection) {
			// The status is stored before the check, so result also holds error codes of 400 and
			// above; non-HTTP connections leave result unchanged.
			result = ((HttpURLConnection) connection).getResponseCode();
			if (result >= 400) {
				throw new EvaluatorException("HTTP error " + result + " on '" + jsGet_url() + "'");
			}
		}
		String charset = "UTF-8";
		String type = connection.getContentType();
		// Takes the text after "charset=" (8 characters) in the Content-Type, so "text/html;
		// charset=ISO-8859-1" gives "ISO-8859-1"; without one, UTF-8 is used.
		if (type != null && type.toLowerCase().indexOf("charset=") >= 0) {
			charset = type.substring(type.toLowerCase().indexOf("charset=") + 8).trim();
		}
		InputStream in = connection.getInputStream();
		try {
			// The whole body is read into memory before it is decoded.
			return new String(in.readAllBytes(), charset);
		} finally {
			in.close();
		}
	}

	public String toString() {
		return m_dbObject == null ? "" : jsGet_url();
	}
}
