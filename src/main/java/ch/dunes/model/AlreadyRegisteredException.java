/*
 * Checked exception declared by IModelObject.register and IObjectFactory.registerObject. Each of
 * its four constructors passes its message and cause straight to Exception.
 */
package ch.dunes.model;

public class AlreadyRegisteredException extends Exception {
    private static final long serialVersionUID = 1L;

    public AlreadyRegisteredException() {
        super();
    }

    public AlreadyRegisteredException(String message) {
        super(message);
    }

    public AlreadyRegisteredException(Throwable cause) {
        super(cause);
    }

    public AlreadyRegisteredException(String message, Throwable cause) {
        super(message, cause);
    }
}
