/*
 * Tests that ApiXmlReader turns API description XML into the scripting API model. They also check
 * that a reader loads the core API and keeps one module per name. The first test parses one XML
 * string and walks the resulting SDKModule through its objects, members, enumerations and types.
 * The last test counts didChange calls through an anonymous subclass.
 */
package ch.dunes.scripting.api.xml;

import static org.junit.jupiter.api.Assertions.*;

import ch.dunes.scripting.api.AttributeDescription;
import ch.dunes.scripting.api.EnumerationDescription;
import ch.dunes.scripting.api.MethodDescription;
import ch.dunes.scripting.api.ObjectDescription;
import ch.dunes.scripting.api.ParameterDescription;
import ch.dunes.scripting.api.SDKModule;
import ch.dunes.scripting.api.StringSetDescription;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

class ApiXmlReaderTest {

	/**
	 * One module's XML holding one object and one string-set, each with one member per kind, and
	 * one type. The method's return type '[string' must show as Array in its signature.
	 */
	private static final String MODULE_XML = "<api><description>Host plug-in</description>"
			+ "<object name='Host' kind='object'><description>A host</description>"
			+ "<constructor><parameter name='name' type='string'/></constructor>"
			+ "<attribute name='ip' type='string' read-only='true'><example>h.ip</example></attribute>"
			+ "<method name='ping' state='beta'><parameter name='count' type='number' enumeration='Counts'/>"
			+ "<return type='[string' enumeration='Results'><description>answers</description></return></method>"
			+ "<event name='down'/></object>"
			+ "<string-set name='Counts'><value name='1'><description>once</description></value><value name='3'/></string-set>"
			+ "<type name='HostType' script-object='Host'><property>name</property></type></api>";

	@Test
	void readsAModuleDescriptionIntoTheModel() throws Exception {
		// The module name comes from the first argument, not from the XML, which has no name
		// attribute on api.
		SDKModule module = ApiXmlReader.readSDKModule("Net", MODULE_XML);
		assertEquals("Net", module.getName());
		assertEquals("Host plug-in", module.getDescrption());

		ObjectDescription host = (ObjectDescription) module.getObjectDescriptions().get(0);
		assertEquals(ObjectDescription.TYPE_OBJECT, host.getType());
		// The constructor element carries no name, yet the parsed constructor is expected to take
		// the object's name, Host.
		assertEquals("Host", ((MethodDescription) host.getConstructors().get(0)).getName());
		AttributeDescription ip = (AttributeDescription) host.getAttributes().get(0);
		assertTrue(ip.isReadonly());
		assertEquals("string", ip.getType());
		assertEquals(1, ip.getCodeExamples().size());

		MethodDescription ping = (MethodDescription) host.getMethods().get(0);
		assertEquals("beta", ping.getState());
		// With false, the signature is expected as the return type, name and typed parameters; the
		// '[string' return reads as Array.
		assertEquals("Array ping(number count)", ping.getSignature(false));
		assertEquals("Counts", ((ParameterDescription) ping.getParameters().get(0)).getEnumerationName());
		assertEquals("Results", ping.getReturnType().getEnumerationName());
		assertEquals(1, host.getEvents().size());

		EnumerationDescription counts = (EnumerationDescription) module.getEnumerationDescriptions().get(0);
		assertTrue(counts instanceof StringSetDescription);
		assertEquals(2, counts.getPossibleValues().size());
		// getProperties returns an array, so it is wrapped in a list to compare it with the single
		// property, name.
		assertEquals(Arrays.asList("name"), Arrays.asList(((ch.dunes.scripting.api.TypeDescription) module.getTypeDescriptions().get(0)).getProperties()));
	}

	@Test
	void loadsTheCoreApiWithSystemAndServer() {
		ApiXmlReader reader = new ApiXmlReader();
		// load() must bring in the core API, which this test expects to hold System, with a log
		// method, and Server.
		reader.load();
		ObjectDescription system = reader.getObjectWithName("System");
		assertNotNull(system);
		assertNotNull(reader.getObjectWithName("Server"));
		assertTrue(system.getMethods().stream().anyMatch(m -> ((MethodDescription) m).getName().equals("log")));
	}

	@Test
	void aModuleOfTheSameNameIsReplacedAndItsObjectsAreFound() throws Exception {
		final int[] changes = { 0 };
		// didChange is overridden to count how often the reader reports a change of its modules.
		ApiXmlReader reader = new ApiXmlReader() {
			protected void didChange() {
				changes[0]++;
			}
		};
		reader.addSDKModule(ApiXmlReader.readSDKModule("Net", "<api><object name='Old'/></api>"));
		reader.addSDKModule(ApiXmlReader.readSDKModule("Net", MODULE_XML));
		// Adding a module whose name is already present replaces it rather than adding a second
		// one, so Old is no longer found.
		assertEquals(1, reader.getAllSKDModules().size());
		assertNull(reader.getObjectWithName("Old"));
		assertNotNull(reader.getObjectWithName("Host"));
		// Each addSDKModule call, the replacing one included, is expected to report exactly one
		// change.
		assertEquals(2, changes[0]);
	}
}
