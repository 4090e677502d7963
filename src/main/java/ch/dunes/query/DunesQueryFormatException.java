/*
 * Checked exception for badly formed queries. Its four constructors only pass the message and
 * cause on to Exception and add no state.
 */
package ch.dunes.query;

public class DunesQueryFormatException extends Exception {

    private static final long serialVersionUID = 1L;
    

    public DunesQueryFormatException() {
        super();
    }

    public DunesQueryFormatException(String message) {
        super(message);
    }

    public DunesQueryFormatException(String message, Throwable cause) {
        super(message, cause);
    }

    public DunesQueryFormatException(Throwable cause) {
        super(cause);
    }
    
    
}
