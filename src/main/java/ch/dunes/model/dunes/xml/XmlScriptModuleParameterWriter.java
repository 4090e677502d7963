/*
 * Writes a single ScriptModuleParameter as a param element with n and t attributes and a
 * description child, the same names that XmlScriptModuleParameterReader reads. The description
 * element is always written, and its CDATA content is added only when a description exists.
 */
package ch.dunes.model.dunes.xml;

import ch.dunes.model.XmlModelWriter;
import ch.dunes.model.dunes.ScriptModuleParameter;
import ch.dunes.util.xml.XmlEncodingHelper;

public class XmlScriptModuleParameterWriter implements XmlModelWriter{

	public XmlScriptModuleParameterWriter() {
		super();
	}

	/**
	 * Replaces the five XML special characters with entities; a null value becomes the text
	 * "null".
	 */
	private static String escapeAttribute(Object value) {
		String str = String.valueOf(value);
		StringBuffer res = new StringBuffer(str.length());
		for (int i = 0; i < str.length(); i++) {
			char c = str.charAt(i);
			switch (c) {
			case '&': res.append("&amp;"); break;
			case '<': res.append("&lt;"); break;
			case '>': res.append("&gt;"); break;
			case '"': res.append("&quot;"); break;
			case '\'': res.append("&apos;"); break;
			default: res.append(c);
			}
		}
		return res.toString();
	}

	public String writeAsXml(Object scriptModuleParameterObject) {
		// Any argument that is not a ScriptModuleParameter fails here with a ClassCastException.
		ScriptModuleParameter sm = (ScriptModuleParameter)scriptModuleParameterObject;
		String xml = null;
		StringBuffer s = new StringBuffer();
		
		s.append("<param n=\""+escapeAttribute(sm.getName())+"\" t=\""+escapeAttribute(sm.getType())+"\">");
		s.append("<description>");
		
		// A null description leaves an empty description element, which the reader ignores.
		if(sm.getDescription()!=null){
			s.append("<![CDATA[");
			XmlEncodingHelper.appendValideCDATA(s, sm.getDescription());
			s.append("]]>");
		}
		s.append("</description>");
		s.append("</param>");
		
		xml = s.toString();
		
		return xml;
	}

}
