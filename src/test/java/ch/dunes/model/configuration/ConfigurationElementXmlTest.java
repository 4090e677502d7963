/*
 * Builds a sample configuration element with two attributes, writes it to XML and reads it back
 * with the matching reader. With values included, the id, version, name, description, attribute
 * order, values, descriptions and read-only flag all survive, and the read element keeps the exact
 * XML as its content. With values left out, attribute names remain but values come back null.
 */
package ch.dunes.model.configuration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Vector;

import org.junit.jupiter.api.Test;

import ch.dunes.model.Attribute;

public class ConfigurationElementXmlTest {

	private static ConfigurationElement sample() {
		ConfigurationElement element = new ConfigurationElement(null, "ce-1");
		element.initContent();
		element.setName("Mail settings");
		element.setDescription("SMTP server");
		element.setVersion("1.0.0");
		Vector<Attribute> atts = new Vector<Attribute>();
		Attribute host = new Attribute("host", "string", "smtp.example.org");
		host.setDescription("the host");
		atts.add(host);
		Attribute port = new Attribute("port", "number", "25");
		// Only the second attribute is read-only, so after reading the flag can be told apart per
		// attribute.
		port.setReadOnly(true);
		atts.add(port);
		element.setAttributes(atts);
		return element;
	}

	@Test
	public void configurationElementWrittenToXmlIsReadBack() {
		// true makes the writer include attribute values, while the second test passes false.
		String xml = new XmlConfigurationElementContentWriter(true).writeAsXml(sample());
		ConfigurationElement read = (ConfigurationElement) new XmlConfigurationElementContentReader().readFromXml(xml);

		assertEquals("ce-1", read.getId());
		assertEquals("1.0.0", read.getVersion());
		assertEquals("Mail settings", read.getName());
		assertEquals("SMTP server", read.getDescription());
		// The read element's content holds, character for character, the XML it was read from.
		assertEquals(xml, read.getConfigurationElementContent().getXmlContent());
		// Copied into a Vector so attributes can be indexed; the assertions rely on their order in
		// the document.
		List<Attribute> atts = new Vector<Attribute>(read.getAttributes());
		assertEquals(2, atts.size());
		assertEquals("host", atts.get(0).getName());
		assertEquals("smtp.example.org", atts.get(0).getStringValue());
		assertEquals("the host", atts.get(0).getDescription());
		assertEquals("25", atts.get(1).getStringValue());
		assertTrue(atts.get(1).isReadOnly());
	}

	@Test
	public void valuesAreLeftOutWhenTheWriterIsToldSo() {
		String xml = new XmlConfigurationElementContentWriter(false).writeAsXml(sample());
		ConfigurationElement read = (ConfigurationElement) new XmlConfigurationElementContentReader().readFromXml(xml);
		Attribute host = read.getAttributes().iterator().next();
		assertEquals("host", host.getName());
		// Without values the string value is null, not empty.
		assertNull(host.getStringValue());
	}
}
