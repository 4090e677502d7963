/*
 * Runs the script resource telnet-01.js, setting the module-path system property to /Dunes before
 * the inherited setup runs.
 */
package ch.dunes.vso.sdk.test;

public class TestTelnet extends AbstractTest {
	
	
	protected void setUp() throws Exception {
		System.setProperty("ch.dunes.vso.module-path","/Dunes") ;
		super.setUp() ;
	}
	
	
	protected void tearDown() throws Exception {
		super.tearDown() ;
	}

	public void testScripting() throws Exception {
		evaluateScriptResource("telnet-01.js","telnet-01.js") ;
	}

	
}
