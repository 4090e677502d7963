package ch.dunes.web.webview.components;

import ch.dunes.model.Attribute;
import ch.dunes.model.configuration.ConfigurationElement;
import ch.dunes.model.resource.ResourceElement;
import ch.dunes.model.type.ConvertorException;
import ch.dunes.model.type.TypeConverter;
import ch.dunes.web.webview.WebviewComponent;
import ch.dunes.web.webview.WebviewHelper;
import ch.dunes.web.webview.engine.FileSystemResourcesConnector;
import ch.dunes.web.webview.engine.IResourcesConnector;

import java.util.ArrayList;
import java.util.Collection;

import org.apache.hivemind.ApplicationRuntimeException;
import org.apache.tapestry.annotations.Parameter;
import org.jboss.logging.Logger;

/**
 * Include allows file (css/js) inclusion, according to the following parameters:
 * <ul>
 * <li><b>attribute</b>: attribute of the current page holding the css/js file(s)</li>
 * <li><b>src</b>: the name of the css/js file</li>
 * <li><b>href</b>: the name of the css/js file</li>
 * </ul>
 * <p>
 * The parameter <code>attribute</code> is used if it is set and the page has this attribute; else the
 * <code>src</code> parameter is used if set; else the <code>href</code> parameter is used.
 * </p>
 * <p>
 * Example:
 * <pre>
 * 	&lt;vmo:Include attribute="attribute:myCssAttribute"/&gt;
 * </pre>
 * </p>
 */
public abstract class Include extends WebviewComponent {
	private static final Logger log = Logger.getLogger(Include.class);
	
	/*
	 * Gets the src value.
	 * 
	 * @return a {@link java.lang.String} object.
	 */
	public abstract String getSrc();
	public abstract String getHref();
	
	/**
	 * Return the src parameter if not null, else the href parameter
	 * @return the src or href value
	 */
	private String getSrcOrHref() {
		String v = null;
        // src takes precedence over href. An empty src is still taken and then rejected below,
        // without falling back to href.
        if (this.getSrc() != null) {
        	v = this.getSrc();
        }
        else if (this.getHref() != null) {
        	v = this.getHref();
        }
        else {
            // Reaching here with an attribute name means checkParameters passed but the page lacks
            // that attribute.
            String msg = null;
            if (this.getAttributeName() != null) {
                msg = "The webview attribute '" + this.getAttributeName() + "' does not exists.";
            }
            else {
            	msg = "At least one parameter ('href' or 'src') is required.";
            }
            log.error(msg);
            throw new ApplicationRuntimeException(msg);
		}
        
        if (v.length() == 0) {
            String msg = "'href' or 'src' parameter cannot be empty.";
            log.error(msg);
            throw new ApplicationRuntimeException(msg);
        }
        
        return v;
	}

	@Parameter(name="attribute")
	public abstract String getAttributeName();

	/**
	 * <p>getStylesheetHrefs.</p>
	 *
	 * @return an array of {@link java.lang.String} objects.
	 */
	public String[] getStylesheetHrefs() {
		// Running checkParameters first makes a tag with none of the three parameters fail before
		// any attribute lookup.
		this.checkParameters();
		// The attribute is used only if the page has it; otherwise src or href is used.
		if (this.getAttributeName() != null && getWebviewPage().hasAttribute(this.getAttributeName())) {
			Object attObject = getWebviewPage().getAttribute(this.getAttributeName());
			// A present but null or unset attribute yields no stylesheet at all; there is no
			// fallback to src or href.
			if (attObject != null && !(attObject instanceof TypeConverter.NullObject) ) {
                if (attObject instanceof String) {
                	String href = (String) attObject;
                    // An empty string attribute is an error, unlike a null or unset one.
                    if (href.length() == 0) {
                        String msg = "Attribute not set: " + this.getAttributeName();
                        log.error(msg);
                        throw new ApplicationRuntimeException(msg);
                    }
                	return new String[] {formatCssPath(href)};
                }
                else if (attObject instanceof ResourceElement) {
                	// Index -1 leaves out the "i" parameter from the resource URL.
                	return new String[] {this.getResourceUrl((ResourceElement)attObject,-1)};
                }
                else if (attObject instanceof Object[]) {
                	Object []attObjects = (Object[])attObject; 
                	String[] ret = new String[attObjects.length];
                	// The array position becomes the "i" parameter, so each URL selects its own
                	// element of the attribute.
                	for (int i=0; i<attObjects.length; i++) {
                		Object element = attObjects[i];
                		if (element instanceof ResourceElement) {
                    		ret[i] = this.getResourceUrl((ResourceElement)element,i);
                		}
                		else if (element instanceof String) {
                    		ret[i] = (String)element;
                		}
                	}
                	return ret;
                }
                else if (attObject instanceof ConfigurationElement) {
                	ConfigurationElement confElement = (ConfigurationElement) attObject;
                	Collection<Attribute> attributes = confElement.getAttributes();
                	ArrayList<String> list = new ArrayList<String>();
                	for(Attribute att:attributes) {
                		// A conversion failure is logged, and the value stays null, so that
                		// configuration attribute is skipped.
                		Object value = null;
                		try {
							value = att.getValue(WebviewHelper.getFactory(getRequestCycle()));
						} catch (ConvertorException e) {
							log.error("Error when convert value from configuration attribute: "+confElement.name+":"+att.getName(), e);
						}
                		if (value instanceof ResourceElement) {
                    		list.add(this.getResourceUrl((ResourceElement)value,att.getName()));
                		}
                		else if (value instanceof String) {
                    		list.add((String)value);
                		}
                	}
                	// Only ResourceElement and String values are included, so the result can be
                	// shorter than the attribute list.
                	return list.toArray(new String[0]);
                }
                else {
                    String msg = "Attribute with wrong type: " + this.getAttributeName();
                    log.error(msg);
                    throw new ApplicationRuntimeException(msg);
                }
			}
			else {
				return new String [0];
			}
		}
		else {
			return new String[] {formatCssPath(this.getSrcOrHref())};
		}
	}

