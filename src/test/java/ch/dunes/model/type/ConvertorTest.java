/*
 * Checks convertors on bad input and on display limits. Unparseable number or date text yields
 * null, and an invalid date displays as empty text. Long arrays are cut off with a count of the
 * items left out, and a directory name displays a CN value.
 */
package ch.dunes.model.type;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

/** Stored text that is no value of the type gives no value, and no display text, instead of failing. */
public class ConvertorTest {

	@Test
	public void badStoredTextGivesNoValue() throws Exception {
		assertNull(new NumberConvertor().toObject("twelve", null, null));
		assertNull(new DateConvertor().toObject("yesterday", null, new ConvertorContext()));
		assertEquals("", new DateConvertor().toDisplayValue("not a date"));
	}

	@Test
	public void longArrayDisplayCountsTheElementsLeftOut() {
		String item = "abcdefghijklmnopqrst";
		Object[] array = new Object[] { item, item, item, item, item };
		// With five 20-character items, four are shown and the fifth is counted as 1 more.
		assertEquals("Array [ " + item + " , " + item + " , " + item + " , " + item + " , 1 more... ]",
				new ArrayConvertor().toDisplayValue(array));
	}

	@Test
	public void directoryNameDisplaysItsCommonName() {
		// The CN value is shown even though a uid part comes first.
		assertEquals("Users", new LdapUserConvertor().toDisplayValue("uid=jdoe,CN=Users,DC=corp"));
	}
}
