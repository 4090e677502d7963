/*
 * Tests how a configuration entry builds info, warning and error validation messages and how the
 * messages returned by its element decide the entry's final state. The stub Element turns integer
 * codes into messages through the entry's own creation helpers, or throws instead. The validate
 * helper wraps an element in a new entry, runs doValidation and then reads getFinalState, so the
 * state is read only after validation.
 */
package ch.dunes.vso.configuration.web.commons;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Vector;

import org.junit.jupiter.api.Test;

/**
 * The validation messages of a configuration entry and the state they give it.
 */
class ConfigurationEntryTest {

	/** An element whose validation adds messages of the given types (or fails). */
	static class Element implements ConfigurationElement {
		/**
		 * Message codes: 10 makes an info message, -1 a warning, and any other value an error.
		 */
		final int[] types;
		final boolean fail;

		Element(boolean fail, int... types) {
			this.types = types;
			this.fail = fail;
		}

		/**
		 * When fail is set, it throws before adding any message, which the tests expect to end in
		 * the error state.
		 */
		public List<ValidationElement> validateConfiguration(ConfigurationEntry entry) {
			if (fail)
				throw new IllegalStateException("broken");
			List<ValidationElement> errors = new Vector<ValidationElement>();
			for (int t : types) {
				if (t == 10)
					entry.createInfoValidationElement(errors, "info", "i");
				else if (t == -1)
					entry.createWarningValidationElement(errors, "warning", "w");
				else
					entry.createErrorValidationElement(errors, "error", "e");
			}
			return errors;
		}

		public void initialize(ConfigurationEntry entry) {}
		public void saveToStream(OutputStream os) {}
		public void loadFromStream(InputStream is) {}
		public boolean saveState() { return true; }
		public void willStartValidation() {}
	}

	private static int validate(ConfigurationElement element) {
		ConfigurationEntry entry = new ConfigurationEntry(new ConfigurationPanel(), "test", element);
		entry.doValidation();
		return entry.getFinalState();
	}

	@Test
	void createdMessagesCarryTheirTypeTitleAndDescription() {
		ConfigurationEntry entry = new ConfigurationEntry(new ConfigurationPanel(), "test");
		List<ValidationElement> list = new Vector<ValidationElement>();
		ValidationElement info = entry.createInfoValidationElement(list, "Port", "port busy");
		ValidationElement warning = entry.createWarningValidationElement(list, "LDAP", "demo mode");
		// A null list is passed here, yet a message is still expected back, and the list keeps
		// only the two earlier ones.
		ValidationElement error = entry.createErrorValidationElement(null, "DB", "unreachable");

		assertEquals(2, list.size());
		assertSame(info, list.get(0));
		assertEquals(10, info.getType());
		assertEquals(ConfigurationEntry.STATE_TESTING_WARNING, warning.getType());
		assertEquals(ConfigurationEntry.STATE_TESTING_ERROR, error.getType());
		assertEquals("DB", error.getTitle());
		assertEquals("unreachable", error.getDescription());
	}

	@Test
	void theWorstMessageGivesTheStateAndInformationLowersNothing() {
		assertEquals(ConfigurationEntry.STATE_TESTING_OK, validate(new Element(false)));
		assertEquals(ConfigurationEntry.STATE_TESTING_OK, validate(new Element(false, 10)));
		// The last test passes -1, -2 and 10, and still expects error: the worst message sets the
		// state, whatever its position.
		assertEquals(ConfigurationEntry.STATE_TESTING_WARNING, validate(new Element(false, 10, -1)));
		assertEquals(ConfigurationEntry.STATE_TESTING_ERROR, validate(new Element(false, -1, -2, 10)));
	}

	@Test
	void aFailingValidationIsAnErrorAndADisabledEntryIsValid() {
		assertEquals(ConfigurationEntry.STATE_TESTING_ERROR, validate(new Element(true)));

		// The element would report an error, but once the entry is disabled, validation is
		// expected to end in the OK state.
		ConfigurationEntry disabled = new ConfigurationEntry(new ConfigurationPanel(), "off", new Element(false, -2));
		disabled.setEnabled(false);
		disabled.doValidation();
		assertEquals(ConfigurationEntry.STATE_TESTING_OK, disabled.getFinalState());
	}

	@Test
	void anEntryWithoutElementIsValid() {
		// A null element is passed to the same constructor and is expected to be valid.
		assertEquals(ConfigurationEntry.STATE_TESTING_OK, validate(null));
	}
}
