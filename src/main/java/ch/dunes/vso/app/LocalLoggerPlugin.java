/*
 * Implements the JBoss LoggerPlugin by writing each message straight to the process console behind
 * a level prefix. Trace, debug and info always report as enabled. Trace through warn go to
 * standard output, and error and fatal go to standard error. Each throwable overload prints the
 * stack trace after the message line.
 */
package ch.dunes.vso.app;

import org.jboss.logging.LoggerPlugin;

/**
 * Local Logger Plugin to print jboss log messages to the console 
 */
public class LocalLoggerPlugin implements LoggerPlugin {
    
    /**
     * These flags start true and nothing in this class changes them, so the is...Enabled checks
     * always report true and callers never filter out trace or debug output.
     */
    private boolean debug = true;
    private boolean info = true;
    private boolean trace = true;

    /* (non-Javadoc)
     * @see org.jboss.logging.LoggerPlugin#init(java.lang.String)
     */
    public void init(String arg0) {
        // do nothing
    }

    /* (non-Javadoc)
     * @see org.jboss.logging.LoggerPlugin#isTraceEnabled()
     */
    public boolean isTraceEnabled() {
        return trace;
    }

    /* (non-Javadoc)
     * @see org.jboss.logging.LoggerPlugin#trace(java.lang.Object)
     */
    public void trace(Object message) {
        // The message is joined by string concatenation, so a null message prints as "[TRACE] -
        // null".
        System.out.println("[TRACE] - " + message);
    }

    /* (non-Javadoc)
     * @see org.jboss.logging.LoggerPlugin#trace(java.lang.Object, java.lang.Throwable)
     */
    public void trace(Object message, Throwable throwable) {
        System.out.println("[TRACE] - " + message);
        // printStackTrace writes to standard error, so the message line and its trace can land on
        // different streams and appear out of order; a null throwable throws NullPointerException
        // after the message has been printed.
        throwable.printStackTrace();
    }

    /* (non-Javadoc)
     * @see org.jboss.logging.LoggerPlugin#isDebugEnabled()
     */
    public boolean isDebugEnabled() {
        return debug;
    }

    /* (non-Javadoc)
     * @see org.jboss.logging.LoggerPlugin#debug(java.lang.Object)
     */
    public void debug(Object message) {
        System.out.println("[DEBUG] - " + message);        
    }

    /* (non-Javadoc)
     * @see org.jboss.logging.LoggerPlugin#debug(java.lang.Object, java.lang.Throwable)
     */
    public void debug(Object message, Throwable throwable) {
        System.out.println("[DEBUG] - " + message);
        throwable.printStackTrace();        
    }

    /* (non-Javadoc)
     * @see org.jboss.logging.LoggerPlugin#isInfoEnabled()
     */
    public boolean isInfoEnabled() {
        return info;
    }

    /* (non-Javadoc)
     * @see org.jboss.logging.LoggerPlugin#info(java.lang.Object)
     */
    public void info(Object message) {
        // The prefix is padded to "[INFO ]" so that every level label is five characters wide and
        // messages line up in the console.
        System.out.println("[INFO ] - " + message);
    }

    /* (non-Javadoc)
     * @see org.jboss.logging.LoggerPlugin#info(java.lang.Object, java.lang.Throwable)
     */
    public void info(Object message, Throwable throwable) {
        System.out.println("[INFO ] - " + message);
        throwable.printStackTrace();        
    }

    /* (non-Javadoc)
     * @see org.jboss.logging.LoggerPlugin#warn(java.lang.Object)
     */
    public void warn(Object message) {
        System.out.println("[WARN ] - " + message);        
    }

    /* (non-Javadoc)
     * @see org.jboss.logging.LoggerPlugin#warn(java.lang.Object, java.lang.Throwable)
     */
    public void warn(Object message, Throwable throwable) {
        System.out.println("[WARN ] - " + message);
        throwable.printStackTrace();        
    }

    /* (non-Javadoc)
     * @see org.jboss.logging.LoggerPlugin#error(java.lang.Object)
     */
    public void error(Object message) {
        // Error and fatal switch to System.err, which keeps them on the same stream as the stack
        // traces.
        System.err.println("[ERROR] - " + message);
    }

    /* (non-Javadoc)
     * @see org.jboss.logging.LoggerPlugin#error(java.lang.Object, java.lang.Throwable)
     */
    public void error(Object message, Throwable throwable) {
        System.err.println("[ERROR] - " + message);
        throwable.printStackTrace();
    }

    /* (non-Javadoc)
     * @see org.jboss.logging.LoggerPlugin#fatal(java.lang.Object)
     */
    public void fatal(Object message) {
        System.err.println("[FATAL] - " + message);
    }

    /* (non-Javadoc)
     * @see org.jboss.logging.LoggerPlugin#fatal(java.lang.Object, java.lang.Throwable)
     */
    public void fatal(Object message, Throwable throwable) {
        System.err.println("[FATAL] - " + message);
        throwable.printStackTrace();
    }
}
