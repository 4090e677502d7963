/*
 * Loads the XML module, with module-path set to /Dunes first, and prints what it exposes. That
 * covers the result of getResource and getResourceData for one GIF path, then the module's
 * workflow palette, documentation and image data from its ModuleInfo.
 */
package ch.dunes.vso.sdk.test;

import ch.dunes.model.sdk.ModuleInfo;
import ch.dunes.vso.sdk.SDKModuleDescription;

public class TestResources extends AbstractTest {
	
	protected void setUp() throws Exception {
		System.setProperty("ch.dunes.vso.module-path","/Dunes") ;
		super.setUp() ;
	}
	
	
	protected void tearDown() throws Exception {
		super.tearDown() ;
	}
	
	
	public void testLoadImage() throws Exception {
		
		SDKModuleDescription moduleDescription = getModulesFactory().getModuleWithName("XML") ;
		ModuleInfo info = moduleDescription.getModuleInfo() ;
		
		System.out.println("RESOURCE : "+moduleDescription.getResource("ch/dunes/skull.gif")) ;
		byte[] data = moduleDescription.getResourceData("ch/dunes/skull.gif") ;
		// Concatenating the byte array prints the array's type and identity hash, not its content.
		System.out.println("Image : "+data) ;
		
		System.out.println("Palette module : "+info.getXmlWorkflowPalette()) ;
		System.out.println("Doc module : "+info.getXmlDocumentation()) ;
		System.out.println("Image module : "+info.getModuleImageData()) ;
		
		
	}
	
}
