/*
 * Finds the most specific localized variant of a named resource that the resources connector
 * reports as present for the given webview, and returns its name and locale, or null when no
 * variant exists.
 */
package ch.dunes.web.webview.engine;

import ch.dunes.model.webview.WebView;
import ch.dunes.web.webview.WebviewHelper;

import java.util.Locale;

import org.apache.hivemind.util.LocalizedNameGenerator;
import org.apache.hivemind.util.LocalizedResource;

public class LocalizedWebviewResourceFinder {
    
	public LocalizedResource resolve(final String name, final Locale locale, WebView webview) {
        IResourcesConnector resourcesConnector = WebviewHelper.getResourcesConnector();
       
        // The last dot splits the name from its extension, so "a.b.html" gives basename "a.b" and
        // extension ".html"; a name with no dot gets an empty extension.
        int ix = name.lastIndexOf('.');

        String basename;
        String extension;

        if (ix >= 0) {
            basename = name.substring(0, ix);
            extension = name.substring(ix);

        } else {
            basename = name;
            extension = "";
        }


        LocalizedNameGenerator g = new LocalizedNameGenerator(basename, locale, extension);

        while (g.more()) {
            String localizedName = g.next();

            if (resourcesConnector.isItemExist(localizedName, webview)) 
                return new LocalizedResource(localizedName, g.getCurrentLocale());
        }

        return null;
    }
	
}
