/*
 * Runs the script resource sdkxml-03.js and sets the module-path system property to /Dunes once
 * the inherited setup has returned.
 */
package ch.dunes.vso.sdk.test;

public class TestXml3 extends AbstractTest {
	
	protected void setUp() throws Exception {
		super.setUp() ;
		System.setProperty("ch.dunes.vso.module-path","/Dunes") ;
	}
	
	
	protected void tearDown() throws Exception {
		super.tearDown() ;
	}

	public void testScripting() throws Exception {
		evaluateScriptResource("sdkxml-03.js","sdkxml-03.js") ;
	}
	
}
