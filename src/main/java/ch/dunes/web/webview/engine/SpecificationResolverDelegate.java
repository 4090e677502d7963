/*
 * Resolves Tapestry page and component specifications for webviews, asking the resources connector
 * (fetched lazily by init on the first call) which files a webview holds. findPageSpecification
 * takes the webview folder from the "webview" request parameter or from the first segment of the
 * page path, and checks the webview unless the page is Message. It then delegates to
 * findSpecification. findComponentSpecification finds the webview from the "page" parameter and
 * uses findSpecification only when the webview holds the .jwc. Otherwise it tries the
 * application's components folder or a library's "Overridable" variant, and returns null if
 * neither exists. findSpecification decides whether the specification and the template come from
 * the webview or from WEB-INF, and either returns a Tapestry-cached specification or parses a
 * built Resource with a new SpecificationParser.
 */
package ch.dunes.web.webview.engine;

import ch.dunes.model.webview.WebView;
import ch.dunes.stats.CallTracer;
import ch.dunes.web.webview.WebApplication;
import ch.dunes.web.webview.WebviewHelper;

import java.util.ArrayList;
import java.util.Locale;

import org.apache.commons.logging.impl.LogFactoryImpl;
import org.apache.hivemind.ApplicationRuntimeException;
import org.apache.hivemind.Resource;
import org.apache.hivemind.impl.DefaultClassResolver;
import org.apache.hivemind.impl.StrictErrorHandler;
import org.apache.tapestry.INamespace;
import org.apache.tapestry.IRequestCycle;
import org.apache.tapestry.parse.SpecificationParser;
import org.apache.tapestry.resolver.ISpecificationResolverDelegate;
import org.apache.tapestry.spec.IComponentSpecification;
import org.apache.tapestry.spec.SpecFactory;
import org.jboss.logging.Logger;

