/*
 * Represents an HTML help page addressed by a URL. The page is parsed lazily into an HTMLDocument
 * the first time getDocument is called and kept until invalidate clears it. Content can also be
 * given directly as a string through setContent. Each page owns an ordered list of child pages
 * that PagesModel exposes as tree children, and findOccurrence walks the parsed element tree to
 * report where a string appears, as document offset ranges.
 */
package ch.dunes.gui.help;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;
import java.util.Vector;

import javax.swing.JEditorPane;
import javax.swing.text.AbstractDocument;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.Element;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.HTMLEditorKit;

/**
 * Represent a help page
 */

public class HtmlHelpPage implements HelpPage {
	/**
	 * setUrl stores this without the # reference, while the URL constructor stores it as given.
	 */
	private URL							url;
	private String						pathComponent;

	private HTMLEditorKit			htmlKit = null;
	/**
	 * Null until loaded; getDocument parses on demand whenever this is null.
	 */
	protected HTMLDocument		document;
	/**
	 * Child pages in display order. subPages returns this list itself, and callers add to and
	 * remove from it directly.
	 */
	private Vector						subpages = new Vector();

	/**
	 * Default ctor
	 */

	public HtmlHelpPage() {
		initialize();
	}

	/**
	 * url ctor
	 */

	public HtmlHelpPage(URL url) {
		this.url = url;
		initialize();
	}

	/**
	 * Initialize html page properties after having set the URL
	 */

	protected void initialize() {
		htmlKit = new HTMLEditorKit();
	}

	/**
	 * Return the title of the HTML page
	 */

	public String getTitle() {
		// The HTML kit stores the TITLE element as the document's title property; a page without
		// one shows "?".
		Document d = this.getDocument();
		Object o = (d != null) ? d.getProperty(Document.TitleProperty) : null;
		if(o != null)
			return o.toString();
		else
			return "?";
	}

	/**
	 * Return the document contained within the help page or null
	 */

	public Document getDocument() {
		// Parsing happens here on first access, so a page that is never shown or searched never
		// reads its URL. If loading fails, document stays null and the next call tries again.
		if(this.document == null)
			loadContent();

		return this.document;
	}

	public void setContent(String content) {
		try {
			StringReader sr = new StringReader(content);

			// A fresh kit and document replace any earlier content, so calling this again discards
			// the previous page.
			htmlKit = new HTMLEditorKit();
			this.document = (HTMLDocument) htmlKit.createDefaultDocument();
			// Tells the parser to ignore a charset given in a META tag; without it, such a tag can
			// stop the read with a changed-charset exception.
			this.document.putProperty("IgnoreCharsetDirective", new Boolean(true));
			htmlKit.read(sr, this.document, 0);
		} catch(Exception e) {
			e.printStackTrace();
			System.err.println("ERROR : " + e);
			StringWriter sw = new StringWriter();
			e.printStackTrace(new PrintWriter(sw));
			String message = sw.toString();
		}
	}

	/**
	 * Generate the document from url
	 */

	protected void loadContent() {
		InputStream istr = null;
		try {
			// A null or unreadable URL ends up in the catch block and leaves document null.
			istr = getUrl().openStream();

			htmlKit = new HTMLEditorKit();
			this.document = (HTMLDocument) htmlKit.createDefaultDocument();
			this.document.putProperty("IgnoreCharsetDirective", new Boolean(true));
			// Setting the base lets relative links and images resolve against the page's own
			// location.
			this.document.setBase(getUrl());
			htmlKit.read(istr, this.document, 0);
		} catch(Exception e) {
			e.printStackTrace();
			System.err.println("ERROR : " + e);
			StringWriter sw = new StringWriter();
			e.printStackTrace(new PrintWriter(sw));
			String message = sw.toString();
		} finally {
			if(istr != null) {
				try {
					istr.close();
				} catch(IOException ex) {
				}
			}
		}
	}

	/**
	 * Return the url pointing to this help page
	 */

	public URL getUrl() {
		return url;
	}

	/**
	 * Set the url to activate
	 */

