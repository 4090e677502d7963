/*
 * Carries a snapshot of attributes across the clipboard as one XML string, built once at
 * construction by joining each Attribute's toXmlElement inside an attributes element. Flavor
 * checks compare MIME types only, and getTransferData hands back that string. fromXml reverses the
 * process with the nested SAX reader: it creates an Attribute on each attribute start, gathers
 * description and value text into a buffer, sets them on the matching end tags, and adds the
 * attribute to a list in document order.
 */
package ch.dunes.model;

import ch.dunes.io.UnicodeHelper;
import ch.dunes.model.type.UnsupportedTypeException;
import ch.dunes.util.xml.BasicXmlReader;

import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;
import java.io.Serializable;
import java.util.Collection;
import java.util.List;
import java.util.Vector;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Transferable holding an xml representation of a collection of attributes.
 */
public class AttributeSelection implements Transferable, ClipboardOwner, Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Built from this class with a readable name; the class only ever compares its MIME type.
     */
    public static final DataFlavor attributeValueDataFlavor = new DataFlavor(AttributeSelection.class,
        "Dunes VS-O Attribute");

    private String xmlContent;

    public AttributeSelection(Attribute[] obj) {
        // A null array still produces an empty attributes element.
        Vector<Attribute> col = new Vector<Attribute>();
        if (obj != null) {
            for (Attribute vso : obj) {
                col.add(vso);
            }
        }
        xmlContent = toXml(col);
    }

    public AttributeSelection(Collection<Attribute> s) {
        if (s != null) {
            // A null collection leaves xmlContent null, so getTransferData returns null.
            xmlContent = toXml(s);
        }
    }

    public DataFlavor[] getTransferDataFlavors() {
        return new DataFlavor[] { attributeValueDataFlavor };
    }

    public boolean isDataFlavorSupported(DataFlavor flavor) {
        // Compares MIME type strings rather than calling DataFlavor.equals.
        if (flavor.getMimeType().equals(attributeValueDataFlavor.getMimeType())) {
            return true;
        } else {
            return false;
        }
    }

    public static String toXml(Collection<Attribute> attributes) {
        StringBuffer buf = new StringBuffer("<attributes>\n");
        for (Attribute v : attributes) {
            buf.append(v.toXmlElement());
        }
        buf.append("</attributes>");
        return buf.toString();
    }

    /**
     * Null content gives null. Otherwise the result is the reader's own list, filled in document
     * order.
     */
    public static List<Attribute> fromXml(String content) {
        if (content != null) {
            XmlAttributeReader reader = new XmlAttributeReader();
            reader.parseWithContent(content);
            return reader.attributes;
        }
        return null;
    }

    public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException, IOException {
        if (flavor.getMimeType().equals(AttributeSelection.attributeValueDataFlavor.getMimeType())) {
            return xmlContent;
        } else {
            throw new UnsupportedFlavorException(flavor);
        }
    }

    public void lostOwnership(Clipboard arg0, Transferable arg1) {
        /*
         * Nothing to do
         */
    }

    /**
     * Utility class for parsing an xml file to construct corresponding java objects
     */
    public static class XmlAttributeReader extends BasicXmlReader {

        /**
         * Set when an attribute element starts; added to the list and cleared when it ends.
         */
        private Attribute currentAttribute;
        /**
         * List of ch.dunes.model.Attribute
         */
        private List<Attribute> attributes = new Vector<Attribute>();
        /**
         * Created fresh at the start of each description or value element; characters() appends
         * only while it is non-null.
         */
        private StringBuffer readingBuffer; // used to read the characters of a certain xml element

        /**
         * Set for each value element from its encoded XML attribute.
         */
        private boolean bufferEncoded;

        public void processStartElement(String element, Attributes attrs) throws SAXException {
            if (element.equals("attributes")) {
                /* Nothing to do */
            } else if (element.equals("attribute")) {
                try {
                    // An unsupported type becomes a SAXException, which stops the parse.
                    currentAttribute = Attribute.newFromXmlAttributes(attrs);
                } catch (UnsupportedTypeException e) {
                    throw new SAXException("Attribute type not supported : " + attrs.getValue("type"));
                }
            } else if (element.equals("description")) {
                /*
                 * Description : we initialize a StringBuffer
                 */
                readingBuffer = new StringBuffer("");
            } else if (element.equals("value")) {
                String encoded = attrs.getValue("encoded");
                // Either "true" or "y", in any letter case, marks the value as encoded;
                // toXmlElement writes 'y' or 'n'.
                if (encoded != null && (encoded.equalsIgnoreCase("true") || encoded.equalsIgnoreCase("y"))) {
                    bufferEncoded = true;
                } else {
                    bufferEncoded = false;
                }
                /*
                 * Value : the value body is located in a CDATA
                 */
                readingBuffer = new StringBuffer();
            } else {
                /* Nothing to do */
            }
        }

        public void processEndElement(String element) throws SAXException {
            if (element.equals("type-qualifiers")) {
                /* Nothing to do */
            } else if (element.equals("description")) {
                // An empty description leaves the attribute's description unset.
                if (readingBuffer != null && readingBuffer.length() > 0) {
                    String desc = readingBuffer.toString();
                    if (currentAttribute != null) {
                        currentAttribute.setDescription(desc);
                    }
                    readingBuffer = null;
                }
            } else if (element.equals("value")) {
                // An empty value, or one outside any attribute, leaves nothing set, so the
                // attribute keeps the str-val value or null.
                if (readingBuffer != null && readingBuffer.length() > 0 && currentAttribute != null) {
                    String desc = readingBuffer.toString();
                    if (bufferEncoded) {
                        try {
                            // Reverses the UnicodeHelper.encodeString step that toXmlElement
                            // applies to flagged values.
                            desc = UnicodeHelper.decodeString(desc);
                        } catch (IOException e) {
                            throw new SAXException("Unable to decode script , reason : " + e.getMessage());
                        }
                    }
                    currentAttribute.setValueAsString(desc);
                }
            } else if (element.equals("attribute")) {
                // Attributes are added in document order.
                attributes.add(currentAttribute);
                currentAttribute = null;
            } else {
                /* Nothing to do */
            }
        }

        /**
         * No work is needed after parsing; the list is already complete.
         */
        protected void postProcessDocument() throws SAXException {
        }

        /**
         * No set-up is needed before parsing.
         */
        protected void preProcessDocument() throws SAXException {
        }

        public void characters(char[] arg0, int arg1, int arg2) throws SAXException {
            // SAX may split one text node across several calls, so the text is appended rather
            // than replaced.
            if (readingBuffer != null) {
                readingBuffer.append(arg0, arg1, arg2);
            }
        }

    }

}
