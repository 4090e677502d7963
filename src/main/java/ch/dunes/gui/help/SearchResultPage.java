/*
 * Wraps an existing help page's HTML document together with a list of search-hit ranges. It adds
 * the hit count to the title and, when shown in an editor pane, highlights every hit and moves the
 * caret to the first one.
 */
package ch.dunes.gui.help;

import java.awt.Color;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.swing.JEditorPane;
import javax.swing.text.BadLocationException;
import javax.swing.text.html.HTMLDocument;

public class SearchResultPage extends HtmlHelpPage {
    private static final String HIGHTLIGHT_START = "<span style='background-color: #FFFF00'>";
    private static final String HIGHTLIGHT_END = "</span>";
    /**
     * Holds Range objects only, because highlight casts each element to Range.
     */
    private List occurrences = new Vector();


    /**
     * Shares the given page's document, so Range offsets found in that page match this page's
     * text; the hits are copied into this page's own list.
     */
    public SearchResultPage(HelpPage page, List occurrenz) {
        document = (HTMLDocument) page.getDocument();
        occurrences.addAll(occurrenz);
    }

    @Override
    public String getTitle() {
        String title = super.getTitle();

        // A title of Intro with three hits becomes Intro [3].
        return title + " [" + occurrences.size() + "]";
    }

    @Override
    protected void loadContent() {
        super.loadContent();
    }

  

    @Override
    public void highlight(JEditorPane editorPane) {
        try {
            Iterator iterator = occurrences.iterator();

            while (iterator.hasNext()) {
                Range occurrence = (Range) iterator.next();
                int start = occurrence.start;
                int length = occurrence.end - occurrence.start;
                // A Range(10, 15) highlights the five characters from offset 10 up to 15.
                editorPane.getHighlighter().addHighlight(start, start + length, SearchHighlighter.getDefault());
                editorPane.setSelectedTextColor(Color.black);
            }
        } catch (BadLocationException e) {
            // kann eigentlich nicht vorkommen
        }

        // Placing the caret at the first hit brings it into view; with no hits the caret is left
        // where it was.
        if (occurrences.size() > 0) {
            Range occurrence = (Range) occurrences.get(0);
            editorPane.setCaretPosition(occurrence.start);
        }
    }

    public static class Range {
        public int start, end;

        public Range(int start, int end) {
            this.start = start;
            this.end = end;
        }
    }
}
