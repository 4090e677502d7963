/*
 * Fetches every ModuleInfo known to the modules factory and prints each module's display name on
 * its own line, walking the collection with a raw iterator and a cast.
 */
package ch.dunes.vso.sdk.test;

import ch.dunes.model.sdk.ModuleInfo;

import java.util.Collection;
import java.util.Iterator;

public class TestModuleInfos extends AbstractTest {
	
	
	public void testLoading() throws Exception {
		
		Collection infos = java.util.Arrays.asList(getModulesFactory().getAllModuleInfo()) ;
		
		Iterator iter = infos.iterator() ;
		while (iter.hasNext()) {
			ModuleInfo info = (ModuleInfo) iter.next() ;
			System.out.println("Module : "+info.getModuleDisplayName()) ;
		}
		
	}
	
}
