/*
 * Builds a panel with a centered label and a CheckedStringComponent stacked at the top and a
 * read-only, word-wrapped description below; getString passes through whatever string the chooser
 * currently holds.
 */
package ch.dunes.vso.gui;

import ch.dunes.gui.CheckedStringComponent;
import ch.dunes.gui.UIUtils;

import java.awt.BorderLayout;
import java.awt.GridLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.border.EmptyBorder;

/**
 * Panel allowing the user to select a string for the obfuscation.
 */
public class ObfuscatorAccessory extends JPanel {

	private CheckedStringComponent stringChooser;

	public ObfuscatorAccessory(String label, String description) {
		super();
		setLayout(new BorderLayout());
		this.initialize(label, description);
	}

	private void initialize(String label, String description) {

		JPanel north = new JPanel(new GridLayout(2, 1));

		JLabel infoLabel = new JLabel(label);
		infoLabel.setFont(UIUtils.getNormalTextFont());
		infoLabel.setHorizontalAlignment(JLabel.CENTER);

		north.add(infoLabel);

		this.stringChooser = new CheckedStringComponent();
		north.add(this.stringChooser);

		this.add(north, BorderLayout.NORTH);

		// Disabled, non-editable and non-opaque, so the text area reads as wrapped text on the
		// panel's background rather than as an input field.
		JTextArea textomfg = new JTextArea(description);
		textomfg.setBorder(new EmptyBorder(4, 4, 4, 4));
		textomfg.setFont(UIUtils.getNormalTextFont());
		textomfg.setEnabled(false);
		textomfg.setEditable(false);
		textomfg.setOpaque(false);
		textomfg.setLineWrap(true);
		textomfg.setWrapStyleWord(true);

		this.add(textomfg, BorderLayout.CENTER);

		// A 6-pixel left inset separates the panel from whatever sits beside it.
		this.setBorder(new EmptyBorder(0, 6, 0, 0));

	}

	/**
	 * @return Returns the string.
	 */
	public String getString() {
		return this.stringChooser.getString();
	}

}
