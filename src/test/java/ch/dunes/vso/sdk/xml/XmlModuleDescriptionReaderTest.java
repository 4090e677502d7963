/*
 * Writes a module descriptor into a temporary folder as VSO-INF/vso.xml and loads it through the
 * reader by the folder's URL. The first test checks the module built from it: its name, its build
 * number, the finder made for an enumeration, and the API documentation it generates. The other
 * tests give invalid descriptors and expect the load to fail with SAXException.
 */
package ch.dunes.vso.sdk.xml;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import ch.dunes.model.sdk.FinderResult;
import ch.dunes.scripting.api.ObjectDescription;
import ch.dunes.scripting.api.SDKModule;
import ch.dunes.scripting.api.xml.ApiXmlReader;
import ch.dunes.vso.sdk.SDKFinder;
import ch.dunes.vso.sdk.SDKModuleDescription;
import ch.dunes.vso.sdk.SDKSession;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.xml.sax.SAXException;

/** A plug-in read from its VSO-INF/vso.xml: its enumeration finder lists the entries, its API is documented. */
public class XmlModuleDescriptionReaderTest {

	@TempDir
	Path dir;

	/**
	 * Each test has its own temporary folder, and the reader is loaded by URL before getModule is
	 * asked for the result.
	 */
	private SDKModuleDescription load(String xml) throws Exception {
		Files.createDirectories(dir.resolve("VSO-INF"));
		Files.writeString(dir.resolve("VSO-INF/vso.xml"), xml);
		XmlModuleDescriptionReader reader = new XmlModuleDescriptionReader();
		reader.loadByUrl(dir.toUri().toURL());
		return reader.getModule();
	}

	@Test
	public void enumerationFinderListsTheEntriesOfVsoXml() throws Exception {
		SDKModuleDescription module = load("<module name='Paint' version='1.2' build-number='7'>"
				+ "<description>Colours</description>"
				+ "<scripting-objects><object script-name='Brush' java-class='java.lang.StringBuilder'>"
				+ "<description>A brush</description>"
				+ "<method script-name='append' return-type='Brush'><parameter name='text' type='string'/></method>"
				+ "</object></scripting-objects>"
				+ "<enumerations><enumeration type='Color'><entry id='red' name='Red'>Warm</entry>"
				+ "<entry id='blue' name='Blue'>Cold</entry></enumeration></enumerations></module>");

		assertEquals("Paint", module.getModuleName());
		// The attribute build-number='7' becomes the long 7.
		assertEquals(7L, module.getBuildNumber());
		SDKFinder finder = module.getFinderWithType("Color");
		// The entries come back with blue first, though red is declared first in the XML.
		List entries = finder.fetchAll(new SDKSession("s1"), null).getElements();
		assertEquals(2, entries.size());
		FinderResult first = (FinderResult) entries.get(0);
		assertEquals("blue", first.getId());
		assertEquals("Paint:Color", first.getType());
		// The entry's text body becomes its description property, and its type is the enumeration
		// type prefixed with the module name.
		assertEquals("Cold", first.getProperties().getProperty("description"));

		// The generated documentation is read back as an API module, which has the object Brush
		// and one enumeration.
		SDKModule api = ApiXmlReader.readSDKModule("Paint", module.createXmlDocumentation());
		ObjectDescription brush = (ObjectDescription) api.getObjectDescriptions().get(0);
		assertEquals("Brush", brush.getName());
		assertEquals(1, api.getEnumerationDescriptions().size());
	}

	@Test
	public void aFinderOnAnUndeclaredDatasourceIsRefused() {
		// The finder names the datasource none, which the descriptor never declares.
		assertThrows(SAXException.class, () -> load("<module name='P'><finders>"
				+ "<finder type='Host' datasource='none'/></finders></module>"));
	}

	@Test
	public void aModuleWithoutNameIsRefused() {
		assertThrows(SAXException.class, () -> load("<module version='1'/>"));
	}

	@Test
	public void anInstallationActionOfUnknownTypeIsRefused() {
		assertThrows(SAXException.class, () -> load("<module name='P'><installation mode='1'>"
				+ "<action type='no-such-action' resource='x'/></installation></module>"));
	}
}
