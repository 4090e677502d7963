/*
 * Checked exception whose only content is the message handed to its constructor.
 */
package ch.dunes.vso.sdk;

/**
 * This exception is thrown when a method is not thread safe
 * and the developer is trying to execute this method concurently.
 */
public class ConcurrentInvocationException extends Exception
{
	public ConcurrentInvocationException(String mg)
	{
		super(mg);
	}
}
