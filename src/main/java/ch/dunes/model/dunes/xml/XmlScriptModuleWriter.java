/*
 * Serializes a ScriptModule into the dunes-script-module XML document that XmlScriptModuleReader
 * parses. The root element carries the name, result type and api-version, plus id, version and
 * allowed-operations when they are set. An optional description, one element per parameter from
 * ScriptModuleHelper.getXmlParameter, and an optional script follow in that order. writeAsXml and
 * writeScriptModuleToFile both rely on getXmlString.
 */
package ch.dunes.model.dunes.xml;

import ch.dunes.io.UnicodeHelper;
import ch.dunes.model.ScriptingConstants;
import ch.dunes.model.XmlModelWriter;
import ch.dunes.model.dunes.ScriptModule;
import ch.dunes.model.dunes.ScriptModuleHelper;
import ch.dunes.model.dunes.ScriptModuleParameter;
import ch.dunes.util.xml.XmlEncodingHelper;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Iterator;

public class XmlScriptModuleWriter implements XmlModelWriter{


	
	public void  writeScriptModuleToFile(ScriptModule scriptModule,String fileName) throws IOException{
		Writer w = null;
		// The whole document is built before the file is opened, so an exception while building
		// leaves any existing file untouched.
		String xml = getXmlString(scriptModule);
		w = new OutputStreamWriter(new FileOutputStream(fileName), "ISO-8859-1");
		try {
			w.write(xml);
			w.flush();
		} finally {
			w.close();
		}
		
	}

	public String writeAsXml(Object scriptModuleObject) {
		String xml = null;
		if(scriptModuleObject instanceof ScriptModule ){
			xml = getXmlString((ScriptModule)scriptModuleObject);
		}
		return xml;
	}
	
	/**
	 * Replaces the five XML special characters with entities, so values are valid inside double
	 * quotes; null becomes "null".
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

	static public String getXmlString(ScriptModule scriptModule){
		
		StringBuffer s = new StringBuffer();
       	
	    s.append("<?xml version=\"1.0\" encoding=\"ISO-8859-1\" standalone=\"yes\"?>\n");

	    // Name and result type are always written, even when null.
	    s.append("<dunes-script-module name=\""+escapeAttribute(scriptModule.getName())+"\" result-type=\""+escapeAttribute(scriptModule.getResultType())+"\"");
        s.append(	" api-version=\""+ScriptingConstants.getScriptingVersion()+"\" ");
        if(scriptModule.getId() != null){
        	s.append(	" id=\""+escapeAttribute(scriptModule.getId())+"\" ");
		}
		if(scriptModule.getVersion() != null){
			s.append(" version=\"" + escapeAttribute(scriptModule.getVersion()) + "\" ");	
		}
		if(scriptModule.getAllowedOperations() != null){
			s.append(" allowed-operations=\"" + escapeAttribute(scriptModule.getAllowedOperations()) + "\" ");	
		}
        s.append(	">");
	    
	    // Empty or null descriptions produce no element.
	    if(scriptModule.getDescription()!=null && scriptModule.getDescription().length()>0){
		s.append("<description>");
		
		s.append("<![CDATA[");
		XmlEncodingHelper.appendValideCDATA(s, scriptModule.getDescription());
		s.append("]]>");
		
		s.append("</description>\n");
	    }
	    
	    // Parameters
	    Iterator it = scriptModule.getParameters().iterator();
	    while(it.hasNext()){
	    	// Parameters appear in the order the module's collection iterates them; the reader
	    	// numbers them in that order.
	    	s.append(ScriptModuleHelper.getXmlParameter((ScriptModuleParameter)it.next()));
	    
	    }
	    
	    if(scriptModule.getScriptModuleContent().getScript()!=null && scriptModule.getScriptModuleContent().getScript().length()>0){
		
		String content = scriptModule.getScriptModuleContent().getScript();
		// A script containing special characters is encoded and flagged encoded='true' so that the
		// reader decodes it. The text is placed inside CDATA as is.
		boolean encoded = UnicodeHelper.hasSpecialCharacters(content);
		if(encoded){content = UnicodeHelper.encodeString(content);}
		s.append("<script encoded='"+(encoded ? "true" : "false")+"'>");
		s.append("<![CDATA[");
		s.append(content);
		s.append("]]>");
		s.append("</script>\n");
		
	    }
	   
	    s.append("</dunes-script-module>");
		
		
		return s.toString();	
	}
	

}
