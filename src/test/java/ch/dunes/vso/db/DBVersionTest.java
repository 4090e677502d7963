/*
 * Checks that DBVersion orders versions by their numeric parts, major first, so 1.9 sorts before
 * 1.10. It also checks that increaseMinor steps 1.41 to 1.42, which compares equal to
 * CURR_DB_VERSION.
 */
package ch.dunes.vso.db;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** The version steps the installer names its update scripts by. */
public class DBVersionTest {

	@Test
	public void versionsCompareByNumberMajorFirst() {
		assertTrue(new DBVersion("1.9").compareTo(new DBVersion("1.10")) < 0);
		assertTrue(new DBVersion("2.0").compareTo(new DBVersion("1.42")) > 0);
		assertEquals(0, new DBVersion("1.42").compareTo(new DBVersion(DBInstaller.CURR_DB_VERSION)));
	}

	@Test
	public void increaseMinorGivesTheNextScriptVersion() {
		DBVersion version = new DBVersion("1.41");
		version.increaseMinor();
		assertEquals("1.42", version.getVersionAsString());
	}
}
