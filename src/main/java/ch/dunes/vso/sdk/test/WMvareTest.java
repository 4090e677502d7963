/*
 * testScripting runs the script resource vmware2.js. atestInventory prints the VMware namespace
 * tree depth-first through inventory, which starts at the namespace root when parent is null and
 * otherwise follows the CHILDREN relation of the parent's type and id. Each element is printed
 * indented by its depth.
 */
package ch.dunes.vso.sdk.test;

import ch.dunes.model.sdk.FinderResult;
import ch.dunes.model.type.ConvertorContext;

import java.util.List;

public class WMvareTest extends AbstractTest {
	
	
	public void atestInventory() throws Exception {
		
		inventory(0,null) ;
		
	}
	
	public void testScripting() throws Exception {
		
		evaluateScriptResource("vmware2.js","Test VMWare 2") ;
		
	}
	
	private void inventory(int level , FinderResult parent) throws Exception {
		if ( parent == null ) {
			System.out.println("***** BEGIN ROOT ********") ;
			List list = getModulesFactory().findRelation(
					getSessionID(),
					"VMware:",
					null,
					"CHILDREN",
					ConvertorContext.REMOTE_CONTEXT) ;
			
			
			// If the root relation list is null the walk stops with a RuntimeException, since
			// there is nothing to descend into.
			if (list == null ) {
				throw new RuntimeException("root inventory -> null ") ;
			} else {
				List results = getModulesFactory().convertToFinderResults(list) ;
				for (int i = 0 ; i < results .size() ; i++) {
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
			
			// A null child list is treated as a leaf and printed as (LEAF) at the child depth,
			// whereas an empty list prints nothing.
			if (list != null ) {
				List results = getModulesFactory().convertToFinderResults(list) ;
				for (int i = 0 ; i < results .size() ; i++) {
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
