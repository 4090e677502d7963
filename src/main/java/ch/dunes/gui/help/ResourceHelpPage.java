/*
 * Turns a class-path resource into a help page by looking it up through a class loader and passing
 * the resulting URL to setUrl. A resource that is not found leaves the page without a URL.
 */
package ch.dunes.gui.help;

/**
 * Represent a help page from a resource path
 */

public class ResourceHelpPage extends HtmlHelpPage {
	public ResourceHelpPage(String relativeClassResourcePath) {
		this(relativeClassResourcePath, null);
	}

	public ResourceHelpPage(String relativeClassResourcePath, Class zeClass) {
		super();

		// use given class class loader first or current one
		ClassLoader cl = this.getClass().getClassLoader();
		// The given class's loader is preferred. A class reporting a null loader, as classes from
		// the bootstrap loader do, falls back to this class's own loader.
		if(zeClass != null && zeClass.getClassLoader() != null)
			cl = zeClass.getClassLoader();

		super.setUrl(cl.getResource(relativeClassResourcePath));
	}
}
