/*
 * Expands include directives in a webview template. Each HTML comment holding "#vmo-include" with
 * an attribute parameter is replaced by the content of the webview attribute it names. parse
 * rescans the rewritten string from the start until no directive remains. getParameterValue
 * extracts the quoted attribute name, and getResourceElementContent turns a resource element's
 * bytes into text.
 */
package ch.dunes.web.webview.engine;

import ch.dunes.model.resource.ResourceElement;
import ch.dunes.model.type.TypeConverter;
import ch.dunes.model.webview.WebView;
import ch.dunes.stats.CallTracer;
import ch.dunes.web.webview.WebApplication;

import org.jboss.logging.Logger;

/**
 * The class parses the template to include resources attributes.
 * 
 *
 */
public class WebviewTemplateParser {
	
	public static final Logger log = Logger.getLogger(WebviewTemplateParser.class);
	
	/**
	 * The directive to tell the VMO which attribute should be included
	 */
	private static final String INCLUDE_DIRECTIVE = "#vmo-include";
	
	/**
	 * The beginning of the comment
	 */
	private static final String COMMENT_BEGIN = "<!--";
	
	/**
	 * The end of the comment
	 */
	private static final String COMMENT_END = "-->";
	
	/**
	 * The parameter name for the attribute
	 */
	private static final String PARAMETER_RESOURCES = "attribute";
	
	/**
	 * Parses a template in order to substitute the resources definitions.
	 * 
	 * @param content The content of the template.
	 * @param webview The webview.
	 * @return the new content of the template.
	 */
	public static String parse(String content, WebView webview) {
		
		// Times the whole parse. The watcher is ended just before the result is returned.
		CallTracer.CallWatcher w = WebApplication.getWebApplication().beginNewWatcher("WebviewTemplateParser.parse"); 
 		int dir_pos=content.indexOf(INCLUDE_DIRECTIVE);
		while (dir_pos>-1) {
			
			String before=content.substring(0, dir_pos);
			// Cuts back to the last "<!--" before the directive so the whole comment is replaced.
			// For example, "a<!-- #vmo-include attribute=\"x\" -->b" splits into "a" and "b"
			// around the inserted text.
			int comment_begin_pos=before.lastIndexOf(COMMENT_BEGIN);
			if (comment_begin_pos>-1) {
				before=before.substring(0, comment_begin_pos);
			}
			
			String after=content.substring(dir_pos+INCLUDE_DIRECTIVE.length());
			int comment_end_pos=after.indexOf(COMMENT_END);
			if (comment_end_pos==-1) {
				break;
			}
			String include_directive=after.substring(0,comment_end_pos);
			after=after.substring(comment_end_pos+COMMENT_END.length());
			
			String resources_value=WebviewTemplateParser.getParameterValue(include_directive, PARAMETER_RESOURCES);
			
			// get the attribute		
			Object attribute=WebApplication.getWebApplication().getAttribute(webview.getUrlFolder(), resources_value);
			
 			// test if exist before extract the attribute
			if (attribute==null || (attribute instanceof TypeConverter.NullObject)) {
				if (log.isDebugEnabled()) {
					log.debug("The attribute " + resources_value + " is empty or not defined.");
				}
				resources_value="";
			}
 			
			
			else if (attribute instanceof ResourceElement) {
				resources_value=getResourceElementContent((ResourceElement)attribute); 
			}
			
 			// must create a list with content
			else if (attribute instanceof Object[]) {
				
				StringBuilder c = new StringBuilder();
				Object[] resources=(Object[])attribute;
				for(int i=0; i<resources.length; i++) {
					Object o = resources[i];
					if  (o instanceof ResourceElement) {
						c.append(getResourceElementContent((ResourceElement)o));
					}
				}
				
				resources_value=c.toString();
			}

			// Attributes of any other type leave resources_value as the attribute name, so that
			// name is inserted as text.
			content=before+resources_value+after;
		
			// The search restarts from the beginning, so inserted text that itself contains a
			// directive is expanded on a later pass.
			dir_pos=content.indexOf(INCLUDE_DIRECTIVE);
		
		} // while
		w.end();
		return content;
		
	}
	
	/**
	 * Reads the resource element content transform it to a String of characters.
	 * 
	 * @param re The resource element that should be transformed to a String of characters.
	 */
	private static String getResourceElementContent(ResourceElement re) {

		byte[] b = re.getResourceElementContent().getContent();			
		String r = "";
		if (b!=null) {
			// new String(byte[]) decodes with the platform default charset. Null bytes yield an
			// empty string.
			r=new String(b);
		}
		return r;
	}
	
	/**
	 * Parses an include directive to get a quoted parameter value.
	 * 
	 * @param content The include directive.
	 * @param parameterName The name of the parameter.
	 * @return The parameter value, or null if the parameter is not found.
	 */
	private static String getParameterValue(String content, String parameterName) {	
		// The first character after "=" is always dropped as an opening quote. A double quote ends
		// at the next double quote, and anything else ends at the next single quote. For example,
		// attribute="logo" and attribute='logo' both give "logo".
		int pos = content.indexOf(parameterName+"=");
		if (pos==-1) return null;
		String value=content.substring(pos+(parameterName+"=").length());
		if (value.startsWith("\"")) {
			value=value.substring(1);
			value=value.substring(0,value.indexOf("\""));
		}
		else {
			value=value.substring(1);
			value=value.substring(0,value.indexOf("'"));
		}
		return value;
	}
	
}
