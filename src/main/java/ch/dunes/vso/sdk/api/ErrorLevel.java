/*
 * Ranks plug-in error levels on an integer scale from Fatal at 3 down to Debug at -1. Callers can
 * compare levels by number through getSeverity rather than by enum order.
 */
package ch.dunes.vso.sdk.api;

import java.io.Serializable;

/**
 * Possible error levels for the plug-in.
 *
 */
public enum ErrorLevel implements Serializable
{
    /** signals a fatal error preventing the plugin to work properly. ! The plugin must be removed. */
    Fatal(3),
    /** signals a major error making the plugin almost ineffective but not preventing it from working. ! the
     * plugin should be removed. */
    Error(2),
    /** signals a warning during plugin initialization. the warning might affect the proper functioning of the
     * plugin. ! administrative intervention is recommended. */
    Warning(1),
    /** signals an information message. ! production usage is not recommended */
    Info(0),
    /** signals a debugging message. ! production usage is strictly prohibited */
    Debug(-1);

    private static final long serialVersionUID = 1L;

    private int severity;

    private ErrorLevel(int severity)
    {
        this.severity = severity;
    }

    /**
     * Returns the number fixed in the constant's declaration, where higher means more severe; a
     * test such as getSeverity() >= Warning.getSeverity() therefore keeps Warning, Error and Fatal
     * and drops Info and Debug.
     */
    public int getSeverity()
    {
        return severity;
    }

}
