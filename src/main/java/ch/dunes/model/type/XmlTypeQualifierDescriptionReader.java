/*
 * Parses an XML description of types into a table that maps lower-cased type names to
 * TypeQualifierDescription objects, driven by the SAX callbacks of BasicXmlReader. A type element
 * opens a new description, and later qualifier and derived elements are added to it, so those
 * elements must follow a type element. Derived entries are created on their start tag and attached
 * to the current description on their end tag.
 */
package ch.dunes.model.type;

import ch.dunes.util.xml.BasicXmlReader;

import java.util.Hashtable;

import org.jboss.logging.Logger;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class XmlTypeQualifierDescriptionReader extends BasicXmlReader {

    protected static Logger log = Logger.getLogger(TypeQualifierValue.class);
    private Hashtable<String, TypeQualifierDescription> qualifierDescTable;
    private TypeQualifierDescription currentQualifierDescription;
    private TypeDerivedAttribute currentDerived;

    public XmlTypeQualifierDescriptionReader() {
        super();
        qualifierDescTable = new Hashtable<String, TypeQualifierDescription>();
    }

    protected void processStartElement(String qName, Attributes attrs) throws SAXException {
        if (qName.equalsIgnoreCase("type")) {
            // Names are lower-cased before the duplicate check, so Host and host count as the same
            // type and the second one is rejected.
            String type = attrs.getValue("name").toLowerCase();
            if (qualifierDescTable.get(type) != null) {
                throw new SAXException("Type '" + type + "' is deffined twice");
            } else {
                currentQualifierDescription = new TypeQualifierDescription();
                qualifierDescTable.put(type, currentQualifierDescription);
            }
        } else if (qName.equalsIgnoreCase("qualifier")) {
            String qualifier = attrs.getValue("name");
            // Attaches to the most recent type element, which stays current until the next type
            // element starts.
            currentQualifierDescription.addQualifierName(qualifier);
        } else if (qName.equalsIgnoreCase("derived-list")) {
            String name = attrs.getValue("name");
            String localName = attrs.getValue("display");
            String invocation = attrs.getValue("invocation");
            String type = attrs.getValue("type");
            // Arguments are passed in name, type, invocation, display order.
            currentDerived = new TypeDerivedList(name, type, invocation, localName);
        } else if (qName.equalsIgnoreCase("derived-attribute")) {
            String name = attrs.getValue("name");
            String localName = attrs.getValue("display");
            String invocation = attrs.getValue("invocation");
            String type = attrs.getValue("type");
            currentDerived = new TypeDerivedAttribute(name, type, invocation, localName);
        }
    }

    protected void processEndElement(String qName) throws SAXException {
        if (qName.equalsIgnoreCase("type")) {
            // Do nothing
        } else if (qName.equalsIgnoreCase("qualifier")) {
            // Do nothing
        } else if (qName.equalsIgnoreCase("derived-list")) {
            // Uses the entry built at the matching start tag; a repeated name within one type
            // replaces the earlier entry.
            currentQualifierDescription.addTypeDerivedAttribute(currentDerived);
        } else if (qName.equalsIgnoreCase("derived-attribute")) {
            currentQualifierDescription.addTypeDerivedAttribute(currentDerived);
        }
    }

    protected void postProcessDocument() throws SAXException {
    }

    protected void preProcessDocument() throws SAXException {
    }

    public Hashtable<String, TypeQualifierDescription> getQualifierDescriptionTable() {
        // Returns the live table, which is filled only once parsing has run.
        return qualifierDescTable;
    }
}
