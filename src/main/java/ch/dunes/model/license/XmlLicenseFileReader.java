/*
 * Rebuilds LicenseElement objects from the XML that XmlLicenseFileWriter produces, as a SAX
 * handler that compares the uri argument with tag names. A license start tag creates the current
 * element. Each child field's start tag opens a text buffer that characters() fills, and its end
 * tag copies the text into the element. The license end tag appends the element to the list that
 * getLicenseElements returns, so child tags must appear inside a license element.
 */
package ch.dunes.model.license;

import ch.dunes.util.xml.BasicXmlReader;

import java.util.Collection;
import java.util.Vector;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class XmlLicenseFileReader extends BasicXmlReader{
	
	private LicenseElement currentLicense;
	private Vector<LicenseElement> licenses = new Vector<LicenseElement>();
	private StringBuffer buffer;
	/**
	 * Decoder attribute of the latest license-string tag; only the value DunesGen1 makes the
	 * reader decrypt the string.
	 */
	private String licenseDecoderTag;
	

	@Override
	protected void postProcessDocument() throws SAXException {
	}

	@Override
	protected void preProcessDocument() throws SAXException {
	}

	@Override
	protected void processEndElement(String uri) throws SAXException {

		if("license".equals(uri)) {
			licenses.add(currentLicense);
			currentLicense = null;
		} else if ("license-owner".equals(uri)) {
			currentLicense.setOwner(dumpReadingBuffer());
		} else if ("target-plugin".equals(uri)) {
			currentLicense.setPluginTarget(dumpReadingBuffer());
		} else if ("license-string".equals(uri)) {
			currentLicense.setLicenseString(dumpReadingBuffer());
			// readLicenseString sets the element's properties and generates a description only if
			// none was read; the writer puts description before license-string, so a stored
			// description is kept.
			if ("DunesGen1".equals(licenseDecoderTag)) {
				try {
					GenericLicenseManager.readLicenseString(currentLicense);
				} catch (Exception ex) {
					// Any decoding failure aborts the whole parse as a SAXException carrying only
					// the message.
					throw new SAXException("Unable to decode license string, reader : " + ex.getMessage());
				}
			}
		} else if ("description".equals(uri)) {
			currentLicense.setLicenseDescription(dumpReadingBuffer());
		}
		
	}

	@Override
	protected void processStartElement(String uri, Attributes att)
			throws SAXException {
		
		if("license".equals(uri)) {
			currentLicense = new LicenseElement();
		} else if ("license-owner".equals(uri)) {
			startReadingBuffer();
		} else if ("target-plugin".equals(uri)) {
			startReadingBuffer();
		} else if ("license-string".equals(uri)) {
			licenseDecoderTag = att.getValue("decoder");
			startReadingBuffer();
		} else if ("description".equals(uri)) {
			startReadingBuffer();
		}
		
		
	}
	
	private void startReadingBuffer() {
		buffer = new StringBuffer();
	}
	
	/**
	 * Hands the text out once and clears the buffer, so characters outside a field are dropped; an
	 * end tag with no open buffer yields null.
	 */
	private String dumpReadingBuffer() {
		if(buffer != null) {
			String result = buffer.toString();
			buffer = null;
			return result;
		} else {
			return null;
		}
	}

	@Override
	public void characters(char buf[], int offset, int len) throws SAXException {
		// SAX may split one text node over several calls, so the pieces are appended rather than
		// assigned.
		if(this.buffer != null) buffer.append(buf, offset, len);
	}

	public Collection<LicenseElement> getLicenseElements() {
		return licenses;
	}

}
