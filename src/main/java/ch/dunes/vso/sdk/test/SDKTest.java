/*
 * Runs queries against the Tutorial module through the modules factory, using the session from the
 * inherited helpers, and prints every hit. testFinderAll finds every Tutorial:Computer element
 * with the pattern "*", testInventory lists the root children of the Tutorial namespace, and
 * testFinderId fetches the element with id "cn=test". In each case the raw results pass through
 * convertToFinderResult(s) before displayFinderResult prints them at level 0. testScripting
 * instead runs a script resource.
 */
package ch.dunes.vso.sdk.test;

import ch.dunes.model.sdk.FinderResult;
import ch.dunes.model.type.ConvertorContext;
import ch.dunes.query.DunesQueryResult;

import java.util.List;

public class SDKTest extends AbstractTest {

	
	protected void setUp() throws Exception {
		super.setUp() ;
	}

	protected void tearDown() throws Exception {
		super.tearDown();
	}

	public void testFinderAll() throws Exception {
		
		System.out.println("testFinder - find") ;
		
		
		DunesQueryResult result = getModulesFactory().find(
									getSessionID(),
									"Tutorial:Computer",
									"*",
									ConvertorContext.REMOTE_CONTEXT) ;
		
		// A null result or null element list fails the test with a RuntimeException, while an
		// empty list passes and prints only the success line.
		if (result == null || result.getElements() == null ) {
			throw new RuntimeException("Cannot find all ") ;
		} else {
			for (int i = 0 ;i < result.getElements().size() ; i++ ) {
				Object elm = result.getElements().get(i) ;
				displayFinderResult(0, getModulesFactory().convertToFinderResult(elm)) ;
			}
			System.out.println("testFinder - find - SUCCESS\n\n") ;
		}
	}
	
	
	public void testInventory() throws Exception {
		
		System.out.println("testInventory") ;
		
		
		List list = getModulesFactory().findRelation(
									getSessionID(),
									"Tutorial:",
									null,
									"CHILDREN",
									ConvertorContext.REMOTE_CONTEXT) ;
		
		if (list == null ) {
			throw new RuntimeException("findRelation -> null ") ;
		} else {
			// The whole raw relation list is converted in one call, and each entry is then cast to
			// FinderResult.
			List tris = getModulesFactory().convertToFinderResults(list) ;
			for (int i = 0 ;i < tris.size() ; i++ ) {
				FinderResult result = (FinderResult) tris.get(i) ;
				displayFinderResult(0, result) ;
			}
		}
	}
	
	
	public void testFinderId() throws Exception {
		
		System.out.println("testFinder - findForId") ;
		
		
		Object elm = getModulesFactory().findForId(
									getSessionID(),
									"Tutorial:Computer",
									"cn=test",
									ConvertorContext.REMOTE_CONTEXT) ;
		
		displayFinderResult(0, getModulesFactory().convertToFinderResult(elm)) ;
		
		System.out.println("testFinder - findForId - SUCCESS\n\n") ;
		
	}
	
		
	public void testScripting() throws Exception {
		evaluateScriptResource("sdktest-01.js","sdktest-01.js") ;
	}
	
}
