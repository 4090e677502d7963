/*
 * JSP tag that renders an anchor element marked with a Dojo type for an Ajax link. It fills the
 * parent's attribute map with the update target, the href and an HTML loading snippet, then lets
 * HtmlTag write the markup.
 */
package ch.dunes.vso.configuration.web.commons.taglib;

import com.opensymphony.xwork2.util.LocalizedTextUtil;

import java.net.MalformedURLException;
import java.util.Locale;

import javax.servlet.jsp.JspException;

public class AjaxLinkTag extends HtmlTag {

	
	
	private static final long serialVersionUID = 6034127331921471374L;
	private static final String DOJO_TYPE = "vmo:AjaxLink";
	private static String BASE_PATH = "";
	
	private String loadingMessage;
	private static final String LOADING_MESSAGE_ATTRIBUTE = "loadingMessage";
	private static final String LOADING_MESSAGE_TEXT = "application.loading";
	
	@Override
	public int doStartTag() throws JspException {
		// tagName must be set before super.doStartTag, because HtmlTag prints it as the element
		// name.
		tagName="a";
		setAttribute("dojoType", DOJO_TYPE);
		// The loading snippet is stored as an attribute at start time, so a message set through
		// the setter before this point is the one that is used.
		setAttribute(LOADING_MESSAGE_ATTRIBUTE, getLoadingMessage());
		return super.doStartTag();
	}
	
	public void setLoadingMessage(String loadingMessage) {
		this.loadingMessage = loadingMessage;
	}
	
	public String getLoadingMessage() {
		StringBuffer loading = new StringBuffer();
		// The markup is entity-escaped so that it can sit inside the quoted attribute value that
		// HtmlTag writes.
		loading.append("&lt;div class=&quot;vmo_loading&quot;&gt;");
		if (loadingMessage!=null) {
			loading.append(loadingMessage);
		}
		else {
			// With no explicit message, the text comes from the resource key application.loading,
			// looked up for this class in the JVM default locale, not in the request's locale.
			loading.append(LocalizedTextUtil.findText(getClass(), LOADING_MESSAGE_TEXT, Locale.getDefault()));
		}
		loading.append("&lt;/div&gt;");
		
		return loading.toString();
	}
	
	public void setUpdate(String update) {
		setAttribute("update", update);
	}
	
	public void setHref(String href) throws MalformedURLException {
		// Only the first "~" is replaced with BASE_PATH, and only when the href starts with it;
		// hrefs that do not start with "~" are stored unchanged.
		if (href.startsWith("~")) {
			href = href.replaceFirst("~", BASE_PATH);
		}
		setAttribute("href", href);
	}
	
}
