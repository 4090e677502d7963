/*
 * Exercises Key as a fixed-width hexadecimal counter whose text has two digits per byte,
 * zero-padded. The low key reads "00000000", so LOW_KEY_BYTES is 4, and the high key is 32 digits,
 * so HIGH_KEY_BYTES is 16. Increments carry across digits, and a key at its maximum refuses to
 * increment and keeps its value. reinitialise either resets the key to zero or parses stored text
 * that fits the key's width.
 */
package ch.dunes.ejb.util.uuid;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * The high/low keys of the UUID generator: fixed width, carry, exhaustion and the round trip
 * through the text the high key generator stores.
 */
class KeyTest {

	@Test
	void incrementCarriesAndKeepsTheWidth() throws Exception {
		Key key = new Key(UUIDGenerator.LOW_KEY_BYTES);
		assertEquals("00000000", key.toString());
		// FF + 1 = 100 carries into the next byte while the text stays eight digits wide.
		key.reinitialise("000000FF");
		key.increment();
		assertEquals("00000100", key.toString());
	}

	@Test
	void exhaustedKeyThrowsAndStaysUnchanged() throws Exception {
		Key key = new Key(2);
		key.reinitialise("FFFF");
		assertThrows(MaxKeyReachedException.class, key::increment);
		assertEquals("FFFF", key.toString());
		key.reinitialise();
		assertEquals("0000", key.toString());
	}

	@Test
	void storedValueIsReadBackAndLaterKeysSortAfterIt() throws Exception {
		Key stored = new Key(UUIDGenerator.HIGH_KEY_BYTES);
		stored.reinitialise("1a2b");
		Key read = new Key(UUIDGenerator.HIGH_KEY_BYTES);
		read.reinitialise(stored.toString());
		assertEquals(stored.toString(), read.toString());
		assertEquals(32, read.toString().length());
		String before = read.toString();
		read.increment();
		// Because the width never changes, plain string comparison follows numeric order, so a
		// later key sorts after the stored one.
		assertTrue(read.toString().compareTo(before) > 0);
	}

	@Test
	void malformedStoredValueIsRefused() {
		Key key = new Key(2);
		// Five digits exceed the four a 2-byte key holds, and "zz" is not hexadecimal; both must
		// throw NumberFormatException.
		assertThrows(NumberFormatException.class, () -> key.reinitialise("12345"));
		assertThrows(NumberFormatException.class, () -> key.reinitialise("zz"));
	}
}
