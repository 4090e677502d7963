package ch.dunes.log;

import java.io.Serializable;

/**
 * Logging-class for the scripting executions. Collects events and severity from
 * an executions.
 * 
 */
public class ScriptingExecutionLog implements Comparable<ScriptingExecutionLog>, Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Severity indicating just debug log messages.
     */
    public static final int SEVERITY_DEBUG = -1;

    /**
     * Severity indicating just info log messages.
     */
    public static final int SEVERITY_INFO = 0;

    /**
     * Severity indicating warnings in the log.
     */
    public static final int SEVERITY_WARNING = 1;

    /**
     * Severity indicating errors and exceptions in the log.
     */
    public static final int SEVERITY_ERROR = 2;

    private long timestamp;

    private int severity;

    private String text;

    private String id;

    /**
     * Constructor with the timestamp, severity and a text to be logged.
     * 
     * @param id
     *            logger id
     * @param timestamp
     *            current date (milliseconds since Jan-01-1970)
     * @param severity
     *            level of severity, i.e. {@link #SEVERITY_DEBUG},
     *            {@link #SEVERITY_INFO}, {@link #SEVERITY_WARNING},
     *            {@link #SEVERITY_ERROR}
     * @param text
     *            the message to log
     */
    public ScriptingExecutionLog(String id, long timestamp, int severity, String text) {
        this.timestamp = timestamp;
        this.severity = severity;
        this.text = text;
        this.id = id;
    }

    /**
     * The log's severity ({@link #SEVERITY_DEBUG}, {@link #SEVERITY_INFO},
     * {@link #SEVERITY_WARNING}, {@link #SEVERITY_ERROR}).
     * 
     * @return the current severity
     */
    public int getSeverity() {
        return severity;
    }

    /**
     * The logs text.
     * 
     * @return the log message
     */
    public String getText() {
        return text;
    }

    /**
     * The current date (milliseconds since Jan-01-1970).
     * 
     * @return date
     */
    public long getTimestamp() {
        return timestamp;
    }

    /**
     * Comparisation based on the log messages timestamp.
     * 
     * @see Comparable#compareTo(Object)
     */
    public int compareTo(ScriptingExecutionLog log) {
        // ascending order
        return Long.compare(this.timestamp, log.timestamp);
    }

    /**
     * Id of the logger (execution id)
     * 
     * @return the logger id
     */
    public String getId() {
        return this.id;
    }
}
