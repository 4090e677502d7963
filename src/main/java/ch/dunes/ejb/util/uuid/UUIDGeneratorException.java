package ch.dunes.ejb.util.uuid;

/**
 * Checked failure of getNextUUID when no high key can be obtained remotely.
 */
public class UUIDGeneratorException extends Exception {

    /**
     * Constructs an instance of <code>UUIDGeneratorException</code> with
     * no detail message.
     */
    public UUIDGeneratorException() {
    }

    /**
     * Constructs an instance of <code>UUIDGeneratorException</code> with
     * the specified detail message.
     * @param msg the detail message.
     */
    public UUIDGeneratorException(String msg) {
        super(msg);
    }
}
