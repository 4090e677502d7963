/*
 * Opens the chooser for an attribute of type Any without waiting on it, polls until the chooser is
 * showing, checks that a string-typed key matches, and disposes it on the event thread whether or
 * not the check passes.
 */
package ch.dunes.vso.attributes.editor;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Frame;
import java.awt.GraphicsEnvironment;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;

/**
 * Which configuration keys the chooser lets an attribute link to. Needs a display (Xvfb in CI).
 */
class ConfigurationElementChooserTest {

	@Test
	void anAnyAttributeCanLinkToAnExistingKey() throws Exception {
		Assumptions.assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display (Xvfb)");
		ConfigurationElementChooser chooser = new ConfigurationElementChooser((Frame) null);
		// Queued with invokeLater, so the test thread goes on while choose is still running.
		SwingUtilities.invokeLater(() -> chooser.choose(null, "Any"));
		// Waits up to about ten seconds; the assertion runs even if the chooser never appears.
		for (int i = 0; i < 100 && !chooser.isShowing(); i++)
			Thread.sleep(100);
		try {
			assertTrue(chooser.isTypeMatching("string"));
		} finally {
			SwingUtilities.invokeAndWait(chooser::dispose);
		}
	}
}
