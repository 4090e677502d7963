/*
 * Writes an ordered category path as XML and reads it back into CategoryElement arrays. Each
 * category stores its name and description in CDATA elements. The name is also written as an
 * attribute when it is made only of letters, digits, spaces and the marks , . ( ) _ -. The SAX
 * reader takes the attribute as the first name and lets a non-empty name element replace it.
 */
package ch.dunes.model.pkg.impexp;

import ch.dunes.model.pkg.CategoryElement;
import ch.dunes.util.xml.BasicXmlReader;

import java.util.Vector;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class XmlCategoryStackManager {

	
	/**
	 * The trailing star also lets an empty name pass, so an empty name is written as name=''.
	 */
	public static final String REGEXP = "[A-Za-z0-9 ,.()_-]*";
	
	public static String toXml(CategoryElement[] aCES) {

		StringBuffer buffy = new StringBuffer("<categories>");
		
		if (aCES != null) {
			for (int i=0; i<aCES.length; i++) {
			    
				String name = aCES[i].getName();

				
				
				// Names holding other characters, such as quotes or ampersands, would break the
				// single-quoted attribute, so they are kept only in the CDATA name element.
				if (isXmlAttributeValid(name)) {
					buffy.append("<category name='"+name+"'>");
				} else { // name can't be written as attribute, only the name element holds it
					buffy.append("<category>");
				}
				if (aCES[i].getDescription() != null) {
					buffy.append("<desc><![CDATA["+ escapeCData(aCES[i].getDescription()) + "]]></desc>");
				}
				if (aCES[i].getName() != null) {
					buffy.append("<name><![CDATA["+ escapeCData(aCES[i].getName()) + "]]></name>");
				}
				buffy.append("</category>");
			}
		}

		buffy.append("</categories>");
		return buffy.toString();
		
	}

	// splits any CDATA end marker so the value cannot close its CDATA section
	private static String escapeCData(String value) {
		// For example, "a]]>b" becomes "a]]]]><![CDATA[>b". This closes the section after "]]" and
		// opens a new one for ">b", so a parser reads back "a]]>b".
		return value.replace("]]>", "]]]]><![CDATA[>");
	}

	private static boolean isXmlAttributeValid(String name) {
		
		if (name != null) {
			return name.matches(REGEXP);
		} else {
			return false;
		}
		
	}

	public static CategoryElement[] fromXml(String aXmlString) {
		
		CategoryElementReader cer = new CategoryElementReader();
		cer.parseWithContent(aXmlString);
		return cer.elements.toArray(new CategoryElement[cer.elements.size()]);
		
	}
	

	private static class CategoryElementReader extends BasicXmlReader {

		private StringBuffer reader;
		private Vector<CategoryElement> elements= new Vector<CategoryElement>();

		CategoryElement currentCE;
		
		@Override
		protected void postProcessDocument() throws SAXException {

		}

		@Override
		protected void preProcessDocument() throws SAXException {

		}

		@Override
		protected void processEndElement(String qName) throws SAXException {
			if ("category".equals(qName)) {

				elements.add(currentCE);
				currentCE = null;

			} else if ("desc".equals(qName)) {

				String str = reader.toString();
				if (currentCE != null) {
					currentCE.setDescription(str);
				}
				reader = null;

			} else if ("name".equals(qName)) {

				String str = reader.toString();
				// An empty name element keeps the attribute's name. An empty name therefore comes
				// back as "", and a null name, which writes neither attribute nor element, comes
				// back as null.
				if (currentCE != null && str.length() > 0) {
					currentCE.setName(str);
				}
				reader = null;

			}
		}

		protected void processStartElement(String qName, Attributes atts) throws SAXException {
			if ("category".equals(qName)) {

				// A missing attribute makes getValue return null, which stays the name unless a
				// name element follows.
				String name = atts.getValue("name");
				currentCE = new CategoryElement(name, null);

			} else if ("desc".equals(qName)) {

				reader = new StringBuffer();

			} else if ("name".equals(qName)) {

				reader = new StringBuffer();

			}
		}
		
		@Override
		public void characters(char[] ch, int start, int length) throws SAXException {
			// Text is collected only inside a desc or name element, because the buffer is null
			// everywhere else.
			if (reader != null) {
				reader.append(ch, start, length);
			}
		}

		
	}
	
	public static void main(String[] args) {
		
		System.out.println("test me".matches(REGEXP));
		
	}

	
}
