package ch.dunes.web.webview;

import ch.dunes.model.webview.WebView;
import ch.dunes.web.Browser;

import java.util.List;

import org.apache.tapestry.BaseComponent;
import org.apache.tapestry.IAsset;
import org.apache.tapestry.IRequestCycle;
import org.jboss.logging.Logger;

/**
 * Base Tapestry component that forwards page-level lookups (webview, parameters, attributes, Dojo
 * assets, browser, JSON conversion) to its enclosing page. getPage() must return a WebviewPage,
 * since every page accessor casts to it.
 */
public class WebviewComponent extends BaseComponent {

	private static final Logger log = Logger.getLogger(WebviewComponent.class);

	/**
	 * Webview page associated to the component, or the 'parent' page
	 */
	public WebviewPage getWebviewPage() {
		return ((WebviewPage) getPage());
	}

	/**
	 * Webview associated to the component
	 */
	public WebView getWebview() {
		return getWebviewPage().getWebview();
	}

	/**
	 * Convenience method
	 */
	public IRequestCycle getRequestCycle() {
		// The request cycle comes from the page, so it is only available while the component is
		// attached to a page.
		return getPage().getRequestCycle();
	}
	
	public WebVisitor getWebVisitor() {
		// Reads the session's WebVisitor from the application state manager through the current
		// cycle.
		return WebVisitor.getWebVisitor(getRequestCycle());
	}

	/**
	 * Convenience method
	 */
	public Object getParameter(String parameterName) {
		return getWebviewPage().getParameter(parameterName);
	}

	/**
	 * Convenience method
	 */
	public Object[] getParameters(String parameterName) {
		return getWebviewPage().getParameters(parameterName);
	}

	/**
	 * Convenience method
	 */
	public String objectToJson(Object obj) {
		return WebviewHelper.objectToJson(obj);
	}

	/**
	 * Convenience method
	 */
	public String objectToParam(Object obj) {
		return WebviewHelper.objectToParam(obj);
	}

	public Object getAttribute(String attributeName, Object defaultValue) {
		return ((WebviewPage) getPage()).getAttribute(attributeName, defaultValue);
	}

	public Object getAttribute(String attributeName) {
		return ((WebviewPage) getPage()).getAttribute(attributeName);
	}

	/**
	 * Convenience method
	 */
	public Object[] translateParameters(List parametersValues) {
		return getWebviewPage().translateParameters(parametersValues);
	}

	/**
	 * No client id is exposed: the getter always returns null and the setter discards its
	 * argument.
	 */
	public String getClientId() {
		return null;
	}

	public void setClientId(String id) {
	}

	public IAsset getDojoSource() {
		return getWebviewPage().getDojoSource();
	}

	public IAsset getDojoPath() {
		return getWebviewPage().getDojoPath();
	}

	public Browser getBrowser() {
		return getWebviewPage().getBrowser();
	}

	/**
	 * Convenience method
	 */
	public String addQueryParameter(String url, String parameterName, Object parameterValue) {
		// Both overloads delegate to UtilWebviewComponent.addQueyParameter. The boolean overload
		// passes its condition along unchanged.
		return UtilWebviewComponent.addQueyParameter(url, parameterName, parameterValue);
	}

	/**
	 * Convenience method
	 */
	public String addQueryParameter(boolean condition, String url, String parameterName, Object parameterValue) {
		return UtilWebviewComponent.addQueyParameter(condition, url, parameterName, parameterValue);
	}

}
