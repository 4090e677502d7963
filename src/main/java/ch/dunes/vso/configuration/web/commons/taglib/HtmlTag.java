/*
 * Base JSP body tag that writes a generic HTML element. Setters fill an attribute map, doStartTag
 * prints the opening tag with those attributes, and doEndTag prints the buffered body and then the
 * closing tag. Subclasses must set tagName before doStartTag runs.
 */
package ch.dunes.vso.configuration.web.commons.taglib;

import java.io.IOException;
import java.util.HashMap;

import javax.servlet.jsp.JspException;

import org.apache.struts2.views.jsp.StrutsBodyTagSupport;

public class HtmlTag extends StrutsBodyTagSupport {

	private static final long serialVersionUID = 1594607987377195813L;
	/**
	 * Keys are attribute names, so setting the same name twice keeps only the last value, and
	 * iteration order is unspecified.
	 */
	private HashMap<String, String> attributes = new HashMap<String, String>();
	protected String tagName;
	
	@Override
	public int doStartTag() throws JspException {
		try {
			pageContext.getOut().print("<");
			pageContext.getOut().print(tagName);
			// For tagName "a" and the attribute href="/x", the output is <a href="/x">.
			pageContext.getOut().print(attributeString());
			pageContext.getOut().print(">");
		} catch (IOException e) {
			throw new JspException(e);
		}
		return super.doStartTag();
	}
	
	
	private String attributeString() {
		String s = new String();
		for (String attrName : attributes.keySet()) {
			String value = attributes.get(attrName);
			// Entries whose value is null are left out, so putting null is the same as not setting
			// the attribute.
			if (value != null) {
				// Values are written inside double quotes exactly as given, with no escaping.
				s = s + " " + attrName + "=" + "\"" + value + "\"";
			}
		}
		return s;
	}
	
	
	@Override
	public int doEndTag() throws JspException {
		try {
			// The body is printed here, after the buffered content has been evaluated, and is then
			// followed by the closing tag.
			pageContext.getOut().print(getBody());
			pageContext.getOut().print("</"+tagName+">");
		} catch (IOException e) {
			throw new JspException(e);
		}
		return super.doEndTag();
	}
	
	public void setName(String name) {
		attributes.put("name", name);
	}
	
	public void setTitle(String title) {
		attributes.put("title", title);
	}
	
	
	public void setClass(String classs) {
		attributes.put("class", classs);
	}
	
	public void setId(String id) {
		attributes.put("id", id);
	}
	
	public void setOnmouseover(String onmouseover) {
		attributes.put("onmouseover", onmouseover);
	}
	
	/**
	 * The JSP attribute onClick is written out as the lowercase HTML attribute onclick.
	 */
	public void setOnClick(String onClick) {
		attributes.put("onclick", onClick);
	}
	
	public void setOnmouseout(String onmouseout) {
		attributes.put("onmouseout", onmouseout);
	}
	
	public void setAttribute(String key, String value) {
		attributes.put(key, value);
	}
	
	public String getAttribute(String key) {
		// The result is null both for a missing key and for a key that was stored with a null
		// value.
		if (attributes.containsKey(key)) {
			return attributes.get(key);
		}
		return null;
	}
	
}
