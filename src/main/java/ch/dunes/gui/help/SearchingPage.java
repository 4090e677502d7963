/*
 * Help page that only shows a localized SEARCHING title over an empty HTML document; it has no
 * URL, finds no occurrences and ignores sub-page changes, invalidation and highlighting.
 */
package ch.dunes.gui.help;

import ch.dunes.util.Localizator;

import java.net.URL;
import java.util.List;
import java.util.Vector;

import javax.swing.JEditorPane;
import javax.swing.text.Document;
import javax.swing.text.html.HTMLDocument;

public class SearchingPage implements HelpPage {
    /**
     * Strings are read through DunesHelpPanel's class loader from the ch/dunes/gui/help/HelpPanel
     * resource base.
     */
    protected static Localizator _localizator = new Localizator(DunesHelpPanel.class.getClassLoader(), "ch/dunes/gui/help/HelpPanel");
    private HTMLDocument document = new HTMLDocument();
    private Vector sub = new Vector();

    public String getTitle() {
        return _localizator.getResourceString("SEARCHING");
    }

    public Document getDocument() {
        return document;
    }

    public URL getUrl() {
        return null;
    }

    public void invalidate() {
    }

    public List findOccurrence(String word, boolean caseSensitive, boolean isSingleWord) {
        // Returns null rather than an empty list.
        return null;
    }

    public void addSubPage(HelpPage page) {
    }

    public void removeSubPage(HelpPage page) {
    }

    public List subPages() {
        return sub;
    }

    public void highlight(JEditorPane editorPane) {
    }
}
