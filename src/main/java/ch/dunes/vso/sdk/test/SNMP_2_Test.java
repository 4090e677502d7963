/*
 * Walks the SNMP inventory tree depth-first and prints each element indented by its depth, then
 * registers one SNMP:Element URI with the modules factory. inventory starts from the SNMP
 * namespace root when parent is null. Otherwise it asks for the CHILDREN relation of the parent's
 * type and id.
 */
package ch.dunes.vso.sdk.test;

import ch.dunes.model.URIGenerator;
import ch.dunes.model.sdk.FinderResult;
import ch.dunes.model.type.ConvertorContext;
import ch.dunes.util.URI;

import java.util.List;

public class SNMP_2_Test extends AbstractTest {
	
	
	public void testInventory() throws Exception {
		
		inventory(0,null) ;
		
		URI uri = URIGenerator.toUri("SNMP:Element", "gateway-1/1.3.6.1.2.1.1.3.0") ;
		
		getModulesFactory().addWatchedUri(uri) ;
		
		// Blocks until one byte arrives on standard input, so the test does not return right after
		// the URI is added.
		System.in.read() ;
		
	}
	
	private void inventory(int level , FinderResult parent) throws Exception {
		if ( parent == null ) {
			System.out.println("***** BEGIN ROOT ********") ;
			List list = getModulesFactory().findRelation(
					getSessionID(),
					"SNMP:",
					null,
					"CHILDREN",
					ConvertorContext.REMOTE_CONTEXT) ;
			
			
			if (list == null ) {
				throw new RuntimeException("root inventory -> null ") ;
			} else {
				List results = getModulesFactory().convertToFinderResults(list) ;
				for (int i = 0 ; i < results.size() ; i++) {
					FinderResult elm = (FinderResult) results.get(i) ;
					displayFinderResult(level, elm) ;
					inventory(level+1, elm) ;
				}				
			}
			System.out.println("***** END ROOT ********") ;
			
		} else {
			List list = getModulesFactory().findRelation(
					getSessionID(),
					parent.getType(),
					parent.getId(),
					"CHILDREN",
					ConvertorContext.REMOTE_CONTEXT) ;
			
			// A null child list marks a leaf and prints (LEAF) one level below its parent, while a
			// null root list fails the test.
			if (list != null ) {
				List results = getModulesFactory().convertToFinderResults(list) ;
				for (int i = 0 ; i < results.size() ; i++) {
					FinderResult elm = (FinderResult) results.get(i) ;
					displayFinderResult(level, elm) ;
					inventory(level+1, elm) ;
				}
			} else {
				displayLine(level, "(LEAF)") ;
			}
		}
	}
		
	
}
