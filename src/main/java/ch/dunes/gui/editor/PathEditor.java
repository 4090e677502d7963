package ch.dunes.gui.editor;

/**
 * The <code>PathEditor</code> class allows path edition.
 *
 */
public class PathEditor extends EnumerableEditor {
	
	public PathEditor() {
		super();
	}

	/*
	 * (non-Javadoc)
	 * @see ch.dunes.gui.editor.EnumerableEditor#convertEditorString(java.lang.Object)
	 */
    @Override
	public String convertEditorString(Object value) {
		if (value!=null) return value.toString();
		else return null;
    }

	/*
	 * (non-Javadoc)
	 * @see ch.dunes.gui.editor.EnumerableEditor#convertEditorValue(java.lang.String)
	 */
    @Override
	public Object convertEditorValue(String textField) {
		return textField;
    }
	
    /**
     * The (?s) flag lets '.' cross line breaks, so a forbidden character after a newline is still
     * rejected. Null input goes straight to the superclass check.
     */
    @Override
    public String validateInput(String input) {
    	 // rejects any input containing one of the forbidden characters
    	 if (input!=null && input.matches("(?s).*[;\"'*?<>|].*")) return "Not a valid path !";
    	 return super.validateInput(input);
    }
}
