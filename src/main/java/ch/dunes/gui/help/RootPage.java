/*
 * Serves as the invisible top node of a help tree. It holds only an ordered list of child pages
 * and an empty plain document, has no URL and reports no search hits. Its children are the books
 * or search results shown beneath it.
 */
package ch.dunes.gui.help;

import java.net.URL;
import java.util.List;
import java.util.Vector;

import javax.swing.JEditorPane;
import javax.swing.text.Document;
import javax.swing.text.PlainDocument;

/**
 * Represent Root help page
 */

public class RootPage implements HelpPage {
	private Document	rootDoc = new PlainDocument();
	private Vector		subpages = new Vector();

	public String getHelpPath() {
		return "/";
	}

	public String getTitle() {
		return "ROOT_HELP_PAGE";
	}

	public Document getDocument() {
		return rootDoc;
	}

	public void invalidate() {
	}

	public void addSubPage(HelpPage page) {
		this.subpages.add(page);
	}

	public void removeSubPage(HelpPage page) {
		this.subpages.remove(page);
	}

	public List subPages() {
		return this.subpages;
	}

	public URL getUrl() {
		return null;
	}

	/**
	 * Returning null means no hits; the search helper never searches the root in any case.
	 */
	public List findOccurrence(String s, boolean wholeWordOnly, boolean matchCase) {
		return null;
	}

	public void highlight(JEditorPane helpDisplayPane) {
	}
}
