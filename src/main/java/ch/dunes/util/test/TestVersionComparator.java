/*
 * Runs table-driven TestNG checks that VersionComparator and VersionUtil agree on comparing
 * version strings, and that VersionUtil.increment bumps the chosen component, zeroes the ones
 * after it and keeps the component count.
 */
package ch.dunes.util.test;

import ch.dunes.util.VersionComparator;
import ch.dunes.util.VersionIncrement;
import ch.dunes.util.VersionUtil;

import org.testng.Assert;
import org.testng.annotations.DataProvider;
import org.testng.annotations.Test;

public class TestVersionComparator {

	@Test(dataProvider = "compareData")
	public void testComparator(String v1, String v2, int expected) {
		Assert.assertEquals(VersionComparator.compareVersions(v1, v2), expected);
		Assert.assertEquals(VersionUtil.compareVersions(v1, v2), expected);
	}
	
	@Test(dataProvider = "incrementData")
	public void testIncrement(VersionIncrement increment, String source, String target) {
		Assert.assertEquals(VersionUtil.increment(source, increment), target);
	}
	
	@DataProvider
	public Object[][] compareData() {
		// Expected results are signed by order and sized by the first differing component: 1 for
		// major, 2 for minor, 3 for the third or a later one, and 0 when the only difference is
		// missing trailing zeros; a null second version counts as older.
		return new Object[][] { { "0.0.4", null, 3 }, { "1", "2.0.0", -1 }, { "1.2", "1.3", -2 }, { "1.2", "1.2.2", -3 }, { "1.6.0", "1.6.0", 0 }, { "1.6", "1.6.0", 0 },{ "1.6.0", "1.6", 0 }, { "1.7", "1.6", 2 }, { "1.6.1", "1.6", 3 }, { "1.6.1", "1.6.0", 3 }, { "1.6.1.4.5.1.3", "1.6.0", 3 }	};
	}

	@DataProvider
	public Object[][] incrementData() {
		return new Object[][] { { VersionIncrement.SUBMINOR, "1.6.2", "1.6.3" }, { VersionIncrement.MINOR, "1.6.2", "1.7.0" }, { VersionIncrement.MAJOR, "1.6.2", "2.0.0" },{ VersionIncrement.MINOR, "1.6.2.2", "1.7.0.0" }};
	}
}
