/*
 * Unchecked exception, a subclass of RuntimeException, for plug-in failures that cannot be
 * retried; because it is unchecked it can leave methods whose signatures declare no exceptions.
 */
package ch.dunes.vso.sdk.api;

import java.io.Serializable;

/**
 * This exception should be thrown in all plug-in method implementations when a
 * plug-in operation fails and <i>cannot</i> be retried.
 * The discovery process will fail with a fatal error and the discovery state is
 * no longer safe to use.
 *
 *
 */
public class PluginOperationException extends RuntimeException implements Serializable
{
	private static final long serialVersionUID = 1L;

    /**
     * @param message a reason for the error
     */
    public PluginOperationException(String message)
    {
        super(message);
    }
}
