/*
 * Walks the VSM inventory tree depth-first and prints each element indented by its depth. When
 * parent is null, inventory starts from the VSM namespace root, and a null answer there fails the
 * test. Otherwise it asks for the CHILDREN relation of the parent's type and id and recurses into
 * each child at level+1.
 */
package ch.dunes.vso.sdk.test;

import ch.dunes.model.sdk.FinderResult;
import ch.dunes.model.type.ConvertorContext;

import java.util.List;

public class VSMTest extends AbstractTest {
	
	
	public void testInventory() throws Exception {
		
		inventory(0,null) ;
		
	}
	
	private void inventory(int level , FinderResult parent) throws Exception {
		if ( parent == null ) {
			System.out.println("***** BEGIN ROOT ********") ;
			List list = getModulesFactory().findRelation(
					getSessionID(),
					"VSM:",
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
			
			// A null child list marks a leaf, printed as (LEAF) at the level passed in, which is
			// one deeper than the parent's line.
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
