/*
 * Tests Localizator against a test bundle of the class's own name, addressed with slashes or dots,
 * and against a bundle that does not exist, where each key falls back to itself.
 */
package ch.dunes.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

public class LocalizatorTest {

	private final ClassLoader loader = LocalizatorTest.class.getClassLoader();

	@Test
	public void readsTheBundleNamedWithSlashesOrDots() {
		Localizator slashes = new Localizator(loader, "ch/dunes/util/LocalizatorTest");
		Localizator dots = new Localizator(loader, "ch.dunes.util.LocalizatorTest");
		assertEquals("Hello", slashes.getResourceString("GREETING"));
		assertEquals("Hello", dots.getResourceString("GREETING"));
		// The arguments 3 and "lib" fill the COUNT pattern to give "Found 3 elements in lib".
		assertEquals("Found 3 elements in lib", dots.getResourceString("COUNT", new Object[] { 3, "lib" }));
		assertTrue(dots.hasKey("GREETING"));
	}

	@Test
	public void fallsBackToTheKey() {
		Localizator existing = new Localizator(loader, "ch.dunes.util.LocalizatorTest");
		// A bundle that cannot be found still yields a usable Localizator, which returns each key
		// as given, with or without arguments.
		Localizator missing = new Localizator(loader, "ch/dunes/util/NoSuchBundle");
		assertEquals("NO_SUCH_KEY", existing.getResourceString("NO_SUCH_KEY"));
		assertFalse(existing.hasKey("NO_SUCH_KEY"));
		assertEquals("GREETING", missing.getResourceString("GREETING"));
		assertEquals("COUNT", missing.getResourceString("COUNT", new Object[] { 1 }));
		assertFalse(missing.hasKey("GREETING"));
	}
}
