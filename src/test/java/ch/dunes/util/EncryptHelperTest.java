/*
 * Round-trips short and long texts through EncryptHelper, with the default call and with the flag
 * set to false.
 */
package ch.dunes.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import org.junit.jupiter.api.Test;

/** Passwords kept encrypted in the server settings and read back. */
public class EncryptHelperTest {

	private static final String LONG_TEXT = "a-much-longer-password-0123456789-abcdefghijklmnopqrstuvwxyz-0123456789-ABCDEFGHIJ";

	@Test
	public void settingPasswordRoundTrip() {
		String encrypted = EncryptHelper.encrypt("secret");
		// The ciphertext must not contain the plain text.
		assertFalse(encrypted.contains("secret"));
		assertEquals("secret", EncryptHelper.decrypt(encrypted));
	}

	@Test
	public void cipherRoundTripOfATextLongerThanOneEncodedLine() throws Exception {
		assertEquals("secret", EncryptHelper.decrypt(EncryptHelper.encrypt("secret", false), false));
		// LONG_TEXT is long enough that its encoded form would exceed one encoded line.
		assertEquals(LONG_TEXT, EncryptHelper.decrypt(EncryptHelper.encrypt(LONG_TEXT, false), false));
	}
}
