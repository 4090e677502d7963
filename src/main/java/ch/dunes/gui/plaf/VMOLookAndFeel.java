/*
 * Look and feel of the client (set by VSOUIUtils.setVMOLookAndFeel): Metal, with the client's
 * delegates for scroll bars, trees, progress bars, radio buttons and file choosers, and the
 * client's font and tooltip colours.
 */
package ch.dunes.gui.plaf;

import ch.dunes.gui.graphics.VCOColors;
import ch.dunes.gui.graphics.VCOFonts;

import javax.swing.UIDefaults;
import javax.swing.plaf.ColorUIResource;
import javax.swing.plaf.FontUIResource;
import javax.swing.plaf.metal.MetalLookAndFeel;

/**
 * Extends Metal with a name and ID of its own, and reports itself supported on any platform and
 * never native. Once Metal's defaults are in place, it replaces the delegate class names for five
 * component kinds, sets one font for a list of component keys, and sets the tooltip background and
 * the tree and table selection colours.
 */
public class VMOLookAndFeel extends MetalLookAndFeel {
	private static final long serialVersionUID = 1L;

	public String getName() {
		return "VMO";
	}

	public String getID() {
		return "VMO";
	}

	public String getDescription() {
		return "Look and feel of the orchestration client";
	}

	public boolean isNativeLookAndFeel() {
		return false;
	}

	public boolean isSupportedLookAndFeel() {
		return true;
	}

	protected void initClassDefaults(UIDefaults table) {
		// Metal fills the table first, so the entries below overwrite its values for the same
		// keys.
		super.initClassDefaults(table);
		String p = "ch.dunes.gui.plaf.";
		// Keys and values alternate in the array, and each value is a fully qualified class name
		// that Swing loads when a component of that kind gets its UI.
		table.putDefaults(new Object[] {
				"ScrollBarUI", p + "VMOScrollBarUI",
				"TreeUI", p + "DunesTreeUI",
				"ProgressBarUI", p + "VCOProgressBarUI",
				"RadioButtonUI", p + "VCORadioButtonUI",
				"FileChooserUI", p + "DunesFileChooserUI" });
	}

	protected void initComponentDefaults(UIDefaults table) {
		super.initComponentDefaults(table);
		// One FontUIResource is shared by every key. Being a UIResource, it is replaced when the
		// look and feel changes, while a font set directly on a component is kept.
		FontUIResource font = new FontUIResource(VCOFonts.GLOBALFONT);
		for (String key : new String[] { "Button.font", "CheckBox.font", "ComboBox.font", "Label.font", "List.font",
				"Menu.font", "MenuItem.font", "MenuBar.font", "PopupMenu.font", "RadioButton.font", "Table.font",
				"TableHeader.font", "TabbedPane.font", "TextField.font", "PasswordField.font", "TextArea.font",
				"TextPane.font", "EditorPane.font", "ToolTip.font", "Tree.font", "TitledBorder.font", "ProgressBar.font" }) {
			table.put(key, font);
		}
		table.put("ToolTip.background", new ColorUIResource(VCOColors.FILTERTOOLTIPBACKGROUND_LIGHT));
		table.put("Tree.selectionBackground", new ColorUIResource(VCOColors.TREEBACKGROUND_SELECTED));
		table.put("Table.selectionBackground", new ColorUIResource(VCOColors.TABLECELLBACKGROUND_SELECTED));
		table.put("Table.selectionForeground", new ColorUIResource(VCOColors.TABLECELLTEXT_SELECTED));
	}
}
