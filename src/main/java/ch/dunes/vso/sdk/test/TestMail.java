/*
 * Runs the script resource mail-01.js, setting the module-path system property to a local
 * directory before the inherited setup runs.
 */
package ch.dunes.vso.sdk.test;

public class TestMail extends AbstractTest {
	
	
	protected void setUp() throws Exception {
		System.setProperty("ch.dunes.vso.module-path","C:/Dunes/dunes.jars.vso.2.5") ;
		super.setUp() ;
	}
	
	
	protected void tearDown() throws Exception {
		super.tearDown() ;
	}

	public void testScripting() throws Exception {
		evaluateScriptResource("mail-01.js","mail-01.js testing") ;
	}

	
	
}
