/*
 * Finds the HTML template of a Tapestry page or component and parses it into a ComponentTemplate.
 * It first searches the items of a webview, which it takes from the specification resource or from
 * the request parameters, trying a list of path prefixes in order. If none exists, it falls back
 * to a file relative to the specification location. The characters are then tokenized by
 * Tapestry's TemplateParser through a specification resolver built for this call. The result is
 * stored in the web application's template map unless caching is disabled, and the call watcher
 * opened at the start is ended before every return and before each exception the method raises
 * itself.
 */
package ch.dunes.web.webview.engine;

import ch.dunes.model.webview.WebView;
import ch.dunes.stats.CallTracer;
import ch.dunes.util.StringUtil;
import ch.dunes.web.webview.WebApplication;
import ch.dunes.web.webview.WebviewConstants;
import ch.dunes.web.webview.WebviewHelper;
import ch.dunes.web.webview.exceptions.TemplateNotFoundException;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Locale;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.impl.LogFactoryImpl;
import org.apache.hivemind.ApplicationRuntimeException;
import org.apache.hivemind.Resource;
import org.apache.hivemind.util.LocalizedResource;
import org.apache.tapestry.IComponent;
import org.apache.tapestry.IRequestCycle;
import org.apache.tapestry.engine.ITemplateSourceDelegate;
import org.apache.tapestry.parse.ComponentTemplate;
import org.apache.tapestry.parse.ITemplateParserDelegate;
import org.apache.tapestry.parse.TemplateParseException;
import org.apache.tapestry.parse.TemplateParser;
import org.apache.tapestry.parse.TemplateToken;
import org.apache.tapestry.parse.TemplateTokenFactory;
import org.apache.tapestry.resolver.ComponentSpecificationResolverImpl;
import org.apache.tapestry.resolver.ISpecificationResolverDelegate;
import org.apache.tapestry.services.impl.DefaultParserDelegate;
import org.jboss.logging.Logger;

/**
 * Fetch and parse a template. Parsed templates are cached per webview folder and
 * template path, unless caching is disabled.
 *
 * The template is first looked up among the items of the webview (for pages and
 * components of a library, in the library folders), then relative to the location
 * of the specification.
 *
 * If the template can't be found, an exception is thrown.
 */

public class TemplateSourceDelegate implements ITemplateSourceDelegate
{
	public static final Logger log = Logger.getLogger(TemplateSourceDelegate.class);

	/**
	 * Empty class whose only use in this method is as the commons-logging category of the log
	 * handed to the specification resolver.
	 */
	class Parser
	{
	}

	/**
	 * See class doc for an explanation of how the template is found.
	 */

