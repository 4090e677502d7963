/*
 * Checked exception holding only a message, for plug-in operations that failed but may be retried;
 * because it is checked, callers must catch or declare it, unlike PluginOperationException.
 */
package ch.dunes.vso.sdk.api;

import java.io.Serializable;

/**
 * This exception should be thrown in all plug-in method implementations when a
 * plug-in operation can be retried. The discovery process will fail with an
 * error and the exception is reported simultaneously.
 *
 * Using an exception of this type ensures that the plug-in invocation can be
 * retried and the discovery state is not altered.
 *
 */
public class PluginExecutionException extends Exception implements Serializable
{
	private static final long serialVersionUID = 1L;

	public PluginExecutionException(String message)
    {
        super(message);
    }
}
