/*
 * Looks up the module named VMware3 and prints its XML documentation, or prints a message to
 * standard error when no module has that name.
 */
package ch.dunes.vso.sdk.test;

import ch.dunes.vso.sdk.SDKModuleDescription;

public class TestDocumentation extends AbstractTest {
	
	
	public void testXmlDocumentation() {
		
		SDKModuleDescription moduleDescription = getModulesFactory().getModuleWithName("VMware3") ;
		
		if (moduleDescription != null) {
		    String data = moduleDescription.getModuleInfo().getXmlDocumentation() ;
		    System.out.println(""+data) ;
		} else {
			System.err.println("No module found") ;
		}
		
		
	}
	
}
