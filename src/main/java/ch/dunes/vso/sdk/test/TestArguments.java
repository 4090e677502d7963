/*
 * Runs the script resource sdk-test-04.js under the inherited test setup.
 */
package ch.dunes.vso.sdk.test;

public class TestArguments extends AbstractTest {
	
	
	public void testScripting() throws Exception {
		evaluateScriptResource("sdk-test-04.js","Testing aruments of methods") ;
	}
	

	
}
