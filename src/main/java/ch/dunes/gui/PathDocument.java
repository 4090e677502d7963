/*
 * Filters text inserted into a Swing text document so that it reads as a file path. Every
 * backslash becomes a forward slash and, unless the filter is turned off, each character matched
 * by NON_PATH_REGEXP is dropped before PlainDocument stores the text. The static helpers put a new
 * filtering instance into a plain JTextField or into a combo box's editor.
 */
package ch.dunes.gui;

import java.awt.Component;

import javax.swing.JComboBox;
import javax.swing.JTextField;
import javax.swing.text.AbstractDocument;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

public class PathDocument extends PlainDocument {

	/**
	 * A character class, so each of these characters is removed on its own wherever it appears,
	 * rather than as a sequence.
	 */
	public static final String NON_PATH_REGEXP = "[;\"'*?<>|]";
	
	protected boolean m_hideInvalidChars = true;
	
	public PathDocument() { super(); }
	
	public PathDocument(boolean hideInvalidChars) {
    	m_hideInvalidChars = hideInvalidChars;
    }

    protected PathDocument(AbstractDocument.Content c) {
    	super(c);
    }

    /**
     * Inserts a string as per document, replacing 
     * illegal file and directory characters.
     */
    public void insertString(int offset, String str, AttributeSet a)
            throws BadLocationException {
    	
        String newStr = str;
        
        // Slashes are normalised before filtering, so "C:\dir\a*b" becomes "C:/dir/ab". The colon
        // is kept because it is not in the class. A null str throws NullPointerException here.
        if (str.indexOf("\\") != -1) {
		    newStr = str.replace('\\','/');
		}
        if (m_hideInvalidChars) {
        	newStr = newStr.replaceAll( NON_PATH_REGEXP, "" );
        }
    
        super.insertString(offset, newStr, a);
    }

    /**
     * Helper method to install a PathDocument in a 
     * JComboBox. 
     */
    public static void installInComboBox(JComboBox cb) {
        Component comp = cb.getEditor().getEditorComponent();
         
        // Only a JTextField editor is changed; any other editor leaves the combo box as it was.
        if (comp instanceof JTextField) {        
            PathDocument fd = new PathDocument();
            ((JTextField)comp).setDocument(fd);
        }
    }
    
    /**
     * Helper method to install a PathDocument in a
     * JTextField. 
     */
    public static void installInJTextField(JTextField pathField) {
        // Both helpers use the default constructor, so the documents they install always drop
        // invalid characters.
        PathDocument fd = new PathDocument();
        pathField.setDocument(fd);
    }

}
