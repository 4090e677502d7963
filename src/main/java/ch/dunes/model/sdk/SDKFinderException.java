/*
 * Checked exception carrying only a message, declared by the lookup methods of ISDKModuleFactory.
 */
package ch.dunes.model.sdk;

import java.io.Serializable;

public class SDKFinderException extends Exception implements Serializable
{
	private static final long serialVersionUID = 1L;

	public SDKFinderException(String message)
	{
		super(message);
	}
}
