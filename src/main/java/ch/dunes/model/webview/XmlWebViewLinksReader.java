/*
 * Parses a links XML document into WebViewLinkDunesObject links through the SAX callbacks of
 * BasicXmlReader. A link start tag builds the current link from its attributes and opens a text
 * buffer. Character data appends to that buffer only while it is open. The matching end tag stores
 * the buffered text as the link's value and adds the link. Results gather in one vector for the
 * reader's whole life, so parsing twice with one instance adds to the earlier links.
 */
package ch.dunes.model.webview;

import ch.dunes.util.xml.BasicXmlReader;

import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.jboss.logging.Logger;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class XmlWebViewLinksReader
	extends BasicXmlReader
{

	private Vector<WebViewLink> webViewLinks = new Vector<WebViewLink>();
	private StringBuffer readingBuffer;
	private WebViewLink currWebViewLink;
	private boolean loadingOldStyle;

	protected void processStartElement(String tagName, Attributes atts) throws SAXException {
		// Tag names are matched ignoring case.
		if(tagName.equalsIgnoreCase("link")) {
			if(atts != null) {
				String type = atts.getValue("type");
				String objType = atts.getValue("object-type");
				String linkName = atts.getValue("name");
				String confId = atts.getValue("conf-id");
				String confKey = atts.getValue("conf-key");

				// compatibility
				if(type.equals("DunesObject")) {
					// The old format uses type DunesObject and keeps the real object type in
					// object-type, while newer documents put the object type directly in type.
					// Both formats produce the same link class.
					currWebViewLink = new WebViewLinkDunesObject(linkName, objType);
					this.loadingOldStyle = true;
				} else {
					currWebViewLink = new WebViewLinkDunesObject(linkName, type);
					this.loadingOldStyle = false;
				}

				// Only conf-id decides whether a configuration reference is set. conf-key is
				// passed along even when it is absent.
				if(confId != null) {
					currWebViewLink.setConfigurationReferenceId(confId, confKey);
				}
			}
			// The buffer exists only between a link's start and end tags, so text elsewhere in the
			// document is ignored.
			readingBuffer = new StringBuffer();
		}
	}

	protected void processEndElement(String tagName) throws SAXException {
		if(tagName.equalsIgnoreCase("link")) {
			// The value is the text exactly as delivered, CDATA included and untrimmed.
			String value = readingBuffer.toString();
			currWebViewLink.setValueAsString(value);
			webViewLinks.add(currWebViewLink);
			// Clearing the buffer stops characters from collecting text until the next link
			// starts.
			readingBuffer = null;
		}
	}

	protected void postProcessDocument() throws SAXException {
	}

	protected void preProcessDocument() throws SAXException {
	}

	public void characters(char[] ch, int start, int length) throws SAXException {
		if(readingBuffer != null) {
			// SAX may deliver one text node in several chunks, which is why text is appended
			// rather than assigned.
			readingBuffer.append(ch, start, length);
		}
	}

	/**
	 * Construct WebViewLinks vector from xml content.
	 * 
	 * @param xmlWebViewLinks
	 *            a String representing the XML to read
	 * @return A Vector of WebViewLinks
	 */
	public Vector<WebViewLink> loadFromXmlContent(String xmlWebViewLinks) {
		// A result of -1 means parsing failed. The error is logged as a warning, and links
		// completed before the failure are still returned.
		int result = parseWithContent(xmlWebViewLinks);
		if(result == -1) {
			Logger.getLogger(this.getClass()).warn("Error while parsing webview", getError());
		}
		return webViewLinks;
	}

	/**
	 * Read the web view links from xml content and set them on the web view.
	 * 
	 * @param webView
	 *            The web view
	 * @param xmlWebViewLinks
	 *            a String representing the XML to read
	 */
	public void loadWebViewLinksFromDBContent(WebView webView, String xmlWebViewLinks) {
		// Replaces the web view's links with whatever was parsed, which is an empty vector when
		// nothing matched.
		webView.setWebViewLinks(loadFromXmlContent(xmlWebViewLinks));
	}

	/**
	 * Small demo that parses three old-style links from inline XML and prints each link's name and
	 * value.
	 */
	public static void main(String[] args) {
		try {
			XmlWebViewLinksReader reader = new XmlWebViewLinksReader();

			Vector v = reader
					.loadFromXmlContent("<web-view-links><link name=\"link1\" type=\"DunesObject\">"
							+ "<![CDATA[dunes://service.vendor.example/Workflow?id='858080808080808080808080808080808780808001132238490718723a662753a'&dunesName='Workflow']]>"
							+ "</link><link name=\"link2\" type=\"DunesObject\">"
							+ "<![CDATA[dunes://service.vendor.example/Workflow?id='858080808080808080808080808080808780808001132238490718723a662753a'&dunesName='Workflow']]>"
							+ "</link><link name=\"link3\" type=\"DunesObject\">"
							+ "<![CDATA[dunes://service.vendor.example/Workflow?id='858080808080808080808080808080808780808001132238490718723a662753a'&dunesName='Workflow']]>"
							+ "</link></web-view-links>");

			System.out.println("Links:");
			if(v != null) {
				Iterator i = v.iterator();
				while(i.hasNext()) {
					WebViewLink l = (WebViewLink)i.next();
					System.out.println("\tLink name:'" + l.getName() + "' - uri:'" + l.getStringValue() + "'");
				}
			}

		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns the internal vector itself. WebViewUnarchiver passes it on to the WebView without
	 * copying.
	 */
	public List<WebViewLink> getLinks(){
		return webViewLinks;
	}
}
