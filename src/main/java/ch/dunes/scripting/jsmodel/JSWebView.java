/*
 * Wraps a WebView for scripts: its name, description, version, URL folder and published state.
 */
package ch.dunes.scripting.jsmodel;

import ch.dunes.model.webview.WebView;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.EvaluatorException;
import org.mozilla.javascript.Scriptable;

public class JSWebView extends JSObject {

	private static final long serialVersionUID = 1L;

	public static final String JS_NAME = "WebView";

	/**
	 * No type check happens here; a model object that is not a WebView only fails when getWebView
	 * casts it.
	 */
	public static JSObject createInstance(Scriptable scope, Object dbElemObject) throws EvaluatorException {
		if (dbElemObject == null)
			return null;
		Context cx = Context.getCurrentContext();
		try {
			JSObject js = (JSObject) cx.newObject(scope, JS_NAME, null);
			js.setModelObject(dbElemObject);
			return js;
		} catch (Exception e) {
			throw new EvaluatorException("Cannot create WebView object : " + e);
		}
	}

	public String getClassName() {
		return JS_NAME;
	}

	private WebView getWebView() {
		return (WebView) m_dbObject;
	}

	public String jsGet_name() {
		return getWebView().getName();
	}

	public String jsGet_description() {
		return getWebView().getDescription();
	}

	public String jsGet_version() {
		return getWebView().getVersion();
	}

	public String jsGet_urlFolder() {
		return getWebView().getUrlFolder();
	}

	/**
	 * True when the web view is published (active).
	 */
	public boolean jsGet_isPublished() {
		// Any state other than STATE_ACTIVE gives false.
		return getWebView().getState() == WebView.STATE_ACTIVE;
	}

	public String toString() {
		// The name doubles as the script-visible text of the web view.
		return jsGet_name();
	}
}
