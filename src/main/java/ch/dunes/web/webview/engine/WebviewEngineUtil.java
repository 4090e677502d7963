/*
 * Builds ordered lists of path prefixes under which templates and page specifications are looked
 * up among webview items. TemplateSourceDelegate appends the template name to each prefix and
 * keeps the first item that exists, so list order sets precedence.
 */
package ch.dunes.web.webview.engine;

import java.util.ArrayList;

import org.jboss.logging.Logger;

public class WebviewEngineUtil
{

	public static final Logger log = Logger.getLogger(WebviewEngineUtil.class);

	/**
	 * For "lib" the candidates are "system/lib/pages/templates/", "system/lib/pages/",
	 * "system/lib_" and "system/templates/lib_". The last two are name prefixes, for example
	 * "system/lib_Home.html".
	 */
	public static ArrayList<String> getPossiblePathsForPageTemplate(String libraryPrefix)
	{
		ArrayList<String> itemPaths = new ArrayList<String>();
		itemPaths.add("system/" + libraryPrefix + "/" + "pages" + "/" + "templates" + "/");
		itemPaths.add("system/" + libraryPrefix + "/" + "pages" + "/");
		itemPaths.add("system/" + libraryPrefix + "_");
		itemPaths.add("system/templates/" + libraryPrefix + "_");
		return itemPaths;
	}

	/**
	 * Same four-step order as for pages, with "components" folders and the "components/" root in
	 * place of "system/".
	 */
	public static ArrayList<String> getPossiblePathsForComponentTemplate(String libraryPrefix)
	{
		ArrayList<String> itemPaths = new ArrayList<String>();
		itemPaths.add("system/" + libraryPrefix + "/" + "components" + "/" + "templates" + "/");
		itemPaths.add("system/" + libraryPrefix + "/" + "components" + "/");
		itemPaths.add("components/" + libraryPrefix + "_");
		itemPaths.add("components/templates/" + libraryPrefix + "_");
		return itemPaths;
	}

	/**
	 * Application components are searched directly in "components/" first, then in its
	 * "templates/" subfolder.
	 */
	public static ArrayList<String> getPossiblePathsForComponentTemplate()
	{
		ArrayList<String> itemPaths = new ArrayList<String>();
		itemPaths.add("components/");
		itemPaths.add("components/templates/");
		return itemPaths;
	}
	
	/**
	 * Page specifications are sought in the library folder first, then as "system/" plus the
	 * prefix and an underscore before the file name.
	 */
	public static ArrayList<String> getPossiblePathsForPageSpecification(String libraryPrefix)
	{
		ArrayList<String> itemPaths = new ArrayList<String>();
		itemPaths.add("system/" + libraryPrefix + "/");
		itemPaths.add("system/" + libraryPrefix + "_");
		return itemPaths;
	}

}
