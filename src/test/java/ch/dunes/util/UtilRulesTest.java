/*
 * Pins down several utility rules: StringUtil's case conversions, splitting, HTML escaping and
 * hashing; ObjectCompare's ordering, which accepts null; and TimeHelper's parsing of stored date
 * text, its shift between GMT and local time, and its duration text.
 */
package ch.dunes.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Date;

import org.junit.jupiter.api.Test;

/** The string, comparison and time rules the model and the views rest on. */
public class UtilRulesTest {

	@Test
	public void stringCases() {
		// Each capital letter after the first starts a new lowercase word. A space also becomes an
		// underscore, as "Save All" shows.
		assertEquals("license_server", StringUtil.toUnderscoreCase("LicenseServer"));
		assertEquals("save_all", StringUtil.toUnderscoreCase("Save All"));
		assertEquals("license.server", StringUtil.toPointCase("LicenseServer"));
		assertEquals("My Object Id", StringUtil.toTitleCase("my_object id"));
		assertTrue(StringUtil.isBlank("  \t"));
		assertFalse(StringUtil.isBlank(" a "));
		// Empty pieces between two separators are dropped, so "a;b;;c" gives three items, not
		// four.
		assertEquals(Arrays.asList("a", "b", "c"), StringUtil.stringSeparateByString("a;b;;c", ";"));
		// The ampersand, angle brackets and double quotes all become entities, so the markup is
		// shown as text rather than read as a tag.
		assertEquals("&lt;b a=&quot;1&quot;&gt;&amp;", StringUtil.toSecureHtml("<b a=\"1\">&"));
		assertEquals("5f933566e6a228758725650790720349", StringUtil.toMd5("password"));
		assertEquals("abc", StringTruncator.truncate("abcdef", 3));
	}

	@Test
	public void nullSafeComparison() {
		assertTrue(ObjectCompare.equals(null, null));
		assertFalse(ObjectCompare.equals("a", null));
		// null orders before any value, and two nulls count as equal.
		assertTrue(ObjectCompare.compare(null, "a") < 0);
		assertTrue(ObjectCompare.compare("b", null) > 0);
		// Integers are compared as numbers. Compared as text, "10" would come before "2".
		assertTrue(ObjectCompare.compare(Integer.valueOf(2), Integer.valueOf(10)) < 0);
	}

	@Test
	public void storedDateTextAndGmtShift() {
		Date date = new Date(1234567890000L);
		assertEquals(new Date(1096373538000L), TimeHelper.dateFromString("20040928141218+0200"));
		// Text that does not match the stored format gives null rather than throwing.
		assertNull(TimeHelper.dateFromString("yesterday"));
		assertEquals("", TimeHelper.stringFromDate(null));
		Date local = TimeHelper.convertGmtToLocal(date);
		// Shifting an instant to local time and back must restore the same instant.
		assertEquals(date, TimeHelper.convertLocalToGmt(local));
	}

	@Test
	public void durations() {
		long d = 3723004L; // 1h 2m 3s 4ms
		assertEquals("1h 2m 3s", TimeHelper.formatDuration(d, false, false));
		// With both flags on, days are printed even when zero and milliseconds are appended. With
		// both flags off, days and milliseconds are left out, and a zero duration still prints
		// "0s".
		assertEquals("0d 1h 2m 3s 4ms", TimeHelper.formatDuration(d, true, true));
		assertEquals("0s", TimeHelper.formatDuration(0, false, false));
	}
}
