/*
 * Checks getValueFromDataString on the object-like data string a tree sends. Values in single or
 * double quotes keep the colons, commas and percent sequences inside them, unquoted values lose
 * their surrounding spaces, and a missing key gives null.
 */
package ch.dunes.vso.web.webform.components.editors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

/**
 * The node a tree asks the children of is read from its "data" parameter.
 */
class MakeJasonFileForTreeTest {

	@Test
	void quotedValuesKeepTheirColonsAndCommas() {
		String data = "{widgetId:'vc%3AVirtualMachine,vm-12',objectId:\"vm-12\"}";
		assertEquals("vc%3AVirtualMachine,vm-12", MakeJasonFileForTree.getValueFromDataString(data, "widgetId"));
		assertEquals("vm-12", MakeJasonFileForTree.getValueFromDataString(data, "objectId"));
	}

	@Test
	void unquotedAndMissingValues() {
		assertEquals("root", MakeJasonFileForTree.getValueFromDataString("{ widgetId: root , objectId:root}", "widgetId"));
		assertNull(MakeJasonFileForTree.getValueFromDataString("{widgetId:'root'}", "objectId"));
	}
}
