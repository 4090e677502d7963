/*
 * Checks the version arithmetic. Comparison pads the shorter version with zero parts, so "1.5"
 * equals "1.5.0" and a null version sorts first. Increment raises one part and resets every part
 * after it to zero.
 */
package ch.dunes.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** Version rules that package imports and version history rest on. */
public class VersionUtilTest {

	@Test
	public void comparesPartByPartPaddingTheShorterVersion() {
		assertEquals(0, VersionComparator.compareVersions("1.5.0", "1.5"));
		assertTrue(VersionUtil.compareVersions("2.2", "2.2.0.11") < 0);
		// The result is not limited to -1, 0 and 1: this pair must give exactly 2.
		assertEquals(2, VersionUtil.compareVersions("1.7", "1.6"));
		assertTrue(VersionUtil.compareVersions(null, "0.0.1") < 0);
	}

	@Test
	public void incrementResetsTheLowerParts() {
		assertEquals("2.0.0", VersionUtil.increment("1.4.3", VersionIncrement.MAJOR));
		assertEquals("1.5.0", VersionUtil.increment("1.4.3", VersionIncrement.MINOR));
		// SUBMINOR raises the third part, 3 to 4, and resets the fourth, 9 to 0. The version keeps
		// all four parts.
		assertEquals("1.4.4.0", VersionUtil.increment("1.4.3.9", VersionIncrement.SUBMINOR));
	}
}
