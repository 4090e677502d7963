package ch.dunes.web.webview.components;

import ch.dunes.web.webview.WebviewComponent;

/**
 * Base of the webview components that render a client-side widget: the widget's id, and the
 * content it shows, taken from a webview attribute or from the result of an action run with its
 * parameters.
 */
public abstract class WidgetComponent extends WebviewComponent {

	/** Id of the widget in the page. */
	public abstract String getWidgetId();

	/** Name of the webview attribute holding the content. */
	public abstract String getAttribute();

	/** Name of the action giving the content. */
	public abstract String getAction();

	/** Parameters of the action: an array, a collection or a single value. */
	public abstract Object getActionParameters();

	/**
	 * The URL the widget works on; by default the URL of its page.
	 */
	public String getUrl() {
		return getWebviewPage().getUrl();
	}

	/**
	 * The text escaped to stand inside a JavaScript string literal (quoted with ' or ").
	 */
	public String convertToJsString(String text) {
		if (text == null)
			return "";
		StringBuilder sb = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
			case '\\': sb.append("\\\\"); break;
			case '\'': sb.append("\\'"); break;
			case '"': sb.append("\\\""); break;
			case '\n': sb.append("\\n"); break;
			case '\r': sb.append("\\r"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}
}
