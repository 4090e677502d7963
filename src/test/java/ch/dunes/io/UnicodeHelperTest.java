package ch.dunes.io;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** Script and attribute text that XML can not hold is stored hex encoded, and must come back whole. */
public class UnicodeHelperTest {

	@Test
	public void encodedTextRoundTrip() throws Exception {
		String script = "if (a <![CDATA[ b) { x = \"\u20ac \u4e2d\u00e9\"; } ]]>";
		assertTrue(UnicodeHelper.hasSpecialCharacters(script));
		assertEquals("0041", UnicodeHelper.encodeString("A"));
		assertEquals(script, UnicodeHelper.decodeString(UnicodeHelper.encodeString(script)));
		assertFalse(UnicodeHelper.hasSpecialCharacters("plain text"));
	}
}
