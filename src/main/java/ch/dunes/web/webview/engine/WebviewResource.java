/*
 * Presents one Tapestry template, component or properties file as a HiveMind Resource whose text
 * comes from a webview through an IResourcesConnector instead of from disk. The full constructor
 * loads the content at construction time and picks the lookup path from the component and library
 * flags. getRelativeResource creates sibling resources that share the same connector, webview,
 * flags, namespace and template path. When the connector has nothing, it falls back to the
 * namespace's specification location. getResourceURL exposes the loaded string through an
 * in-memory URL, and the two nested classes serve that text without any I/O.
 */
package ch.dunes.web.webview.engine;

import ch.dunes.model.webview.WebView;
import ch.dunes.util.StringUtil;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.Locale;

import org.apache.hivemind.Resource;
import org.apache.tapestry.INamespace;
import org.jboss.logging.Logger;

/**
 * A Webview resource has a corresponding description of Webview.
 *
 */
public class WebviewResource implements Resource {

    public static final Logger log = Logger.getLogger(WebviewResource.class);

    private Locale locale;
    private String componentName;
    private String content;
    private IResourcesConnector resourcesConnector;
    private WebView webview;
    /**
     * Not read by this class. It is only returned by its getter and copied onto every resource
     * that getRelativeResource creates.
     */
    private String templatePath = null;
    private boolean isComponent = false;
    private boolean isLibrary = false;
    private String libraryPrefix;
    private INamespace   namespace;
    /**
     * When false, getRelativeResource sends ".html" names to the namespace's specification
     * location instead of the webview.
     */
    private boolean isTemplateInWebview = true;

    /**
     * Replaces the connector and webview but does not reload content, which stays whatever the
     * constructor or setContent left.
     */
    public void setResourcesConnector(IResourcesConnector resourcesConnector, WebView webview) {
        this.resourcesConnector=resourcesConnector;
        this.webview = webview;
    }

    public void setNamespace_(INamespace namespace) {
        this.namespace = namespace;
    }

    public void setTemplatePath(String templatePath) {
        this.templatePath = templatePath;
    }

    public String getTemplatePath() {
        return this.templatePath;
    }

    /**
     * The Boolean is auto-unboxed into the primitive field, so passing null throws
     * NullPointerException.
     */
    public void setTemplateInWebview(Boolean isTemplateInWebview) {
        this.isTemplateInWebview = isTemplateInWebview;
    }

    public WebView getWebView() {
        return this.webview;
    }

    /**
     * Lightweight form with no connector or webview. Content stays null until setContent is
     * called, so getResourceURL returns null and getPath and toString use their non-webview forms.
     */
    public WebviewResource(String componentName, Locale locale,
            boolean isComponent, INamespace namespace) {
        this.componentName = componentName;
        this.locale=locale;
        this.content=null;
        this.isComponent=isComponent;
        this.namespace = namespace;
    }

    /**
     * Constructor
     *
     * @param componentName The template name.
     * @param locale The current locale.
     * @param resourceManager The resource manager.
     * @param webview The webview which has this resource.
     * @param isComponent The item is a component
     */
    public WebviewResource(String componentName, Locale locale,
        IResourcesConnector resourceManager, WebView webview,
        boolean isComponent, boolean isLibrary, String libraryPrefix, INamespace namespace) {
        if (WebviewResource.log.isTraceEnabled()) {
            WebviewResource.log.trace("Constructor call: WebviewResource(" + componentName
                + ", " + locale.toString()
                + ", " + (resourceManager != null ? resourceManager.getClass().getName() : "null")
                + ", " + webview.getName() + ")");
        }
        this.componentName = componentName;
        this.locale=locale;
        this.resourcesConnector=resourceManager;
        this.webview = webview;
        this.isComponent=isComponent;
        this.isLibrary=isLibrary;
        this.libraryPrefix=libraryPrefix;
        this.namespace = namespace;
        // Without a connector no lookup is possible, so content stays null and the resource later
        // reports no URL.
        if (resourceManager != null) {
            // Get the content of the component
            if (isComponent) {
                // Library components live under system/<prefix>/components/. For example, prefix
                // "lib" and name "Box.html" look up "system/lib/components/Box.html".
                if (isLibrary) {
                    this.content = resourceManager.getTapestryFileContent("system/" + this.libraryPrefix + "/" + "components"
                            + "/" + componentName, webview);
                }
                else {
                    this.content = resourceManager.getTapestryFileContent("components/" + componentName, webview);
                }
            }
            else {
                // Non-component resources such as pages are looked up by their bare name at the
                // webview root.
                this.content = resourceManager.getTapestryFileContent(componentName, webview);
            }
        }
        else {
            this.content=null;
        }
    }