	private String formatCssPath(String href) {
		String absoluteUrl = getWebviewPage().getWebviewUrl();
		String itemPath = "";
		// With webview URL W: "main" gives W/css/main.css, "dir/x.css" gives W/dir/x.css, and "/x"
		// gives W/x.css. The version is looked up by the path relative to W.
		if (!href.contains("/")) {
			absoluteUrl += "/css/";
			itemPath += "css/";
		}
		else if (!href.startsWith("/")) {
			absoluteUrl += "/";
		}
		absoluteUrl += href;
		if (href.endsWith(".css")) {
			itemPath += href;
			return absoluteUrl + getVersionParameter(itemPath);
		}
		else {
			itemPath += href+".css";
			return absoluteUrl + ".css" + getVersionParameter(itemPath);
		}
	}
	
	/**
	 * Generate the javascript url. According to the following criteria:
	 * <ul>
	 * 	<li>if the parameter <code>attribute</code> is set and the page has this attribute, its value is used
	 *  (a string holding the script name, or a resource element).</li>
	 * 	<li>else the value of <code>src</code> or <code>href</code> is used.</li>
	 * </ul>
	 * A script name ending with '.js' gives <code>&lt;webview_url&gt;/system/resources/js/&lt;src&gt;</code>,
	 * otherwise <code>&lt;webview_url&gt;/system/resources/js/&lt;src&gt;/&lt;src&gt;.js</code>.
	 *
	 * @return a {@link java.lang.String} object.
	 */
	public String getJavascriptSrc() {
		this.checkParameters();
		String src=null;
		// Unlike stylesheets, a null or unset attribute here falls into the wrong-type error.
		if (this.getAttributeName() != null && getWebviewPage().hasAttribute(this.getAttributeName())) {
			Object attObject = getWebviewPage().getAttribute(this.getAttributeName());
            if (attObject instanceof String) {
            	src = (String) attObject;
            }
            else if (attObject instanceof ResourceElement) {
            	return this.getResourceUrl((ResourceElement)attObject,-1);
            }
            else {
                String msg = "Attribute with wrong type: " + this.getAttributeName();
                log.error(msg);
                throw new ApplicationRuntimeException(msg);
            }
		}
		else {
			src = this.getSrcOrHref();
		}
		
		String absoluteUrl = getWebviewPage().getWebviewUrl();
		// With webview URL W: "foo.js" gives W/system/resources/js/foo.js, and "foo" gives
		// W/system/resources/js/foo/foo.js.
		if (src.endsWith(".js")) {
			String itemPath = "system/resources/js/" + src;
			return absoluteUrl + "/system/resources/js/" + src + getVersionParameter(itemPath);
		}
		else // src is the name of the script resource. 
		{
			String itemPath = "system/resources/js/" + src + "/" + src + ".js";
			return absoluteUrl + "/system/resources/js/" + src + "/" + src + ".js" + getVersionParameter(itemPath);
		}
	}

	private String getVersionParameter(String itemPath) {
		IResourcesConnector conn = WebviewHelper.getResourcesConnector();
		String version = conn.getContentVersion(itemPath,this.getWebviewPage().getWebview());
		// When the connector knows no version for the item, a fixed default is used with its dots
		// replaced by underscores.
		if (version == null) {
			if (conn instanceof FileSystemResourcesConnector) {
				// default version
				return "?" + "3.2.0".replace('.', '_');
			}
			else {
				// default version
				return "?" + "3.2.0".replace('.', '_');
			}
		}
		else {
			// The version becomes the whole query string with dots replaced, e.g. "1.2" gives
			// "?1_2".
			return "?" + version.replace('.', '_');
		}		
	}

	private String getResourceUrl(ResourceElement resource, int index) {
		// A resource version "1.0.3" gives "version=1_0_3"; a missing version gives
		// "version=0_0_0". Index 2 then yields W/<attribute>.att?version=1_0_3&i=2.
		String version = "version=";
		if (resource.getVersion() != null) {
			version += resource.getVersion().replaceAll("\\.", "_");
		}
		else {
			version += "0_0_0";
		}
		String url = getWebviewPage().getWebviewUrl() + "/" + this.getAttributeName() + ".att" + "?" + version;
		if (index > -1) {
			url += "&i="+index;
		}
		return url;
	}

	private String getResourceUrl(ResourceElement resource, String key) {
		String version = "version=";
		if (resource.getVersion() != null) {
			version += resource.getVersion().replaceAll("\\.", "_");
		}
		else {
			version += "0_0_0";
		}
		String url = getWebviewPage().getWebviewUrl() + "/" + this.getAttributeName() + ".att" + "?" + version;
		// The configuration attribute name is passed as "k" to select the value within the
		// attribute.
		if (key != null) {
			url += "&k="+key;
		}
		return url;
	}

	private void checkParameters() {
		// This fails only when all three are null. Empty strings pass here and are rejected later.
		if (this.getAttributeName() == null && this.getSrc() == null && this.getHref() == null) {
			String msg = "At least one parameter ('attribute', 'href' or 'src') is required.";
			log.error(msg);
			throw new ApplicationRuntimeException(msg);
		}		
	}
}
