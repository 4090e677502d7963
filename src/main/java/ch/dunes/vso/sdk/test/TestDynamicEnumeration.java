/*
 * Queries every DynamicDatasource:Contact element through the modules factory and prints each id
 * with its name attribute, then pauses three seconds and repeats. The loop never exits, so the
 * test runs until its thread is stopped.
 */
package ch.dunes.vso.sdk.test;

import ch.dunes.model.sdk.FinderResult;
import ch.dunes.model.type.ConvertorContext;
import ch.dunes.query.DunesQueryResult;

public class TestDynamicEnumeration extends AbstractTest {
	
	
	protected void setUp() throws Exception {
		System.setProperty("ch.dunes.vso.module-path","/Dunes") ;
		super.setUp() ;
	}
	
	
	protected void tearDown() throws Exception {
		super.tearDown() ;
	}

	public void testDynamic() throws Exception {
		
		// The XML module is looked up first and its result is discarded.
		getModulesFactory().getModuleWithName("XML") ;
		
		do {
			DunesQueryResult result = getModulesFactory().find(
					getSessionID(),
					"DynamicDatasource:Contact",
					null,
					ConvertorContext.REMOTE_CONTEXT) ;
			
			for (int i = 0 ; i < result.getElements().size() ; i++) {
				// Elements are cast to FinderResult directly, without going through
				// convertToFinderResult.
				FinderResult finderResult = (FinderResult) result.getElements().get(i) ;
				System.out.println(finderResult.getId()+" - "+finderResult.get("name")) ;
			}
			Thread.sleep(3000) ;
		} while(true) ;
	}

	
}