    public void setContent(String content) {
        this.content = content;
    }

    public Locale getLocale() {
        return locale;
    }

    /**
     * Names ending in ".html" report no localized variant. Every other name returns this same
     * resource, whatever locale is asked for.
     */
    public Resource getLocalization(Locale locale) {
        if (componentName.endsWith(".html")) {
            return null;
        }
        return this;
    }

    public String getName() {
        return componentName;
    }

    /**
     * Uses the webview's URL folder when it is not blank, otherwise its name. For example, folder
     * "shop" and component "Home.html" give "/shop/Home.html".
     */
    public String getPath() {
        if (webview != null) {
        return "/" + (!StringUtil.isBlank(webview.getUrlFolder())?webview.getUrlFolder():webview.getName()) +"/" + componentName;
        }
        else {
            return "/" + componentName;
        }
    }

    public Resource getRelativeResource(String resourceName) {
        // This check runs before the connector branch, so ".html" names bypass the webview
        // entirely when templates are not kept in it.
        if (!isTemplateInWebview && resourceName.endsWith(".html")) {
            return namespace.getSpecificationLocation().getRelativeResource(resourceName);
        }
        if (resourcesConnector != null) {
            WebviewResource res = new WebviewResource(resourceName, locale, this.resourcesConnector, this.webview, this.isComponent, this.isLibrary,
                        this.libraryPrefix, this.namespace);
            res.setTemplatePath(this.templatePath);
            res.setTemplateInWebview(this.isTemplateInWebview);
            // A properties file the webview does not contain is taken from the specification
            // location, so a ".properties" lookup never yields a content-less resource while a
            // connector is set.
            if (resourceName.endsWith(".properties") && res.content == null) {
                return namespace.getSpecificationLocation().getRelativeResource(resourceName);
            }
            return res;
        }
        // No connector means no webview lookup, so every name resolves against the specification
        // location.
        return namespace.getSpecificationLocation().getRelativeResource(resourceName);
    }

    public URL getResourceURL() {
        // Returning null for missing content makes the resource look absent to whoever asks for
        // its URL.
        if (content == null){
            return null;
        }
        try {
            // Because a handler is passed explicitly, URL skips its protocol-handler lookup and
            // accepts the otherwise unknown "webview" scheme. Opening the URL then serves this
            // content string.
            return new URL(null, "webview:///" + componentName, new VsoURLStreamHandler(content));
        }
        catch (MalformedURLException e) {
            return null;
        }
    }

    public String toString() {
        if (webview!=null) {
            // Mirrors getPath's folder-or-name choice, prefixed "webview:/" with a webview and
            // "context:/" without one.
            return "webview:/" + (!StringUtil.isBlank(webview.getUrlFolder())?webview.getUrlFolder():webview.getName()) + "/" + getName();
        }
        else {
            return "context:/"+ getName();
        }
    }

    /**
     * A class used internally to handle a String as if it where the external resource it represents.<BR>
     * This class works together with the VsoURLStreamHandler.
     *
     */
    static class StringURLConnection extends URLConnection {

        /**
         * Null when the resource had no content. exists and getInputStream both test for this.
         */
        private String template;

        public StringURLConnection(URL url, String template) {
            super(url);
            this.template=template;
        }

        public boolean exists() {
            return this.template!=null;
        }

        /**
         * Nothing to open, since the text is already held in memory.
         */
        public void connect() {
            // nothing to do
        }

        public boolean getAllowuserInteraction() {
            return false;
        }

        public Object getContent() {
            return this.template;
        }

        public InputStream getInputStream() {
            if (this.template==null){
                return null;
            }
            // String.getBytes() encodes with the platform default charset, so non-ASCII template
            // text depends on that setting.
            return new ByteArrayInputStream(this.template.getBytes());
        }

        public String getString() {
            return this.template;
        }
    }

    /**
     * A class used internally to transform VSO template content as an URLStream.<BR>
     * This class works together with the StringURLConnection.
     *
     */
    static class VsoURLStreamHandler extends URLStreamHandler {

        private String template;

        /**
         * Holds the content captured when getResourceURL built the URL. Every connection opened
         * through this handler serves that same string.
         */
        VsoURLStreamHandler(String template) {
            this.template = template;
        }

        public URLConnection openConnection(URL url) {
            // Each open returns a fresh connection over the same captured template.
            return new StringURLConnection(url, this.template);
        }

    }
}
