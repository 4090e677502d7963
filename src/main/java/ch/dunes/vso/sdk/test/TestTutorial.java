/*
 * Runs the script resource sdktutorial-01.js, setting module-path to /Dunes before the inherited
 * setup runs.
 */
package ch.dunes.vso.sdk.test;

public class TestTutorial extends AbstractTest {
	
	
	protected void setUp() throws Exception {
		System.setProperty("ch.dunes.vso.module-path","/Dunes") ;
		super.setUp() ;
	}
	
	
	
	public void testScripting() throws Exception {
		evaluateScriptResource("sdktutorial-01.js","sdktutorial-01.js") ;
	}

	
}
