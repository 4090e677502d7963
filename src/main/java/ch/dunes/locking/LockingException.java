package ch.dunes.locking;

/**
 * This exception is thrown, when the locking could not be done.
 * 
 */
public class LockingException extends Exception {
    private static final long serialVersionUID = 1L;

    /**
     * Standard Constructor.
     */
    public LockingException() {
        super();
    }

    /**
     * Constructor with message.
     * 
     * @param message
     *            message describing the exception
     */
    public LockingException(String message) {
        super(message);
    }

    /**
     * Constructor with cause.
     * 
     * @param cause
     *            cause of the exception
     */
    public LockingException(Throwable cause) {
        super(cause);
    }

    /**
     * Constructor with message and cause.
     * 
     * @param message
     *            message describing the exception
     * @param cause
     *            cause of the exception
     */
    public LockingException(String message, Throwable cause) {
        super(message, cause);
    }
}
