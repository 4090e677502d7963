/*
 * Builds a VersionHistory from an items document using SAX callbacks. The items element creates
 * the history with an empty list. Each item element starts a new VersionHistoryItem, which is
 * filled from its ver, date, user and cm children and appended when the item closes. The
 * last-content-signature text is Base64-decoded onto the history. Each text element opens a new
 * buffer at its start and reads it at its end. readFromXml and getVersionHistory return the
 * result, which stays null when there is no items element.
 */
package ch.dunes.model.dunes.xml;

import ch.dunes.login.Base64;
import ch.dunes.model.XmlModelReader;
import ch.dunes.model.dunes.VersionHistory;
import ch.dunes.model.dunes.VersionHistoryItem;
import ch.dunes.util.TimeHelper;
import ch.dunes.util.xml.BasicXmlReader;

import java.util.ArrayList;

import org.jboss.logging.Logger;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class XmlVersionHistoryReader extends BasicXmlReader implements XmlModelReader {

	
	private StringBuffer readingBuffer = null;
	private VersionHistory versionHistory = null;
	private VersionHistoryItem item = null;
	private byte [] lastContentSignature = new byte[0];
        protected Logger log = Logger.getLogger(getClass());

	
	@Override
	protected void postProcessDocument() throws SAXException {
		
	}

	@Override
	protected void preProcessDocument() throws SAXException {
		
	}

	@Override
	protected void processEndElement(String elementName) throws SAXException {
	    try {
			
			if (elementName.equals("items")) {
			} else if ( elementName.equals("item")) {
				versionHistory.addVersionHistoryItem(item);
			} else if ( elementName.equals("ver")) {
				// Each child's text is read from the buffer opened by its own start tag.
				item.setVersion(readingBuffer.toString());
			} else if ( elementName.equals("date")) {
				// TimeHelper.dateFromString converts the text into the item's date.
				item.setDate(TimeHelper.dateFromString(readingBuffer.toString()));
			} else if ( elementName.equals("user")) {
				item.setUsername(readingBuffer.toString());
			} else if ( elementName.equals("cm")) {
				// Every literal "]]&gt;" is turned back into "]]>"; for example, a]]&gt;b becomes
				// a]]>b.
				item.setComment(readingBuffer.toString().replaceAll("]]&gt;", "]]>"));
			} else if ( elementName.equals("last-content-signature")) {
				// The signature text is Base64-decoded into bytes on the history itself, not on an
				// item.
				versionHistory.setLastContentSignature( Base64.decode(readingBuffer.toString().toCharArray()) );
			}
		    
		} catch (Exception e) {
		    // Any exception, such as an item appearing before items leaving versionHistory null,
		    // is logged and printed, and parsing continues.
		    log.error("Error while parsing");
		    e.printStackTrace();
		    
		}
		
	}

	@Override
	protected void processStartElement(String elementName, Attributes attributes) throws SAXException {
	    try {    	

			if (elementName.equals("items")) {
				// Each items element replaces the history, so only the last one read is returned.
				versionHistory = new VersionHistory("");
				versionHistory.setVersionHistoryItems(new ArrayList());
			} else if ( elementName.equals("item")) {
				item = new VersionHistoryItem();
			} else if ( elementName.equals("ver")) {
				readingBuffer = new StringBuffer();
			} else if ( elementName.equals("date")) {
				readingBuffer = new StringBuffer();
			} else if ( elementName.equals("user")) {
				readingBuffer = new StringBuffer();
			} else if ( elementName.equals("cm")) {
				readingBuffer = new StringBuffer();
			} else if ( elementName.equals("last-content-signature")) {
				readingBuffer = new StringBuffer();
			}
		    
		} catch (Exception e) {
		    log.error("Error while parsing");
		    
		    e.printStackTrace();
		}
		
	}

	public VersionHistory readFromXml(String content) {

	    parseWithContent(content);

	    // Returns null when the content has no items element.
	    return versionHistory;
	}

	public String getExportedId(){
		return null;
	}
		
	public String getExportedVersion(){
		return null;
	}
	
	public void characters(char[] ch, int start, int length) throws SAXException {

		if (readingBuffer != null) {
			readingBuffer.append(ch, start, length);
		}

	}
	
	public VersionHistory getVersionHistory(){
	    return versionHistory;
	}

}
