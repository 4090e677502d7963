/*
 * Serves as the document for duration text fields and editable combo boxes. Each insert first
 * builds the resulting text and runs it through DurationHelper.fromString. The static helpers
 * install a fresh instance as a field's document.
 */
package ch.dunes.gui;

import ch.dunes.util.DurationHelper;

import java.awt.Component;

import javax.swing.JComboBox;
import javax.swing.JTextField;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

public class DurationDocument extends PlainDocument {

	public void insertString(int offset, String str, AttributeSet a)
			throws BadLocationException {
		StringBuffer sb = new StringBuffer(getText(0, getLength()));
		sb.insert(offset, str);
		
		try {
			DurationHelper.fromString(sb.toString());
		} catch (IllegalArgumentException iae) {
			// the text is inserted even if it is not a valid duration
		}
		
		super.insertString(offset, str, a);
	}

	public static void installInComboBox(JComboBox c) {
		// Only a combo box whose editor component is a JTextField gets the document; any other box
		// is left unchanged.
		Component comp = c.getEditor().getEditorComponent();
		if (comp instanceof JTextField) {
			JTextField tf = (JTextField) comp;
			installInJTextField(tf);
		}
	}

	public static void installInJTextField(JTextField tf) {
		// Installing a new, empty document discards the field's current text.
		DurationDocument doc = new DurationDocument();
		tf.setDocument(doc);
	}
}
