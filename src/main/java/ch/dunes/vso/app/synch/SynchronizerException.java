/*
 * Checked exception for synchronization failures, carrying either a message or a wrapped cause.
 */
package ch.dunes.vso.app.synch;

import ch.dunes.util.Localizator;

/**
 * Signals that an unexpected but catchable event has occurred during synchronization.
 */
@SuppressWarnings("serial")
public class SynchronizerException extends Exception {
    /**
     * Constructs a SynchronizerException with no detail message.
     */
    public SynchronizerException() {
        super();
    }

    /**
     * Constructs a SynchronizerException with the specified detail message.
     * 
     * @param s
     *            java.lang.String - the detail message.
     */
    public SynchronizerException(String s) {
        super(s);
    }

    /**
     * Constructs a SynchronizerException with the specified detail message and source.
     * 
     * @param message
     *            a String that describes this exception.
     * @param source
     *            the object that caused this exception.
     */
    public SynchronizerException(String message, Throwable source) {
        super(message, source);
    }

    /**
     * Constructs a SynchronizerException with the specified cause.
     */
    public SynchronizerException(Throwable cause) {
        super(cause);
    }

    /**
     * Whenever a cause is set, the message given to the constructor is ignored and the SYNCH_ERROR
     * text from the Synchronizer bundle is returned instead, so the message-and-source constructor
     * also shows only the generic text. The bundle is looked up again on every call.
     */
    public String getMessage() {
        Throwable throwable = getCause();
        if (throwable != null) {
            Localizator lc = new Localizator(getClass().getClassLoader(), "ch/dunes/vso/app/synch/Synchronizer");
            return lc.getResourceString("SYNCH_ERROR");
        } else
            return super.getMessage();
    }

}
