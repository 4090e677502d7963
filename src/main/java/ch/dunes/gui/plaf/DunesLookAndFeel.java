/*
 * Look and feel of the framework's own windows and demos (set by UIUtils.setDunesLookAndFeel):
 * Metal, with the Dunes delegates for progress bars, radio buttons, trees and file choosers.
 */
package ch.dunes.gui.plaf;

import javax.swing.UIDefaults;
import javax.swing.plaf.metal.MetalLookAndFeel;

public class DunesLookAndFeel extends MetalLookAndFeel {
	private static final long serialVersionUID = 1L;

	public String getName() {
		return "Dunes";
	}

	public String getID() {
		return "Dunes";
	}

	public String getDescription() {
		return "Dunes look and feel";
	}

	public boolean isNativeLookAndFeel() {
		return false;
	}

	public boolean isSupportedLookAndFeel() {
		return true;
	}

	protected void initClassDefaults(UIDefaults table) {
		super.initClassDefaults(table);
		String p = "ch.dunes.gui.plaf.";
		table.putDefaults(new Object[] {
				"ProgressBarUI", p + "DunesProgressBarUI",
				"RadioButtonUI", p + "DunesRadioButtonUI",
				"TreeUI", p + "DunesTreeUI",
				"FileChooserUI", p + "DunesFileChooserUI" });
	}
}
