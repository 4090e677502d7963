package ch.dunes.web.webview.components;

import ch.dunes.vso.web.Util;
import ch.dunes.web.webview.WebviewHelper;

import org.apache.tapestry.AbstractComponent;
import org.apache.tapestry.IMarkupWriter;
import org.apache.tapestry.IRequestCycle;
import org.jboss.logging.Logger;

/**
 * Base of the links that open a web form on a workflow object (e.g. AnswerLink). The subclass
 * checks its parameters and finds the object (webformObject), and names the command and the
 * object's query parameter; this class builds the URL of the web form page and renders the
 * &lt;a&gt; tag, as a plain link or, in dialog mode, opened by dunes.IForm.show. A workflow in
 * autostart mode gets the synchronous form of the command (e.g. "answersync").
 */
public abstract class WebformLink extends AbstractComponent {

	private final static Logger log = Logger.getLogger(WebformLink.class);

	/** The object the web form is opened on, set by checkAndSetObjectParameter. */
	protected Object webformObject;

	/** This parameter, when specified, overrides the default return URL. */
	public abstract String getReturnUrl();

	/** This parameter, when specified, overrides the default cancel URL. */
	public abstract String getCancelUrl();

	/** The web form page; defaults to <code>system/webform.html</code>. */
	public abstract String getWebformPage();

	public abstract boolean isDialog();

	/** Name of the component, for the messages. */
	protected abstract String getName();

	/** Checks the parameters and sets webformObject. */
	protected abstract void checkAndSetObjectParameter();

	protected abstract boolean isAutostartQualifierDefined();

	protected abstract String getCommandParameterValue();

	protected abstract String getObjectParameterName();

	protected abstract String getObjectParameterValue();

	/** Adds the parameters proper to the object to the query and returns it. */
	protected abstract String addObjectParameters(String query);

	protected void renderComponent(IMarkupWriter writer, IRequestCycle cycle) {
		checkAndSetObjectParameter();

		String closeIFormUrl = "~/system/closeiform.html";
		String webformPage = getWebformPage();
		if (webformPage == null || webformPage.length() == 0) {
			webformPage = "system/webform.html";
		}
		String cmd = getCommandParameterValue();
		if (isAutostartQualifierDefined()) {
			cmd = cmd + "sync";
		}
		String query = "cmd=" + cmd + "&" + getObjectParameterName() + "=" + Util.EncodeUrl(getObjectParameterValue());
		query = addObjectParameters(query);

		String returnUrl = getReturnUrl();
		if (returnUrl == null || returnUrl.length() == 0) {
			returnUrl = isDialog() ? closeIFormUrl : "/" + getPage().getPageName() + ".html";
		}
		String cancelUrl = getCancelUrl();
		if (cancelUrl == null || cancelUrl.length() == 0) {
			cancelUrl = isDialog() ? closeIFormUrl : "/" + getPage().getPageName() + ".html";
		}
		webformPage = webformPage + "?" + query + "&returnUrl=" + Util.EncodeUrl(returnUrl) + "&cancelUrl="
				+ Util.EncodeUrl(cancelUrl);

		writer.begin("a");
		if (isDialog()) {
			String url = WebviewHelper.getWebviewUrl(this) + "/" + webformPage + "&withoutHtmlBody=true";
			if (log.isDebugEnabled()) log.debug(getName() + " link: " + url);
			writer.attribute("onClick", "return dunes.IForm.show('" + url + "');");
			writer.attribute("href", "#");
		}
		else {
			String url = WebviewHelper.getWebviewUrl(this) + "/" + webformPage;
			if (log.isDebugEnabled()) log.debug(getName() + " link: " + url);
			writer.attribute("href", url);
		}
		renderInformalParameters(writer, cycle);
		renderBody(writer, cycle);
		writer.end();
	}
}
