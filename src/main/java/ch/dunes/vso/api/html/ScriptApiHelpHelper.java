package ch.dunes.vso.api.html;

import ch.dunes.gui.help.HelpBook;
import ch.dunes.gui.help.PagesModel;
import ch.dunes.scripting.api.EnumerationDescription;
import ch.dunes.scripting.api.ObjectDescription;
import ch.dunes.scripting.api.SDKModule;
import ch.dunes.scripting.api.StringSetDescription;
import ch.dunes.vso.api.view.ApiDatasource;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Names the help pages of the scripting API and builds the "Scripting API" help book from the
 * default API datasource: one page per object, enumeration or string set, and SDK module.
 */
public class ScriptApiHelpHelper {

	public static final String API_BOOK_NAME = "Scripting API";

	/**
	 * Pages are addressed under this base; they are generated, never read from it.
	 */
	private static final String BASE_URL = "file:/scripting-api/";

	/**
	 * Module pages built last time, by module name; reloadModules drops them so they are rebuilt.
	 */
	private static final Hashtable<String, ScriptApiHelpPage> modulePages = new Hashtable<String, ScriptApiHelpPage>();

	public static String getObjectUrl(String name) {
		return BASE_URL + "objects/" + name + ".html";
	}

	public static String getEnumerationUrl(String name) {
		return BASE_URL + "enumerations/" + name + ".html";
	}

	public static String getStringSetUrl(String name) {
		return BASE_URL + "stringsets/" + name + ".html";
	}

	public static String getSDKModuleForUri(String name) {
		return BASE_URL + "modules/" + name + ".html";
	}

	/**
	 * Forgets the SDK module pages, so the next book definition reads the modules again.
	 */
	public static synchronized void reloadModules() {
		modulePages.clear();
	}

	/**
	 * Builds the book from the current datasource and puts it in the common help model, replacing
	 * the previous one.
	 */
	public static synchronized void defineScriptingApiBook() {
		ApiDatasource datasource = ApiDatasource.getDefaultApiDatasource();
		HelpBook book = new HelpBook(API_BOOK_NAME, BASE_URL);
		StringBuffer index = new StringBuffer();
		index.append("<HEAD><TITLE>" + API_BOOK_NAME + "</TITLE><HEAD><BODY><H1>" + API_BOOK_NAME + "</H1><UL>");

		for (ObjectDescription object : new Vector<ObjectDescription>(datasource.getAllObjects())) {
			book.addSubPage(new ScriptApiHelpPage(object));
			index.append("<LI><a href='" + getObjectUrl(object.getName()) + "'>" + object.getDisplayName() + "</a></LI>");
		}
		for (EnumerationDescription enumeration : new Vector<EnumerationDescription>(datasource.getAllEnumerations())) {
			book.addSubPage(new ScriptApiHelpPage(enumeration));
			String url = (enumeration instanceof StringSetDescription) ? getStringSetUrl(enumeration.getName())
					: getEnumerationUrl(enumeration.getName());
			index.append("<LI><a href='" + url + "'>" + enumeration.getDisplayName() + "</a></LI>");
		}
		for (SDKModule module : new Vector<SDKModule>(datasource.getAllSKDModules())) {
			ScriptApiHelpPage page = modulePages.get(module.getName());
			if (page == null) {
				page = new ScriptApiHelpPage(module);
				modulePages.put(module.getName(), page);
			}
			book.addSubPage(page);
			index.append("<LI><a href='" + getSDKModuleForUri(module.getName()) + "'>" + module.getDisplayName() + "</a></LI>");
		}
		index.append("</UL></BODY>");
		book.setContent(index.toString());
		PagesModel.getCommonHelpModel().addBook(book);
	}
}
