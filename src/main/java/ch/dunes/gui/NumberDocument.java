/*
 * Restricts a text document to numbers. Each insertion builds the text it would produce and is
 * accepted only if that whole text is a lone minus sign, or parses as a double written with digits,
 * a point and a leading minus only, or as a long in integer mode. The static
 * helpers install a decimal-mode instance into a text field or into an editable combo box's
 * editor.
 */
package ch.dunes.gui;

import java.awt.Component;

import javax.swing.JComboBox;
import javax.swing.JTextField;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

public class NumberDocument extends PlainDocument {
	protected String allowdChar = "[0-9]";
	protected boolean decimal = true;

	/**
	 * Creates a NumberDocument that approved only decimals numbers.
	 * allowedChars are set to be 0-9
	 */
	public NumberDocument() {
		this(true);
	}

	/**
	 * Creates a NumberDocument that approved only the passed in type of numbers
	 * allowedChars are set to be 0-9
	 *
	 * @param decimal if true decimal numbers are approved, otherwise only integers.
	 */
	public NumberDocument(boolean decimal) {
		this.decimal = decimal;
	}

	/**
	 * {@inheritDoc}
	 *
	 */
	public void insertString(int offs, String str, AttributeSet a)
		throws BadLocationException {

		// Example: inserting "." at offset 2 of "12" gives "12.", which Double.parseDouble
		// accepts. A lone "-" is accepted so that a negative number can be started.
		StringBuffer string = new StringBuffer(this.getText(0, this.getLength()));
		string.insert(offs,str);

		boolean approved = true;
		try {
			if (string.toString().equals("-"))
				approved = true;
			else if (decimal) {
				Double.parseDouble(string.toString());
				approved = string.toString().matches("-?[0-9.]+");
			}
			else
				Long.parseLong(string.toString());
		}
		catch (NumberFormatException e) {
			approved = false;
		}

		if (approved)
			super.insertString(offs, str, a);
	}


	/**
	 * Allows a simple installation of NumberDocument in JComboBox. The combobox
	 * must be editable etherwise no action takes place.
	 */
	public static void installInComboBox(JComboBox combo) {

		Component comp = combo.getEditor().getEditorComponent();
		if (comp instanceof JTextField)
			installInJTextField((JTextField)comp);

	}

	/**
	 * Allows a simple installation of NumberDocument in JTextField.
	 */
	public static void installInJTextField(JTextField field) {
		// Replaces the field's document, so its current text is dropped; the new document always
		// uses decimal mode.
		field.setDocument(new NumberDocument());
	}

}
