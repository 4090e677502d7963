/*
 * Combo box renderer: field font and text colour, the shared selection colour for the selected row
 * of the list, and a transparent cell for the value shown in the box itself (index -1), so the
 * field gradient of VCOComboBoxUI shows through.
 */
package ch.dunes.gui.plaf;

import ch.dunes.gui.graphics.VCOColors;
import ch.dunes.gui.graphics.VCOFonts;

import java.awt.Component;

import javax.swing.JList;
import javax.swing.border.EmptyBorder;
import javax.swing.plaf.basic.BasicComboBoxRenderer;

public class VCOComboBoxRenderer extends BasicComboBoxRenderer {
	private static final long serialVersionUID = 1L;

	public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected,
			boolean cellHasFocus) {
		super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
		setFont(VCOFonts.FIELD);
		setBorder(new EmptyBorder(1, 2, 1, 2));
		if (index < 0) {
			setOpaque(false);
			setForeground(list.isEnabled() ? VCOColors.FIELDTEXT_EDITABLE : VCOColors.FIELDTEXT_DISABLED);
		} else {
			setOpaque(true);
			setBackground(isSelected ? VCOColors.TABLECELLBACKGROUND_SELECTED : VCOColors.TABLECELLBACKGROUND_UNSELECTED);
			setForeground(isSelected ? VCOColors.TABLECELLTEXT_SELECTED : VCOColors.TABLECELLTEXT_UNSELECTED);
		}
		return this;
	}
}
