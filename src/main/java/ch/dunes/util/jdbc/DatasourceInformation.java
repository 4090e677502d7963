/*
 * Parses a datasource XML file once, in the constructor, with a SAX reader that keeps the text of
 * four elements, then resolves each value against system properties.
 */
package ch.dunes.util.jdbc;

import ch.dunes.util.xml.BasicXmlReader;

import java.io.File;
import java.io.IOException;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * The connection settings of a datasource XML file: the text of its connection-url,
 * driver-class, user-name and password elements. A value written as ${name} is taken from the
 * system property of that name.
 */
public class DatasourceInformation {

	private String url;
	private String driver;
	private String user;
	private String password;

	public DatasourceInformation(String xmlPath) throws IOException {
		// Fails before parsing when the path is null or does not name a regular file.
		if (xmlPath == null || !new File(xmlPath).isFile()) {
			throw new IOException("Datasource file not found : " + xmlPath);
		}
		Reader reader = new Reader();
		try {
			reader.loadByPath(xmlPath);
		} catch (SAXException e) {
			// Only the SAX message is kept in the IOException.
			throw new IOException("Unable to read datasource file '" + xmlPath + "' : " + e.getMessage());
		}
		url = resolve(reader.url);
		driver = resolve(reader.driver);
		user = resolve(reader.user);
		password = resolve(reader.password);
	}

	private static String resolve(String value) {
		if (value != null) {
			value = value.trim();
			// Only a value that is wholly a placeholder is resolved, after trimming. "${db.url}"
			// gives System.getProperty("db.url"), null when that property is unset, while
			// "jdbc:${x}" stays as written.
			if (value.startsWith("${") && value.endsWith("}")) {
				return System.getProperty(value.substring(2, value.length() - 1));
			}
		}
		return value;
	}

	public String getUrl() {
		return url;
	}

	public String getDriver() {
		return driver;
	}

	public String getUser() {
		return user;
	}

	public String getPassword() {
		return password;
	}

	private static class Reader extends BasicXmlReader {
		String url;
		String driver;
		String user;
		String password;
		/**
		 * Non-null only while inside one of the four elements, so text elsewhere in the file is
		 * dropped.
		 */
		private StringBuffer buffer;

		protected void processStartElement(String name, Attributes atts) throws SAXException {
			if ("connection-url".equals(name) || "driver-class".equals(name) || "user-name".equals(name)
					|| "password".equals(name)) {
				// A fresh buffer per element; when an element repeats, its last occurrence wins.
				buffer = new StringBuffer();
			}
		}

		protected void processEndElement(String name) throws SAXException {
			if (buffer == null) {
				return;
			}
			String text = buffer.toString();
			if ("connection-url".equals(name)) {
				url = text;
			} else if ("driver-class".equals(name)) {
				driver = text;
			} else if ("user-name".equals(name)) {
				user = text;
			} else if ("password".equals(name)) {
				password = text;
			}
			// Cleared so that text after the closing tag is not appended to the next value.
			buffer = null;
		}

		/**
		 * SAX may split one text node over several calls, hence appending rather than assigning.
		 */
		public void characters(char[] chars, int start, int length) throws SAXException {
			if (buffer != null) {
				buffer.append(chars, start, length);
			}
		}

		protected void postProcessDocument() throws SAXException {
		}

		protected void preProcessDocument() throws SAXException {
		}
	}
}
