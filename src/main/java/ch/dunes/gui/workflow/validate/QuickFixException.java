package ch.dunes.gui.workflow.validate;

/**
 * Simple Exception class that should be thrown by the QuickFixAction when
 * fixing a problem does not work as planned
 * 
 */
public class QuickFixException extends Exception {
    /**
     * Standard constructor, just with an error message
     * 
     * @param message
     *            The User readable error message
     */
    public QuickFixException(String message) {
        // The message is shown to the user by blinking it over the result table.
        super(message);
    }
}
