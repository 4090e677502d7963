package ch.dunes.gui;

import java.awt.Component;
import java.util.regex.Pattern;

import javax.swing.JComboBox;
import javax.swing.JTextField;
import javax.swing.text.AbstractDocument;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

/**
 * A {@link javax.swing.text.Document Document} class
 * that insures variable name-compliance.
 */
public class MemberDocument extends PlainDocument {

	/**
	 * The whole text must match: the first character is a letter or underscore, and the rest may
	 * also contain digits. For example, "_a9" is accepted and "9a" is rejected.
	 */
	public static final String ALLOWED_CHARS = "[A-Za-z_]+[A-Za-z0-9_]*";

	public static final String ARG_EXPRESSION = "[A-Za-z_]+[A-Za-z0-9_]*";

	/**
	 * indicates whether invalid characters should be removed
	 */
	protected boolean m_hideInvalidChars = true;

	/**
	 * Default constructor
	 */
	public MemberDocument() {}

	/**
	 * Constructor taking a flag for hiding invalid characters; the flag is
	 * currently ignored.
	 * 
	 * @param hideInvalidChars
	 *          hide invalid characters if <code>true</code>
	 */
	public MemberDocument(boolean hideInvalidChars) {
	}

	/**
	 * Constructs a member name document.
	 * 
	 * @param c
	 *          the storage for the document
	 */
	protected MemberDocument(AbstractDocument.Content c) {
		super(c);
	}

	/**
	 * Inserts some content into the document, only if the resulting text is
	 * a valid member name.
	 * 
	 * @param offs
	 *          The starting offset >= 0.
	 * @param text
	 *          The string to insert.
	 * @param attrSet
	 *          The attributes for the inserted content.
	 * 
	 * @exception BadLocationException
	 *              the given insert position is not a valid position within the
	 *              document
	 */
	@Override
	public void insertString(int offs, String text, AttributeSet attrSet)
			throws BadLocationException {
		// Validate the entry using the expression
		StringBuffer toCheck = new StringBuffer(getText(0, getLength()));
		// The check runs on the text as it would look after the insert, so inserting "9" at offset
		// 0 of "abc" is refused because "9abc" fails.
		toCheck.insert(offs, text);
		// A failing insert is dropped whole, with no partial insert and no exception. Removals are
		// not checked, so the text can still become empty.
		if (Pattern.matches(ALLOWED_CHARS, toCheck))
			super.insertString(offs, text, attrSet);
	}

	/**
	 * Installs a member name document into the specified combo box.
	 * 
	 * @param cBox
	 *          the combo box
	 * 
	 * @see #installInJTextField(JTextField)
	 */
	public static void installInComboBox(JComboBox cBox) {
		Component editorComponent = cBox.getEditor().getEditorComponent();
		// Other editor components are left unchanged.
		if (editorComponent instanceof JTextField)
			installInJTextField((JTextField) editorComponent);
	}

	/**
	 * Installs a member name document into the specified text field.
	 * 
	 * @param textField
	 *          the text field to install into
	 * 
	 * @see #installInComboBox
	 */
	public static void installInJTextField(JTextField textField) {
		// Replaces the field's document, which discards any text it already held.
		textField.setDocument(new MemberDocument());
	}
}
