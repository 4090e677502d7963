package ch.dunes.mbean.util;

/**
 * Exception thrown by the service MBeans and their invokers.
 * The error code tells where the call failed: 2 no MBean with that name, 3 bad object name,
 * 4 the operation itself threw, 5 no operation or attribute matches, 7 no such attribute,
 * 8 invalid attribute value. The original exception is kept for the caller.
 */
public class DunesMBeanException extends Exception {

    private static final long serialVersionUID = 1L;

    private long errorCode;

    private Exception originalException;

    public DunesMBeanException(String message) {
        super(message);
    }

    public DunesMBeanException(long errorCode, Exception originalException) {
        this(errorCode, originalException != null ? originalException.getMessage() : null, originalException);
    }

    public DunesMBeanException(long errorCode, String message, Exception originalException) {
        super(message, originalException);
        this.errorCode = errorCode;
        this.originalException = originalException;
    }

    public long getErrorCode() {
        return errorCode;
    }

    public Exception getOriginalException() {
        return originalException;
    }
}
