/*
 * Checked exception holding only a message, signalling that the plug-in lacks the license for the
 * requested action; callers must catch or declare it.
 */
package ch.dunes.vso.sdk.api;

import java.io.Serializable;

/**
 * This exception should be thrown in case the plug-in is not properly
 * licensed to perform its action.
 *
 *
 */
public class PluginLicenseException extends Exception implements Serializable
{
	private static final long serialVersionUID = 1L;

	/**
     * @param message a reason for the error
     */
    public PluginLicenseException(String message)
    {
        super(message);
    }
}
