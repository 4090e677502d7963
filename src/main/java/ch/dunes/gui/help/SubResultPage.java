/*
 * Presents one search hit inside a parent help page as a page of its own. It reads the parent's
 * document and URL, and takes its title from the start of the paragraph that holds the hit. When
 * shown, it highlights the hit and puts the caret on it; it has no occurrences or sub-pages of its
 * own.
 */
package ch.dunes.gui.help;

import java.net.URL;
import java.util.List;

import javax.swing.JEditorPane;
import javax.swing.text.AbstractDocument;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.html.HTMLDocument;

public class SubResultPage implements HelpPage {


    private HelpPage parentPage;
    /**
     * Offsets into the parent's document: locationStart picks the paragraph for the title, and
     * both offsets bound the highlight.
     */
    private int locationStart;
    private int locationEnd;

    public SubResultPage(HelpPage parent, int locationStart, int locationEnd) {
        this.parentPage = parent;
        this.locationStart = locationStart;
        this.locationEnd = locationEnd;
    }

    public String getTitle() {
        // Titel (maximal 20 Zeichen) vom Absatz zurückgeben
        AbstractDocument.AbstractElement elem = (AbstractDocument.AbstractElement) ((HTMLDocument) getDocument()).getParagraphElement(locationStart);

        int start = elem.getStartOffset();
        int end = elem.getEndOffset();

        String s = "";
        try {
            s = getDocument().getText(start, end - start);
            // Longer paragraphs are cut to 20 characters plus "...", so a 50-character paragraph
            // yields a 23-character title.
            if (s.length() > 20)
                s = s.substring(0, 20) + "...";
        } catch (BadLocationException e) {
            e.printStackTrace();
        }
        // After a BadLocationException the title stays empty.
        return s;
    }

    public Document getDocument() {
        return parentPage.getDocument();
    }

    public URL getUrl() {
        return parentPage.getUrl();
    }


    public List findOccurrence(String word, boolean caseSensitive, boolean isSingleWord) {
        return null;
    }

    public void addSubPage(HelpPage page) {
    }

    public void removeSubPage(HelpPage page) {
    }

    public List subPages() {
        return null;
    }

    public void highlight(JEditorPane editorPane) {
        try {
            // A BadLocationException from the highlighter is ignored, and the caret still moves to
            // locationStart.
            editorPane.getHighlighter().addHighlight(locationStart, locationEnd, SearchHighlighter.getDefault());
        } catch (BadLocationException e) {
        }
        editorPane.setCaretPosition(locationStart);
    }

    public void invalidate() {
    }
}
