/*
 * Checked exception carrying only a message, with no cause or extra fields.
 */
package ch.dunes.model.sdk;

import java.io.Serializable;

public class SDKInitializationException extends Exception implements Serializable
{
	private static final long serialVersionUID = 1L;

	public SDKInitializationException(String message)
	{
		super(message);
	}
}