	@SuppressWarnings("unchecked")
	public ComponentTemplate findTemplate(IRequestCycle cycle, IComponent component, Locale locale)
	{

		IResourcesConnector resourcesConnector = WebviewHelper.getResourcesConnector();


		Resource res = component.getSpecification().getSpecificationLocation();
		// Only a ".jwc" specification counts as a component; any other extension, such as a page
		// specification, takes the page branches below.
		boolean isComponent = res.getPath().endsWith(".jwc");
		WebApplication webapp = WebApplication.getWebApplication(cycle);
		// The watcher must be ended on every exit path, which is why each return and throw below
		// is preceded by w.end().
		CallTracer.CallWatcher w = webapp.beginNewWatcher("TemplateSourceDelegate.findTemplate");

		// Get the webview
		WebView webview = null;
		// A WebviewResource carries its webview; otherwise the folder comes from the "page"
		// parameter when present, else from the "webview" parameter. The key and error messages
		// below tolerate a webview that is still null.
		if (res instanceof WebviewResource) 
			webview = ((WebviewResource)res).getWebView();
		if (webview == null)
		{

		String wvFolder = null;
		if (cycle.getParameter("page") != null)
			wvFolder = WebviewHelper.getWebviewFolder(cycle.getParameter("page"));
		else 
			wvFolder = cycle.getParameter("webview");

			webview = webapp.getWebView(wvFolder);
		}
		String name = res.getName();


		// The extension is swapped for "html": "Home.page" gives dotx 4 and "Home.html"; a name
		// without a dot gives dotx -1 and just "html".
		int dotx = name.lastIndexOf('.');
		name = name.substring(0, dotx + 1) + "html";

		ArrayList<String> itemPaths = new ArrayList<String>();
		char[] templateData = null;
		boolean isFromLibrary = !component.getNamespace().isApplicationNamespace();
		boolean isInWebviewResource = false;
		String libraryPrefix = component.getNamespace().getId();
		// An application page has the single prefix "", meaning the template is looked up at the
		// webview root by name. A library page with an explicit template path uses that exact
		// path, flagged so the name is not appended. Other library pages and all components get
		// the candidate prefixes from WebviewEngineUtil.
		if (!isComponent)
		{
			if (isFromLibrary)
			{
				if (res instanceof WebviewResource && !StringUtil.isBlank(((WebviewResource) res).getTemplatePath()))
				{
					isInWebviewResource = true;
					WebviewResource wvres = (WebviewResource) res;
					itemPaths.add(wvres.getTemplatePath());
				}
				else
					itemPaths = WebviewEngineUtil.getPossiblePathsForPageTemplate(libraryPrefix);
			}
			else
				itemPaths.add("");
		}
		else
		{
			if (isFromLibrary)
				itemPaths = WebviewEngineUtil.getPossiblePathsForComponentTemplate(libraryPrefix);
			else
				itemPaths = WebviewEngineUtil.getPossiblePathsForComponentTemplate();
		}

		// Only the first candidate prefix enters the key. For example, folder "shop", an
		// application component and "Menu.html" give "shop/components/Menu.html", whichever
		// candidate actually supplies the template.
		String key = (webview != null ? webview.getUrlFolder() + "/" : "") + itemPaths.get(0) + name;
		if (!WebviewConstants.isCacheDisabled() && webapp.getComponentTemplateItems().containsKey(key))
		{
			w.end();
			return webapp.getComponentTemplateItems().get(key);
		}
		if (log.isDebugEnabled())
			log.debug("Retrieve template: " + key);
		boolean found = false;
		// Prefixes are tried in list order and the first existing item wins, so list order sets
		// precedence.
		for (String itemPath : itemPaths)
		{
			if (!isInWebviewResource)
				itemPath += name;
			if (!resourcesConnector.isItemExist(itemPath, webview))
				continue;

			LocalizedWebviewResourceFinder finder = new LocalizedWebviewResourceFinder();
			// If the item exists but no localized variant resolves, the method returns null and
			// caches nothing.
			LocalizedResource localizedResource = finder.resolve(itemPath, locale, webview);
			if (localizedResource == null)
			{
				w.end();
				return null;
			}

			templateData = resourcesConnector.getTapestryFileContent(localizedResource.getResourcePath(), webview).toCharArray();
			found = true;
			break;
		}
		// Fallback relative to the specification: application pages sit next to it, while
		// components and library pages sit in a "templates/" subfolder.
		if (!found)
		{
			Resource baseTemplateLocation = null;
			if (!isComponent && !isFromLibrary)
				baseTemplateLocation = res.getRelativeResource(name);
			else
				baseTemplateLocation = res.getRelativeResource("templates/" + name);

			Resource localizedTemplateLocation = baseTemplateLocation.getLocalization(locale);
			// In case of a page
			if (!isComponent && localizedTemplateLocation == null)
			{
				baseTemplateLocation = res.getRelativeResource("../" + name);
				localizedTemplateLocation = baseTemplateLocation.getLocalization(locale);
			}

			if (localizedTemplateLocation == null)
			{
				w.end();
				throw new TemplateNotFoundException(WebviewHelper.getMessage(
						"Template '" + name + "' not found in webview folder '" + (webview != null ? webview.getUrlFolder() : null) + "' or in template application namespace.",
						resourcesConnector));
			}

			try
			{
				// Only an InputStream content is read; any other content type leaves templateData
				// null for the parser.
				Object content = localizedTemplateLocation.getResourceURL().getContent();
				if (content instanceof InputStream)
				{
					InputStream is = (InputStream) content;
					templateData = WebviewHelper.asString(is).toCharArray();
				}
			}
			catch (IOException e)
			{
				w.end();
				throw new ApplicationRuntimeException(WebviewHelper.getMessage(
						"Could not read template '" + name + "' of the webview folder '" + (webview != null ? webview.getUrlFolder() : null) + "'.", resourcesConnector), e);
			}
		}

		// The resolver is configured from the engine infrastructure through its setters, and
		// initializeService is called only after all of them are set.
		ComponentSpecificationResolverImpl csi = new ComponentSpecificationResolverImpl();
		Log tlog = LogFactoryImpl.getLog(TemplateSourceDelegate.Parser.class);
		csi.setApplicationId(cycle.getEngine().getInfrastructure().getApplicationId());
		csi.setClassFinder(cycle.getEngine().getInfrastructure().getClassFinder());
		csi.setContextRoot(cycle.getEngine().getInfrastructure().getContextRoot());
		ISpecificationResolverDelegate specDelegate = new SpecificationResolverDelegate();
		csi.setDelegate(specDelegate);
		csi.setSpecificationSource(cycle.getEngine().getInfrastructure().getSpecificationSource());
		csi.setLog(tlog);
		csi.initializeService();

		// "jwcid" is the attribute name the parser treats as the component id marker in the HTML.
		ITemplateParserDelegate delegate = new DefaultParserDelegate(component, "jwcid", cycle, csi);
		TemplateParser parser = new TemplateParser();
		TemplateTokenFactory ttFactory = new TemplateTokenFactory();
		parser.setFactory(ttFactory);
		TemplateToken[] tokens;

		try
		{
			// The specification resource is passed so that parse errors refer to its location.
			tokens = parser.parse(templateData, delegate, res);
		}
		catch (TemplateParseException ex)
		{
			w.end();
			throw new ApplicationRuntimeException(WebviewHelper.getMessage(
					"Could not parse template '" + name + "' of the webview folder '" + (webview != null ? webview.getUrlFolder() : null) + "'.", resourcesConnector), ex);
		}

		// The template keeps both the raw characters and the tokens parsed from them. It is stored
		// under the same key checked above, so later calls return it without reparsing.
		ComponentTemplate c = new ComponentTemplate(templateData, tokens);
		// Only cache if we are allowed to
		if (!WebviewConstants.isCacheDisabled())
		{
			webapp.getComponentTemplateItems().put(key, c);
		}
		w.end();
		return c;
	}
}
