package ch.dunes.gui.help;

import java.net.URL;
import java.util.List;

import javax.swing.JEditorPane;
import javax.swing.text.Document;

/**
 * A page of the help tree: its title, content document and address, its sub-pages, and the
 * search support (occurrences of a text and their highlighting).
 */
public interface HelpPage {
	public String getTitle();

	public Document getDocument();

	public URL getUrl();

	/**
	 * Drops what was loaded, so the content is read again when next needed.
	 */
	public void invalidate();

	/**
	 * @return the occurrences found (as SearchResultPage.Range), or null for none
	 */
	public List findOccurrence(String searched, boolean wholeWord, boolean matchCase);

	public void addSubPage(HelpPage page);

	public void removeSubPage(HelpPage page);

	public List subPages();

	/**
	 * Marks this page's search hits in the pane that shows it.
	 */
	public void highlight(JEditorPane helpDisplayPane);
}