public class SpecificationResolverDelegate implements
		ISpecificationResolverDelegate {
	
	public static final Logger log = Logger.getLogger(SpecificationResolverDelegate.class);
	
	/**
	 * Set by init; as long as it is true, the connector is not fetched again.
	 */
	private boolean isInitialized;

	private IResourcesConnector resourcesConnector;
	
	private void init(){
		if(log.isTraceEnabled()){
			log.trace("Initialization of SpecificationResolverDelegate");
		}
		this.resourcesConnector = WebviewHelper.getResourcesConnector();
		this.isInitialized = true;
	}

	public IComponentSpecification findPageSpecification(
			IRequestCycle cycle, INamespace namespace, String webviewPagePath) {
		if(!this.isInitialized) init();
		
		// For application pages, the request parameter takes precedence over any folder in the
		// page path.
		String wvFolder = cycle.getParameter("webview");
		String pageName = null;
		boolean isFromLibrary = ! namespace.isApplicationNamespace();
		// Library pages with a slash in their path ignore the parameter, so the folder comes from
		// the path.
		if(isFromLibrary && webviewPagePath.indexOf("/") > -1){
			wvFolder = null;
		}
		if (wvFolder != null){
			pageName = webviewPagePath;
		} else {
			// Example: "shop/Home" gives the folder "shop" and the page "Home".
			int firstSlashPos = webviewPagePath.indexOf("/");
			if(firstSlashPos > -1){
				wvFolder = webviewPagePath.substring(0, firstSlashPos);
				pageName = webviewPagePath.substring(firstSlashPos+1);
			} else {
				 // Raised when there is no parameter and no slash, since no webview can be
				 // derived.
				 throw new ApplicationRuntimeException(WebviewHelper.getMessage("No webview specified in the url.", this.resourcesConnector));
			}
		}
		
		WebView webview = WebApplication.getWebApplication(cycle).getWebView(wvFolder);
		// The Message page skips the checkWebView call.
		if(!pageName.equalsIgnoreCase("Message")){
		  WebviewHelper.checkWebView(webview, wvFolder, this.resourcesConnector, cycle);
		}
		return findSpecification(cycle, namespace, pageName, true, webview);
	}

	public IComponentSpecification findComponentSpecification( IRequestCycle cycle,
										INamespace namespace, String type) {
		if(!this.isInitialized) init();
		boolean isFromLibrary = ! namespace.isApplicationNamespace();
		String libraryPrefix = namespace.getId();
		String componentName = type;

		// Find the web view for the caller page
		String wvFolder = WebviewHelper.getWebviewFolder(cycle.getParameter("page"));
		// With no webview folder, this delegate resolves nothing and returns null.
		if(wvFolder == null){
			return null;
		}
		WebView webview = WebApplication.getWebApplication(cycle).getWebView(wvFolder);

		// Try with the simple component path
		String componentPath = componentName + ".jwc";
		if(isFromLibrary){
			componentPath = "system/" + libraryPrefix +
			                "/" + "components" + "/" + componentPath;
		} else {
			componentPath = "components/" + componentPath;
		}
		if(webview != null && this.resourcesConnector.isItemExist(componentPath, webview)){
			// Passes the bare type; findSpecification adds ".jwc" itself.
			return findSpecification(cycle, namespace, type, false, webview);
		} else {			
			if(!isFromLibrary){
				// An application component absent from the webview is looked up relative to the
				// application specification's location.
				Resource specResource = namespace.getSpecificationLocation().getRelativeResource(componentPath);
				if(specResource!=null && specResource.getResourceURL()!=null){
					if(log.isTraceEnabled()){
						log.trace("The component '" + componentPath + "' was found in the components folder.");
					}
					return cycle.getInfrastructure().getSpecificationSource()
								.getComponentSpecification(specResource);
				}
			} else {
				// A library component falls back to "Overridable" + type, but only if the library
				// specification declares it.
				String overridableType = "Overridable" + type;
				String path = namespace.getSpecification().getComponentSpecificationPath(overridableType);
				if(path != null){
					return namespace.getComponentSpecification(overridableType);
				}
			}
			
			// Try to find the component in the framework
			INamespace framework = cycle.getInfrastructure()
									.getSpecificationSource()
									.getFrameworkNamespace();
			// Warns only when the framework also lacks the type; null is returned either way.
			if (!framework.containsComponentType(type)){
				log.warn("Component '" + (isFromLibrary ? libraryPrefix + ":" + type : type)
						+ "' not found");
			}
			return null;
		}
	
	}	
	
	/**
	 * @param cycle
	 * @param namespace
	 * @param pageName
	 * @param isPage if false the specification to retrieve is a component
	 * @param webview
	 * @return specification of a component or a page whose name is 'pageName'.
	 */
	private IComponentSpecification findSpecification(
			IRequestCycle cycle, INamespace namespace, String pageName, boolean isPage, WebView webview) {
		// Each return below ends this watcher first, so call timing is always closed.
		CallTracer.CallWatcher watcher = WebApplication.getWebApplication().beginNewWatcher("SpecificationResolverDelegate.findSpecification");

		// Example: page "Home" gives "Home.page" and "Home.html"; a component gives "Home.jwc".
		String specFileName = pageName + (isPage ? ".page" : ".jwc");
		String templateFileName = pageName + ".html";
		Resource specResource = null;

		Locale locale = cycle.getEngine().getLocale();
		
		if(log.isTraceEnabled()){
			log.trace("Entering the findSpecification method.");
			log.trace("Spec name:" + specFileName);
			log.trace("Template name: " + templateFileName);
			log.trace("Webview name: " + (webview != null ? webview.getName() : "null"));
			log.trace("Webview web folder: " + (webview != null ? webview.getUrlFolder(): "null"));
			log.trace("The engine locale is " + locale.toString());
		}
		boolean isFromLibrary = ! namespace.isApplicationNamespace();
		String libraryPrefix = namespace.getId();

		// .........................................  PAGE SPECIIFCATION ..................................................
		if(isPage){                                                                    
			// Uses to look into several possible paths
			ArrayList<String> specPaths = new ArrayList<String>();
			ArrayList<String> templatePaths = new ArrayList<String>();
			// Library pages search several folder prefixes; application pages search only the
			// empty prefix, that is, the webview root.
			if(isFromLibrary){
				// Some libraries can store the page specification and template elsewhere
				specPaths = WebviewEngineUtil.getPossiblePathsForPageSpecification(libraryPrefix);
				templatePaths = WebviewEngineUtil.getPossiblePathsForPageTemplate(libraryPrefix);
			} else {
				specPaths.add("");
				templatePaths.add("");
			}
			
		  //  ......................    Looking for a page specification ......................
			boolean specNameFound = false;
			// The first prefix holding the specification wins, and within it the first template
			// prefix holding the template.
			for (String specPath: specPaths) {
				String specName = specPath + specFileName;
				if(this.resourcesConnector.isItemExist(specName, webview)){

		    	// ..... Looking for a template  .....
				boolean templateNameFound = false;
				for (String templatePath: templatePaths) {
					String templateName = templatePath + templateFileName;	      
					if(this.resourcesConnector.isItemExist(templateName, webview)){
						if(log.isTraceEnabled()){
							log.trace("HTML template and PAGE specification are stored within the webview.");
						}
						// Both files are in the webview, so the resource records the exact
						// template path it found.
						specResource = new WebviewResource(specName, locale, this.resourcesConnector,
								webview, false, isFromLibrary, libraryPrefix, namespace);
						((WebviewResource) specResource).setTemplatePath(templateName);
						templateNameFound = true;
						break;
					}
				}
				// The specification is in the webview but no template is, so the resource is told
				// to look for the template outside the webview.
				if(!templateNameFound){
					if(log.isTraceEnabled()){
						log.trace("HTML template is stored within the WEB-INF folder and the PAGE specfication is stored within the webview.");
					}
					specResource = new WebviewResource(specName, locale, this.resourcesConnector,
							webview, false, isFromLibrary, libraryPrefix, namespace);
					((WebviewResource) specResource).setTemplateInWebview(false);
				}
				specNameFound = true;
				// Stops after the first specification found, whether or not a template was found.
				break;

		    	// ..... End just looking for a template  .....
				}
			}
			if(!specNameFound){ // the page specification is not in the webview
				boolean templateNameFound = false;
				for (String templatePath: templatePaths) {
					String templateName = templatePath + templateFileName;
					if(this.resourcesConnector.isItemExist(templateName, webview)){
						// If the localized specification exists in WEB-INF it is used; otherwise
						// the default page specification is used with the webview template.
						specResource = namespace.getSpecificationLocation().getRelativeResource(specFileName).getLocalization(locale);
						if(specResource!=null){
							if(log.isTraceEnabled()){
								log.trace("HTML template is stored within the webview and PAGE specification is stored within the WEB-INF folder.");
							}
							specResource = WebviewHelper.getSecificationResource(specFileName, isPage, locale, namespace, cycle, this.resourcesConnector, webview);
						}else {
							if(log.isTraceEnabled()){
								log.trace("HTML template is stored within the webview and the default PAGE specification is stored within the WEB-INF folder (DefaultWebviewPage.page).");
							}
							specResource = WebviewHelper.getDefaultSpecificationResource(specFileName, isPage, locale, namespace, cycle, this.resourcesConnector, webview);
						}
						templateNameFound = true;
						break;
					}
				}
				// Neither the specification nor the template is in the webview.
				if(!templateNameFound){
					if(namespace.isApplicationNamespace()){
						specResource = namespace.getSpecificationLocation()
								.getRelativeResource(specFileName).getLocalization(locale);
						
						if(specResource!=null){
							if(log.isTraceEnabled()){
								log.trace("HTML template and PAGE specification are stored within the WEB-INF folder.");
							}
							if(namespace.isApplicationNamespace()){
								// Returns the page specification from Tapestry's specification
								// source, using the unlocalized resource and bypassing the parser
								// below.
								specResource = namespace.getSpecificationLocation().getRelativeResource(specFileName);
								if(specResource != null){
									watcher.end();
									return cycle.getInfrastructure().getSpecificationSource()
									  .getPageSpecification(specResource);
								}
							}
						}else {
							if(log.isTraceEnabled()){
								log.trace("HTML template and default PAGE specification are stored within the WEB-INF folder (DefaultWebviewPage.page).");
							}
							// The default specification resource falls through to be parsed below.
							specResource = WebviewHelper.getDefaultSpecificationResource(specFileName, isPage, locale, namespace, cycle);
						}
					} else {
						if(isFromLibrary){
							// Try with overridable version
							String overridableType = "Overridable" + pageName;
							String path = namespace.getSpecification().getPageSpecificationPath(overridableType);
							if(path != null){
								watcher.end();
								return namespace.getPageSpecification(overridableType);
							} else {
								// Logs the page and returns null when no "Overridable" page is
								// declared.
								log.error("The method for retrieving page outisde the application namespace is not yet implemented. ("
										+ namespace.getId() + ":" + pageName + ")");
								watcher.end();
								return null;
							}
						}
					}
				} // if template not found
			}
		}else { // .......   JWC file is searched   ...............
			// A component resource is built from the file name alone; the WebviewResource carries
			// the library prefix and namespace.
			specResource = new WebviewResource(specFileName, locale, this.resourcesConnector,
					webview, true, isFromLibrary, libraryPrefix, namespace);
		}

		
	    // Creating the specification object
		SpecificationParser parser = new SpecificationParser( new StrictErrorHandler(),
				LogFactoryImpl.getLog(SpecificationResolverDelegate.class), new DefaultClassResolver(),
				new SpecFactory());

		// A new parser is built on each call, with a StrictErrorHandler.
		IComponentSpecification specification = null;
		try {
			if(isPage)
			  specification = parser.parsePageSpecification(specResource);
			else
			  specification = parser.parseComponentSpecification(specResource);
		} finally {
			// The watcher ends even if parsing throws.
			watcher.end();
		}
		return specification;
	} 

}