	public void setUrl(URL url) {
		// get url main components without name references like
		// index.html#MYNAME AND SET HELP PAGE POINTER
		if(url != null) {
			// Backslashes become slashes so a Windows path gives a usable URL path. getPath
			// excludes the query and the # reference, so a URL with path /help/a.html and
			// reference Intro is stored with just the path.
			String path = url.getPath().replace('\\', '/');
			try {
				// reconstruct url point without name target
				URL u = new URL(url.getProtocol(), url.getHost(), url.getPort(), path);

				// resolve the pointer against an empty spec
				this.url = new URL(u, "");
			} catch(MalformedURLException e) {
				// A URL that cannot be rebuilt leaves the page with no URL, so loadContent will
				// fail.
				this.url = null;
			}
		} else
			this.url = null;
	}

	/**
	 * Force document to be recreated
	 */

	public void invalidate() {
		// The next getDocument reparses from the URL, so content given through setContent is lost
		// unless it is set again.
		this.document = null;
	}

	/**
	 * Subpage management
	 */

	public void addSubPage(HelpPage page) {
		subpages.add(page);
	}

	public void removeSubPage(HelpPage page) {
		subpages.remove(page);
	}

	public List subPages() {
		return subpages;
	}

	/**
	 * Return the current associated html editor kit
	 */

	protected HTMLEditorKit getHtmlEditorKit() {
		return this.htmlKit;
	}

	/**
	 * Find occurence of s inside page. Returns a list of Range pointing to the text.
	 * The s could be found in a textElement inside the html code.
	 */

	public List findOccurrence(String searched, boolean wholeWord, boolean matchCase) {
		
		// Always returns a list, empty when nothing matched or the document could not be read.
		Vector range = new Vector();
		
		try {
			HTMLDocument doc = (HTMLDocument) this.getDocument();
			_findOccurrence(doc, doc.getDefaultRootElement(), range, searched, wholeWord, matchCase);
		} catch(Exception e) {
			e.printStackTrace();
		}

		return range;
	}

	/**
	 * Recurses depth first through the element tree. At each leaf it adds at most one range: the
	 * first occurrence in that leaf's text, in document offsets.
	 */
	private void _findOccurrence(HTMLDocument doc, Element node, List range, String searched, boolean wholeWord, boolean matchCase) {
		int count = node.getElementCount();
		if(node instanceof AbstractDocument.LeafElement) {
			// get only leaf element, not taking attributes into account
			int start = node.getStartOffset();
			int len = node.getEndOffset() - start;

			try {
				boolean found = false;
				// Leaf text is read from the document model, so only rendered text can match,
				// never tags or attributes.
				String text = doc.getText(start, len);
				int pos=-1;
				
				if(text != null) {
					if(text.length() > 0) {
						String matchString = searched;
						
						// Both sides are lowered so that case is ignored.
						if(!matchCase) {
							text = text.toLowerCase();
							matchString = matchString.toLowerCase();
						}
						
						if(wholeWord) {
							text = text.replaceAll("[,.:;\n\r]"," ");
							pos = (" "+text+" ").indexOf(" "+matchString+" ");
							found = (pos != -1) ? true : false;
						} else {
							// Example: a leaf starting at offset 120 that holds "See Help",
							// searched for "help" without match case, gives index 4, so the range
							// is 124 to 128.
							pos = text.indexOf(matchString);
							found = (pos != -1) ? true : false;
						}
					}
					
					// Converts the leaf-relative index to a document offset; when nothing was
					// found the value is not used.
					pos = start + pos;
				}

				if(found)
					range.add(new SearchResultPage.Range(pos, pos + searched.length()));
			} catch(BadLocationException e) {
				e.printStackTrace();
			}
		} else {
			// Branch elements hold no text of their own, so only their children are visited.
			for(int i = 0; i < count; i++) {
				Element e = node.getElement(i);
				_findOccurrence(doc, e, range, searched, wholeWord, matchCase);
			}
		}
	}

	/**
	 * Highlighting is not supported by this page
	 */

	public void highlight(JEditorPane helpDisplayPane) {
	}
}
