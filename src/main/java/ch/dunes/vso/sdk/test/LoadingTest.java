/*
 * Passes whenever setUp and tearDown succeed, so it checks only plugin loading and session
 * handling.
 */
package ch.dunes.vso.sdk.test;

/**
 * 
 *	This testing class checks that VSO loads correctly.
 *
 */
public class LoadingTest extends AbstractTest
{
	/**
	 * Simple test !
	 */
	public void testSimple()
	{
		System.out.println("OK") ;
	}
}
