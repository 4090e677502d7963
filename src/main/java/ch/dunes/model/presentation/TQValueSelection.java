/*
 * Carries type qualifier values through the AWT clipboard as one XML string under a single custom
 * DataFlavor. The constructors serialize the values once with toXml, and getTransferData hands
 * that string back. fromXml parses it again with the nested SAX reader, which builds one
 * TypeQualifierValue per p-qual element and forwards nested elements and text to it.
 */
package ch.dunes.model.presentation;

import ch.dunes.model.type.TypeQualifierValue;
import ch.dunes.util.xml.BasicXmlReader;

import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;
import java.io.Serializable;
import java.util.Collection;
import java.util.Iterator;
import java.util.Vector;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * This class is used to allow clipboard support within the presentation
 */
public class TQValueSelection implements java.awt.datatransfer.Transferable,
		java.awt.datatransfer.ClipboardOwner, Serializable {

	private static final long serialVersionUID = 8L;

	public final static DataFlavor typeQualifierValueDataFlavor = new DataFlavor(
			TQValueSelection.class, "Dunes VS-O Presentation Attribute");

	private String xmlContent;

	/**
	 * A null array still yields an empty type-qualifiers wrapper, while the collection constructor
	 * leaves xmlContent null for null input.
	 */
	public TQValueSelection(TypeQualifierValue[] tqv) {
		super();
		Vector<TypeQualifierValue> v = new Vector<TypeQualifierValue>();
		if (tqv != null) {
			for (TypeQualifierValue t : tqv) {
				v.add(t);
			}
		}
		xmlContent = toXml(v);
	}

	public TQValueSelection(Collection<TypeQualifierValue> tqv) {
		super();
		// convert to xml
		if (tqv != null) {
			xmlContent = toXml(tqv);
		}
	}

	public DataFlavor[] getTransferDataFlavors() {
		return new DataFlavor[] { typeQualifierValueDataFlavor };
	}

	/**
	 * Flavors are compared by MIME type only.
	 */
	public boolean isDataFlavorSupported(DataFlavor flavor) {
		if (flavor.getMimeType().equals(
				typeQualifierValueDataFlavor.getMimeType())) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Each value appends its own XML; an empty collection gives only the opening and closing root
	 * tags.
	 */
	public static String toXml(Collection<TypeQualifierValue> list) {
		StringBuffer sb = new StringBuffer("<type-qualifiers>\n");
		Iterator iterator = list.iterator();
		while (iterator.hasNext()) {
			TypeQualifierValue tqv = (TypeQualifierValue) iterator.next();
			tqv.appendXml(sb);
		}
		sb.append("</type-qualifiers>");
		return sb.toString();
	}

	public static Vector<TypeQualifierValue> fromXml(String text) {
		if (text != null) {
			XmlTypeQualifierReader reader = new XmlTypeQualifierReader();
			reader.parseWithContent(text);
			return reader.tqvs;
		}
		return null;
	}

	public Object getTransferData(DataFlavor flavor)
			throws UnsupportedFlavorException, IOException {
		if (flavor.getMimeType().equals(
				typeQualifierValueDataFlavor.getMimeType())) {
			return xmlContent;
		} else {
			throw new UnsupportedFlavorException(flavor);
		}
	}

	public void lostOwnership(Clipboard clipboard, Transferable contents) {

	}

	public static class XmlTypeQualifierReader extends BasicXmlReader {

		private TypeQualifierValue currentQualifierValue;

		private Vector<TypeQualifierValue> tqvs = new Vector<TypeQualifierValue>();

		/**
		 * Text outside a p-qual element is dropped because no value is open.
		 */
		public void characters(char[] ch, int offset, int length)
				throws SAXException {
			if (currentQualifierValue != null) {
				currentQualifierValue.characters(ch, offset, length);
			}
		}

		/**
		 * The element name arrives in namespaceURI. The root is ignored, p-qual opens a new value
		 * with every attribute including name copied as a property, and any other element is
		 * passed to the open value.
		 */
		public void processStartElement(String namespaceURI, Attributes atts)
				throws SAXException {
			String namespace = namespaceURI;
			if (!namespace.equals("type-qualifiers")) {
				if (namespace.equals("p-qual")) {
					String n = atts.getValue("name");
					currentQualifierValue = new TypeQualifierValue(n);
					for (int i = 0; i < atts.getLength(); i++) {
						String qName = atts.getQName(i);
						String value = atts.getValue(i);
						currentQualifierValue.setProperty(qName, value);
					}
				} else {
					currentQualifierValue.processStartElement(namespace,
							atts);
				}
			}

		}

		/**
		 * Closing p-qual stores the value and clears it, so text that follows is ignored.
		 */
		public void processEndElement(String namespace) throws SAXException {
			if (!namespace.equals("type-qualifiers")) {
				if (namespace.equals("p-qual")) {
					tqvs.add(currentQualifierValue);
					currentQualifierValue = null;
				} else {
					currentQualifierValue.processEndElement(namespace);
				}
			}
		}

		protected void preProcessDocument() throws SAXException {

		}

		protected void postProcessDocument() throws SAXException {

		}

	}
}
