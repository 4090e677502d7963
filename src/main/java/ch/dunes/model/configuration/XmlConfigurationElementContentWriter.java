/*
 * Serialises a ConfigurationElement into the XML that XmlConfigurationElementContentReader parses.
 * The output has a config-element root with optional id and version, an optional display-name and
 * description in CDATA, and an atts list of att entries. Attribute values are written only when
 * the writer is built with writeValues true, so a writer built with false emits attribute
 * definitions without values. The whole document is built in a StringBuffer while holding the
 * element's monitor, after loadContent has run.
 */
package ch.dunes.model.configuration;

import ch.dunes.io.UnicodeHelper;
import ch.dunes.model.Attribute;
import ch.dunes.model.XmlModelWriter;
import ch.dunes.util.xml.XmlEncodingHelper;

import java.util.Vector;

public class XmlConfigurationElementContentWriter implements XmlModelWriter {

	/**
	 * The default is always overwritten by the only constructor.
	 */
	private boolean writeValues = true;
	
	public XmlConfigurationElementContentWriter(boolean writeValues) {
		this.writeValues = writeValues;
	}
	      
	public String getXmlContentFromConfigurationElement(ConfigurationElement configElement) {
		// Holding the element's monitor keeps other code that synchronizes on the same element
		// from changing it between loadContent and the reads that follow.
		synchronized (configElement) {	
            configElement.loadContent();
			StringBuffer buffy = new StringBuffer();
			buffy.append("<?xml version=\"1.0\" encoding=\"ISO-8859-1\" standalone=\"yes\"?>\n");
			buffy.append("<config-element ");
			// A null id or version is left out; the reader's getValue then yields null for it.
			if(configElement.getId() != null)
				buffy.append("id=\"" + configElement.getId() + "\" ");
			if(configElement.getVersion() != null)
				buffy.append(" version=\"" + configElement.getVersion() + "\" ");
			buffy.append(">\n");
			appendDisplayName(buffy, configElement.getName());
			appendDescription(buffy, configElement.getDescription());
			//append attributes
			buffy.append("<atts>\n");
			if (configElement.getAttributes() != null && configElement.getAttributes().size() > 0) {
				for(Attribute a : configElement.getAttributes()) {
					appendAttribute(buffy, a);
				}
			}
			buffy.append("</atts>\n");
			buffy.append("</config-element>\n");
			return buffy.toString();
		}
	}

	/**
	 * Any other type, including null, gives null.
	 */
	public String writeAsXml(Object obj) {
		if (obj instanceof ConfigurationElement) 
			return getXmlContentFromConfigurationElement((ConfigurationElement) obj);
		return null;
	}

    private void appendAttribute(StringBuffer buffy, Attribute a) {
        buffy.append("<att ");
        buffy.append("name='" + a.getName() + "' ");
        buffy.append("type='" + a.getTypeAsString() + "' ");
        buffy.append("read-only='" + a.isReadOnly() + "' ");
        buffy.append(">");
        // The string "null" counts as no value, so no value tag is written; for example an
        // attribute whose string value is "null" reads back with its value unset.
        if (writeValues && a.getStringValue() != null && !a.getStringValue().equals("null")) {
			String value = a.getStringValue();
			// Values with special characters are encoded and marked y, which tells the reader to
			// decode them; other values are written as they are and marked n.
			boolean containsSpecialCharacters = UnicodeHelper.hasSpecialCharacters(value);
			if (containsSpecialCharacters) {
				value = UnicodeHelper.encodeString(value);
			}
			buffy.append("<value encoded='"+(containsSpecialCharacters ? 'y' : 'n')+"'>");
            buffy.append("<![CDATA[");
            buffy.append(value);
            buffy.append("]]></value>\n");
        }
        // The description is written after the value and inside att, so the reader attaches it to
        // the open attribute rather than to the element.
        if (a.getDescription() != null) {
            appendDescription(buffy, a.getDescription());
        }
        buffy.append("</att>\n");
    }
    
    /**
     * A null or empty description writes nothing, so the reader leaves that description null.
     */
    private void appendDescription(StringBuffer buffy, String description) {
        if (description != null && description.length() > 0) {
            buffy.append("<description>");
            buffy.append("<![CDATA[");
            XmlEncodingHelper.appendValideCDATA(buffy, description);
            buffy.append("]]>");
            buffy.append("</description>\n");
        }
    }
    
    private void appendDisplayName(StringBuffer buffy, String displayName) {
        if (displayName != null && displayName.length() > 0) {
            buffy.append("<display-name>");
            buffy.append("<![CDATA[");
            XmlEncodingHelper.appendValideCDATA(buffy, displayName);
            buffy.append("]]>");
            buffy.append("</display-name>\n");
        }
    }
    
    
    /**
     * Prints the XML produced for three sample attributes of different types.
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
			String strResult = new XmlConfigurationElementContentWriter(true).writeAsXml(ce);
			System.out.println(strResult);

		} catch(Exception ex) {
			ex.printStackTrace();
		}
    }

}
