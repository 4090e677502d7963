/*
 * Fills four fields from SAX callbacks: the root element's vc-license attribute sets the flag, and
 * the text of the url, username and password elements is gathered in a buffer between their start
 * and end tags.
 */
package ch.dunes.model.license;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

import ch.dunes.util.xml.BasicXmlReader;

/**
 * Reads the licence settings file (conf/license.xml):
 * &lt;license-config vc-license="true"&gt;&lt;url&gt;..&lt;/url&gt;&lt;username&gt;..&lt;/username&gt;&lt;password&gt;..&lt;/password&gt;&lt;/license-config&gt;,
 * the password kept encrypted as written.
 */
public class LicenseXmlLoader extends BasicXmlReader {

	private boolean vcLicense;

	private String url;

	private String username;

	private String password;

	private StringBuffer text;

	public boolean isVcLicense() {
		return vcLicense;
	}

	public String getUrl() {
		return url;
	}

	public String getUsername() {
		return username;
	}

	public String getPassword() {
		return password;
	}

	protected void preProcessDocument() throws SAXException {
		// Clears the results of an earlier parse, so one loader can read a file again.
		vcLicense = false;
		url = null;
		username = null;
		password = null;
	}

	protected void postProcessDocument() throws SAXException {
		text = null;
	}

	protected void processStartElement(String localName, Attributes atts) throws SAXException {
		if (localName.equals("license-config")) {
			// Boolean.valueOf is true only for "true" in any case; a missing attribute gives
			// false.
			vcLicense = Boolean.valueOf(atts.getValue("vc-license")).booleanValue();
		} else if (localName.equals("url") || localName.equals("username") || localName.equals("password")) {
			// A fresh buffer per element keeps text of one element out of the next.
			text = new StringBuffer();
		}
	}

	protected void processEndElement(String localName) throws SAXException {
		// Text outside the three elements is not gathered, and end tags that arrive with no buffer
		// open are ignored.
		if (text == null) {
			return;
		}
		if (localName.equals("url")) {
			url = text.toString().trim();
		} else if (localName.equals("username")) {
			username = text.toString().trim();
		} else if (localName.equals("password")) {
			password = text.toString().trim();
		}
		text = null;
	}

	public void characters(char[] ch, int start, int length) throws SAXException {
		if (text != null) {
			text.append(ch, start, length);
		}
	}
}
