/*
 * Combo box delegate: a field-gradient background behind the current value, a field-coloured
 * border and a DunesArrowButton pointing down. Works with VCOComboBoxEditor and
 * VCOComboBoxRenderer, which callers install beside it.
 */
package ch.dunes.gui.plaf;

import ch.dunes.gui.graphics.VCOColors;
import ch.dunes.gui.graphics.VCOFonts;
import ch.dunes.gui.graphics.VCOGradient;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.SwingConstants;
import javax.swing.border.LineBorder;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.UIResource;
import javax.swing.plaf.basic.BasicComboBoxUI;

/**
 * Swaps the base delegate's font and border for the field ones, supplies a down-pointing arrow
 * button and paints the current value's background with the field gradient; the base delegate
 * still lays out the box and paints the value over that background.
 */
public class VCOComboBoxUI extends BasicComboBoxUI {

	public static ComponentUI createUI(JComponent c) {
		return new VCOComboBoxUI();
	}

	protected void installDefaults() {
		super.installDefaults();
		// A font set by the caller (not a UIResource) is kept; only a missing or look-and-feel
		// default font is replaced, and the border below follows the same rule.
		if (comboBox.getFont() == null || comboBox.getFont() instanceof UIResource) {
			comboBox.setFont(VCOFonts.FIELD);
		}
		if (comboBox.getBorder() == null || comboBox.getBorder() instanceof UIResource) {
			comboBox.setBorder(new LineBorder(VCOColors.FIELDBORDER_EDITABLE));
		}
	}

	protected JButton createArrowButton() {
		JButton button = new DunesArrowButton(SwingConstants.SOUTH);
		// Keeps the component name the base delegate gives its arrow button.
		button.setName("ComboBox.arrowButton");
		return button;
	}

	public void paintCurrentValueBackground(Graphics g, Rectangle bounds, boolean hasFocus) {
		Graphics2D g2 = (Graphics2D) g;
		// The base delegate paints the value text next with this same graphics, so the
		// antialiasing set here applies to that text.
		g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		VCOGradient.fieldGradient(g2, bounds.x, bounds.y, bounds.width, bounds.height, comboBox.isEnabled(), false);
	}
}
