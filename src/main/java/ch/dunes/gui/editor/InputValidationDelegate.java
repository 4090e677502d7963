package ch.dunes.gui.editor;

import javax.swing.text.Document;

/**
 * Checks the text typed into a ValidatedDocument and is told the resulting error.
 */
public interface InputValidationDelegate {
    /**
     * @return an error message, or null when the input is valid
     */
    public String validateInput(String input);

    /**
     * @param error the error message, or null when the document holds valid text
     */
    public void setDocumentError(Document doc, String error);
}
