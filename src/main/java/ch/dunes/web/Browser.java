package ch.dunes.web;

import java.io.Serializable;

/**
 * The browser of a web visitor, as its User-Agent header tells it.
 */
public class Browser implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String userAgent;

	public Browser(String userAgent) {
		this.userAgent = userAgent;
	}

	public String getUserAgent() {
		return userAgent;
	}

	/**
	 * Whether the browser is Internet Explorer ("MSIE" or "Trident" in the User-Agent).
	 */
	public boolean isInternetExplorer() {
		return userAgent != null && (userAgent.indexOf("MSIE") > -1 || userAgent.indexOf("Trident") > -1);
	}
}
