/*
 * Combo box editor whose text field uses VMOTextFieldUI and no border, so an editable combo box
 * looks like the other fields.
 */
package ch.dunes.gui.plaf;

import ch.dunes.gui.graphics.VCOFonts;

import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;
import javax.swing.plaf.basic.BasicComboBoxEditor;

public class VCOComboBoxEditor extends BasicComboBoxEditor {

	protected JTextField createEditorComponent() {
		JTextField field = super.createEditorComponent();
		field.setUI(new VMOTextFieldUI());
		field.setFont(VCOFonts.FIELD);
		field.setBorder(new EmptyBorder(0, 2, 0, 0));
		return field;
	}
}
