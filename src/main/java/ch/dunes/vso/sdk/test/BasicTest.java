/*
 * Runs the sdk-test-04.js resource from this package through the shared test setup.
 */
package ch.dunes.vso.sdk.test;

/**
 * 
 *	This test class evaluates the sdk-test-04.js script resource.
 *
 */
public class BasicTest extends AbstractTest
{
    public void testBasic() throws Exception
    {
		evaluateScriptResource("sdk-test-04.js", "sdk-test-04.js") ;		    	
    }
}
