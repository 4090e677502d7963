/*
 * Compares version and build pairs with compareInstalledVersion, where a positive result means the
 * first pair is newer than the installed second one. It also round-trips a pair through
 * encodeInstalledVersion and decodeInstalledVersion.
 */
package ch.dunes.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.dunes.plugin.PluginVersionHelper.Version;

import org.junit.jupiter.api.Test;

/** Whether a plug-in is newer than the one installed. */
public class PluginVersionHelperTest {

	@Test
	public void theVersionDecidesBeforeTheBuildNumber() {
		// 1.10 counts as newer than 1.9 despite its lower build number, so versions are not
		// compared as plain text. Between equal versions the build number decides, 5 below 7.
		assertTrue(PluginVersionHelper.compareInstalledVersion(new Version("1.10", 1), new Version("1.9", 99)) > 0);
		assertTrue(PluginVersionHelper.compareInstalledVersion(new Version("1.2", 5), new Version("1.2", 7)) < 0);
		assertEquals(0L, PluginVersionHelper.compareInstalledVersion(new Version("1.2", 7), new Version("1.2", 7)));
	}

	@Test
	public void nothingInstalledCountsAsOlder() {
		// Against a null installed version, even 0.1 with build 0 counts as newer.
		assertTrue(PluginVersionHelper.compareInstalledVersion(new Version("0.1", 0), null) > 0);
	}

	@Test
	public void theStoredFormIsReadBackAndAnUnreadableOneIsNone() {
		Version read = PluginVersionHelper.decodeInstalledVersion(
				PluginVersionHelper.encodeInstalledVersion(new Version("3.1.0", 42)));
		assertEquals("3.1.0", read.version);
		assertEquals(42L, read.buildNumber);
		// The string 3.1,abc is not read as a version: decoding returns null instead of throwing.
		assertNull(PluginVersionHelper.decodeInstalledVersion("3.1,abc"));
	}
}
