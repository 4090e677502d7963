/*
 * Runs the script resource sdkjdbc-02.js, setting the module-path system property to /Dunes before
 * the inherited setup runs.
 */
package ch.dunes.vso.sdk.test;

public class TestJDBC2 extends AbstractTest {
	
	
	protected void setUp() throws Exception {
		System.setProperty("ch.dunes.vso.module-path","/Dunes") ;
		super.setUp() ;
	}
	
	
	protected void tearDown() throws Exception {
		super.tearDown() ;
	}

	public void testScripting() throws Exception {
		evaluateScriptResource("sdkjdbc-02.js","sdkjdbc-02.js") ;
	}

	
}
