package ch.dunes.vso.sdk.xml.datasource;

import ch.dunes.vso.sdk.xml.dynamic.SDKDynamicEnumerationDatasource;
import ch.dunes.vso.sdk.xml.enumeration.SDKFinderEnumerationEntry;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.Hashtable;
import java.util.Vector;

import javax.xml.parsers.SAXParserFactory;

import org.apache.log4j.Logger;
import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * The entries of a dynamic enumeration read from an XML file or URL: each element that carries
 * the id attribute is an entry, and the declared entry attributes of that element its properties.
 * The document is read again on each call, so a changed file shows at once.
 */
public class XmlDynamicEnumerationDatasource implements SDKDynamicEnumerationDatasource {

	private static final Logger log = Logger.getLogger(XmlDynamicEnumerationDatasource.class);

	private URL url;
	private String idAttribute = "id";
	private final Vector<String> entryAttributes = new Vector<String>();

	public void setFile(File file) {
		try {
			this.url = file.toURI().toURL();
		} catch (java.net.MalformedURLException e) {
			throw new IllegalArgumentException(e);
		}
	}

	public void setURL(URL url) {
		this.url = url;
	}

	public void setDatasourceEntry(Attributes attributes) {
		String name = attributes.getValue("name");
		if (name != null) {
			entryAttributes.add(name);
		}
	}

	public void setIdInformation(Attributes attributes) {
		if (attributes.getValue("name") != null) {
			idAttribute = attributes.getValue("name");
		}
	}

	public Hashtable getEnumerationEntryTable() {
		final Hashtable<String, SDKFinderEnumerationEntry> table = new Hashtable<String, SDKFinderEnumerationEntry>();
		try {
			InputStream in = url.openStream();
			try {
				SAXParserFactory.newInstance().newSAXParser().parse(in, new DefaultHandler() {
					public void startElement(String uri, String localName, String qName, Attributes attributes) {
						String id = attributes.getValue(idAttribute);
						if (id != null) {
							SDKFinderEnumerationEntry entry = new SDKFinderEnumerationEntry(null, id);
							for (String name : entryAttributes) {
								entry.setProperty(name, attributes.getValue(name));
							}
							table.put(id, entry);
						}
					}
				});
			} finally {
				in.close();
			}
		} catch (Exception e) {
			log.error("Unable to read the enumeration entries from '" + url + "' : " + e.getMessage());
		}
		return table;
	}
}
