/*
 * Stores the chain of categories that an exported element sits in as a package entry, and reads
 * that chain back. setCategoryStack keeps the array and also turns it into the entry's string
 * content: a category-stack block holding each element's own XML, from first to last. parseXml
 * goes the other way. A SAX-based reader builds one CategoryElement per entry element and fills
 * its name and description from the text of nested name and desc elements. fromInfo copies a
 * generic entry's id, binary data and legacy string into a new category entry.
 */
package ch.dunes.model.pkg.impexp;

import ch.dunes.io.MultipleObfuscatedFileEntryInfo;
import ch.dunes.model.pkg.CategoryElement;
import ch.dunes.util.xml.BasicXmlReader;

import java.util.Vector;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class PackageCategoryEntry extends MultipleObfuscatedFileEntryInfo {
	
	public static final String CATEGORY_NAME = "Category";
	private CategoryElement[] category;
	
	public PackageCategoryEntry(String id) {		
		super(CATEGORY_NAME, id);
	}
	
	public void setCategoryStack(CategoryElement[] categoryStack) {
		category = categoryStack;		
		
		StringBuffer xml = new StringBuffer("<category-stack>\n");
		
		for(int i=0; i< categoryStack.length; i++) {
			xml.append(categoryStack[i].getXml());
			
		}		
		xml.append("</category-stack>");
		
		super.setContentAsString(xml.toString());
	}
	
	/**
	 * Replaces only the held array with the parsed result; unlike setCategoryStack, it does not
	 * call setContentAsString.
	 */
	public void setContent(String xml) {
		category = parseXml(xml);
	}
	
	/**
	 * On a parse error the stack trace is printed, and only the categories whose entry element had
	 * already closed are returned, possibly an empty array.
	 */
	public static CategoryElement[] parseXml(String xml) {
		XmlReader reader = new XmlReader();
		try {
			reader.parseWithContent(xml);
		} catch(Exception e) {
			e.printStackTrace();
		}
		return reader.getCategories();
	}	
	
	public static PackageCategoryEntry fromInfo(MultipleObfuscatedFileEntryInfo info) {
		PackageCategoryEntry entry = new PackageCategoryEntry(info.getId());
		entry.setContentAsData(info.getContentAsData());
		entry.setLegacyStringContent(info.getLegacyString());
		return entry;
		
	}
	
	static class XmlReader extends BasicXmlReader{
		private Vector<CategoryElement> categories = new Vector<CategoryElement>();
		private CategoryElement currentCategory;
		/**
		 * Non-null only between a name or desc start tag and its end tag, so text outside those
		 * elements is dropped in characters.
		 */
		private StringBuffer currentBuffer;
		
		protected void processStartElement(String localName, Attributes attributes) throws SAXException {
		if(localName.equalsIgnoreCase("entry")){
			currentCategory = new CategoryElement();
		}else if(localName.equalsIgnoreCase("name")){
			currentBuffer = new StringBuffer();
		}else if(localName.equalsIgnoreCase("desc")){
			currentBuffer = new StringBuffer();
		}
		}
		
		public CategoryElement[] getCategories() {			
			CategoryElement[] elements = new CategoryElement[categories.size()];
			categories.toArray(elements);			
			return elements;
		}
		
		protected void postProcessDocument() throws SAXException {
		}
		
 		protected void preProcessDocument() throws SAXException {
		}		
		
		protected void processEndElement(String localName) throws SAXException {
			if(localName.equalsIgnoreCase("entry")){
				// A category joins the result only when its entry element closes, so the array
				// follows document order.
				categories.add(currentCategory);
				currentCategory = null;
			}else if(localName.equalsIgnoreCase("name")){
				currentCategory.setName(currentBuffer.toString());
				currentBuffer = null;
			}else if(localName.equalsIgnoreCase("desc")){
				currentCategory.setDescription(currentBuffer.toString());
				currentBuffer = null;
			}			
		}
		
		public void characters(char[] ch, int start, int length)
		throws SAXException {
			if (currentBuffer!=null) {
				currentBuffer.append(ch, start, length);
			}
		}	
	}
}
