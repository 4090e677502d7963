/*
 * Serves an in-memory string as a HiveMind Resource. The name doubles as the path, and
 * localization returns this same object. Once setContent has been called, getResourceURL builds a
 * URL whose own handler reads from that string rather than from a file or the network.
 */
package ch.dunes.web.webview.engine;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.Locale;

import org.apache.hivemind.Resource;

/**
 * A Resource implementation with static content.
 */
public class StaticResource implements Resource {
	private String content;
	private String name;
	
	public StaticResource(String name) {
		this.name = name;
	}
	
	public void setContent(String content) {
		this.content = content;
	}
	
	/**
	 * Always returns <b>null</b>.
	 */
	public Locale getLocale() {
		return null;
	}

	/**
	 * Returns this.
	 */
	public Resource getLocalization(Locale locale) {
		return this;
	}

	/**
	 * @see org.apache.hivemind.Resource#getName()
	 */
	public String getName() {
		return name;
	}

	/**
	 * @see org.apache.hivemind.Resource#getPath()
	 */
	public String getPath() {
		return name;
	}

	/**
	 * Returns null.
	 */
	public Resource getRelativeResource(String relativePath) {
		return null;
	}

	public URL getResourceURL() {
		// Until setContent has been called there is no content, so no URL is produced and callers
		// get null.
		if (content == null) {
			return null;
		}
		
		try {
			// Supplying a handler bypasses the scheme's registered handler. Opening the URL yields
			// a StringURLConnection over the string held at this moment, so a later setContent
			// does not change a URL that was already built.
			return new URL(null, "webview:///" + name, new VsoURLStreamHandler(content));
		} catch (MalformedURLException e) {
			return null;
		}
	}
	
	static class VsoURLStreamHandler extends URLStreamHandler {
		private String template;
		
		VsoURLStreamHandler(String template) {
			this.template = template;
		}
		public URLConnection openConnection(URL u) {
			return new StringURLConnection(u, template);
		}
	}
	
	
	static class StringURLConnection extends java.net.URLConnection {
		private String template;
		
		public StringURLConnection(URL url, String template) {
			super(url);
			
			this.template = template;
		}

		public boolean exists() {
			return template != null;
		}

		public void connect() {
		}

		public boolean getAllowuserInteraction() {
			return false;
		}

		public Object getContent() {
			return template;	
		}

		public InputStream getInputStream() {
		
			if (template == null) {
				return null;
			}
			else {
				// The bytes come from the platform default charset, so non-ASCII content depends
				// on the JVM's encoding.
				return new ByteArrayInputStream(template.getBytes());
			}
		}
		public String getString() {
			return template;
		}
		
	}
}
