/*
 * Serializable holder for a web-view components library. It keeps the jar's name and URL, a
 * specification path and a prefix that is normalized when set. The other setters store their
 * values as given.
 */
package ch.dunes.model.webview;

import java.io.Serializable;
import java.net.URL;

public class WebviewComponentsLibrary implements Serializable {
	private static final long serialVersionUID = 1L;

	private String jarName;
	private String specificationPath;
	private String prefix;
	private URL jarUrl;

	public WebviewComponentsLibrary() {
		super();
	}

	public String getJarName() {
		return jarName;
	}

	public void setJarName(String jarName) {
		this.jarName = jarName;
	}

	public String getSpecificationPath() {
		return specificationPath;
	}

	public void setSpecificationPath(String specificationPath) {
		this.specificationPath = specificationPath;
	}

	public String getPrefix() {
		return prefix;
	}

	public void setPrefix(String prefix) {
		// Lowercases the prefix and removes hyphens, spaces, dots and underscores. For example,
		// "My-Lib_1.0" becomes "mylib10". A null prefix throws NullPointerException.
		this.prefix = prefix.toLowerCase().replaceAll("-","").replace(" ","").replace(".","").replace("_", "");
	}

	public URL getJarUrl() {
		return jarUrl;
	}

	public void setJarUrl(URL jarUrl) {
		this.jarUrl = jarUrl;
	}
}
