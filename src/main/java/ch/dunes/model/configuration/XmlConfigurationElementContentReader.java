/*
 * Parses the XML written by XmlConfigurationElementContentWriter back into a ConfigurationElement.
 * The start-tag, end-tag and characters callbacks below share state through instance fields: an
 * open attribute, a text buffer and the element header values. readFromXml builds a new element
 * and has fillConfigurationElement run parseWithContent, which fills those fields. It then copies
 * the header values onto the element and keeps the raw XML as the element's content. Because all
 * parse state lives in fields, a single instance should not parse two documents at once.
 */
package ch.dunes.model.configuration;

import ch.dunes.io.UnicodeHelper;
import ch.dunes.model.Attribute;
import ch.dunes.model.XmlModelReader;
import ch.dunes.util.xml.BasicXmlReader;

import java.io.IOException;
import java.util.Vector;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class XmlConfigurationElementContentReader extends BasicXmlReader
		implements XmlModelReader {

	/**
	 * Header values: id and version come from the config-element start tag, and the name and
	 * description come from the text of display-name and description; readFromXml copies them onto
	 * the element it builds.
	 */
	private String elementId;
	private String elementVersion;
	private String elementName;
	private String elementDescription;

	/**
	 * Replaced by a new vector at each atts start tag; each closing att appends currentAttribute
	 * to it.
	 */
	private Vector<Attribute> attributes;
	/**
	 * Set at an att start tag and cleared at its end, so it is non-null only inside an att; this
	 * is how description text gets routed to the attribute instead of the element.
	 */
	private Attribute currentAttribute;
	/**
	 * Replaced by a new buffer at each value, description or display-name start tag; characters
	 * appends to it only while it is non-null.
	 */
	private StringBuffer readingBuffer;

	/**
	 * True when the value tag's encoded attribute is true or y, ignoring case. For example
	 * encoded='y' gives true, while encoded='n' or no attribute gives false.
	 */
	private boolean bufferEncoded;

	/**
	 * With null content nothing is parsed and configElement is left as it was. If the XML has no
	 * atts tag, the attributes field keeps whatever it held before, which is null on a new reader.
	 */
	public void fillConfigurationElement(ConfigurationElement configElement,
			String xmlCfgElementContent) {
		if (xmlCfgElementContent != null) {
			parseWithContent(xmlCfgElementContent);
			configElement.setAttributes(attributes);
		}
	}

	@Override
	protected void preProcessDocument() throws SAXException {

	}

	@Override
	protected void postProcessDocument() throws SAXException {

	}

	@Override
	protected void processStartElement(String rawName, Attributes attributes)
			throws SAXException {
		// ATTRIBUTES
		if (rawName.equals("atts")) {
            // A new vector per atts tag, so attributes from an earlier parse by this instance are
            // not carried into this one.
            this.attributes = new Vector<Attribute>();
		} else if (rawName.equals("config-element")) {
			// parse the id and version if they are set
			this.elementId = attributes.getValue("id");
			this.elementVersion = attributes.getValue("version");
		} else if (rawName.equals("att")) {
			// parse attribute name and type
			String attributeType = attributes.getValue("type");
			String attributeName = attributes.getValue("name");
			String readonly = attributes.getValue("read-only");
			// Name and type are passed on as read; an XML attribute that is missing comes back
			// from getValue as null.
			this.currentAttribute = new Attribute(attributeName, attributeType);
			// Boolean.parseBoolean returns true only for "true", ignoring case, and does not
			// throw, so read-only='yes' gives false. When read-only is absent, setReadOnly is
			// never called and the Attribute keeps its own default.
			if (readonly != null) {
				try {
					currentAttribute.setReadOnly(Boolean
							.parseBoolean(readonly));
				} catch (Exception ex) {
					currentAttribute.setReadOnly(false);
				}
			}
		} else if (rawName.equals("value")) {
			String encoded = attributes.getValue("encoded");
			// the writer marks encoded values with 'y'
			if (encoded != null && (encoded.equalsIgnoreCase("true") || encoded.equalsIgnoreCase("y"))) {
				bufferEncoded = true;
			} else {
				bufferEncoded = false;
			}
			// start reading the attribute value (characters will follow
			// after...)
			readingBuffer = new StringBuffer();
		}
		// STRING VALUE AND DESCRIPTION
		else if (rawName.equals("description")) {
			// reading a description (for element or attribute)
			readingBuffer = new StringBuffer();
		} else if (rawName.equals("display-name")) {
			// reading the display name of the element
			readingBuffer = new StringBuffer();
		}
	}

	@Override
	protected void processEndElement(String rawName) throws SAXException {
		// ATTRIBUTES
		if (rawName.equals("att")) {
			// end of the attribute, add it to the local vector
			attributes.add(currentAttribute);
			// Clearing the open attribute sends any later description to the element instead.
			currentAttribute = null;
		} else if (rawName.equals("value")) {
			// text for this, value has been read
			if (readingBuffer != null && readingBuffer.length() > 0) {
				String rawString = readingBuffer.toString();
				if (bufferEncoded) {
					try {
						// Only values flagged as encoded are decoded. A decode failure becomes a
						// SAXException, which ends the parse.
						rawString = UnicodeHelper.decodeString(rawString);
					} catch (IOException ex) {
						throw new SAXException(
								"Unable to decode attribute value, reason : "
										+ ex.getMessage());
					}
				}
				if (currentAttribute != null) {
					currentAttribute.setValueAsString(rawString);
				}
			}
		}
		// STRING VALUES
		else if (rawName.equals("description")) {
			// end of the description
			if (readingBuffer != null && readingBuffer.length() > 0) {
				String description = readingBuffer.toString();
				// Inside an att the description belongs to that attribute; otherwise it belongs to
				// the element. The writer puts the element description before atts, where
				// currentAttribute is still null.
				if (currentAttribute != null) {
					currentAttribute.setDescription(description);
				} else {
					this.elementDescription = description;
				}
			}
			// Dropping the buffer stops text between later tags from being collected.
			readingBuffer = null;

		} else if (rawName.equals("display-name")) {
			// end of the display name
			if (readingBuffer != null && readingBuffer.length() > 0) {
				this.elementName = readingBuffer.toString();
			}
			readingBuffer = null;
		}
	}

	/**
	 * initContent runs before the parse so that getConfigurationElementContent has content on
	 * which to store the raw XML. With null input nothing is parsed, and the header fields keep
	 * whatever they held before.
	 */
	public Object readFromXml(String result) {
		ConfigurationElement element = new ConfigurationElement(null, null);
		element.initContent();
		fillConfigurationElement(element, result);
		element.setName(elementName);
		element.setVersion(elementVersion);
		element.setId(elementId);
		element.setDescription(elementDescription);
		element.getConfigurationElementContent().setXmlContent(result);
		return element;
	}

	/**
	 * Always returns null, as does getExportedVersion.
	 */
	public String getExportedId() {
		return null;
	}

	public String getExportedVersion() {
		return null;
	}

	@Override
	public void characters(char ch[], int start, int length)
			throws SAXException {
		// A SAX parser may deliver one text node in several chunks, so each chunk is appended
		// instead of replacing the buffer.
		if (readingBuffer != null) {
			readingBuffer.append(ch, start, length);
		}
	}

	/**
	 * Round-trip demo: writes three attributes with the writer, reads them back and prints each
	 * name and type.
	 */
	public static void main(String[] args) {
		try {
			ConfigurationElement ce = new ConfigurationElement(null);
			Vector<Attribute> atts = new Vector<Attribute>();
			Attribute a = null;
			a = new Attribute("att1", "string", "blabla");
			atts.add(a);
			a = new Attribute("att2", "boolean", "true");
			atts.add(a);
			a = new Attribute("att3", "number", "12");
			atts.add(a);
			ce.setAttributes(atts);
			String strResult = new XmlConfigurationElementContentWriter(true)
					.writeAsXml(ce);

			XmlConfigurationElementContentReader reader = new XmlConfigurationElementContentReader();
			ce = (ConfigurationElement) reader.readFromXml(strResult);
			for (Attribute attr : ce.getAttributes()) {
				System.out.println("Name:'" + attr.getName() + "' - Type:'"
						+ attr.getType() + "'");
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * These getters return the values from the most recent parse by this instance.
	 */
	public String getElementDescription() {
		return elementDescription;
	}

	public String getElementId() {
		return elementId;
	}

	public String getElementName() {
		return elementName;
	}

	public String getElementVersion() {
		return elementVersion;
	}
}
