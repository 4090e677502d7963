/*
 * Builds a collection of TypeQualifier objects from an XML document. For each qualifier element,
 * it creates an instance by reflection from the class named in the element's class attribute. The
 * SAX callbacks inherited from BasicXmlReader drive the work: a start tag creates the instance
 * into currentQualifier, and the matching end tag moves it into the result. Each qualifier must
 * therefore close before the next one opens.
 */
package ch.dunes.model.type;

import ch.dunes.util.xml.BasicXmlReader;

import java.util.Collection;
import java.util.Vector;

import org.jboss.logging.Logger;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class XmlTypeQualifierFactoryReader extends BasicXmlReader {    
protected static Logger log =Logger.getLogger(TypeQualifierValue.class);

	// Final result
	private Collection<TypeQualifier> qualifiers = new Vector<TypeQualifier>();

	
	/**
	 * Holds the qualifier between its start and end tag. It stays null when the class could not be
	 * found or created, so the end tag then adds nothing and the element is skipped after a logged
	 * warning.
	 */
	private TypeQualifier currentQualifier;

	protected void processStartElement(String qName, Attributes attrs) throws SAXException {
		// The element name is matched without regard to case, so both Qualifier and QUALIFIER tags
		// are read.
		if (qName.equalsIgnoreCase("qualifier")) {
			String qualifierClass = attrs.getValue("class");
			try {
				this.currentQualifier = (TypeQualifier) Class.forName(qualifierClass).newInstance(); 
			} catch (ClassNotFoundException e) {
				log.warn("Unable to find TypeQualifier Class : "+qualifierClass);
			} catch (InstantiationException e) {
				log.warn("Unable to create TypeQualifier Class : "+qualifierClass);
			} catch (IllegalAccessException e) {
				log.warn("Unable to create TypeQualifier Class : "+qualifierClass);
			}
		}
	}

	protected void processEndElement(String qName) throws SAXException {
		if (qName.equalsIgnoreCase("qualifier")) {
			if(this.currentQualifier != null) {
				qualifiers.add(this.currentQualifier);
			}
			// Reset on every qualifier end tag, so a failed instantiation never leaves an earlier
			// qualifier to be added twice.
			this.currentQualifier = null;
		}

	}

	protected void postProcessDocument() throws SAXException {
	}

	protected void preProcessDocument() throws SAXException {
	}

	/**
	 * Returns the same Vector the parser fills, not a copy. It is complete only after the whole
	 * document has been processed.
	 */
	public Collection<TypeQualifier> getTypeQualifiers() {
		return qualifiers;
	}
}
