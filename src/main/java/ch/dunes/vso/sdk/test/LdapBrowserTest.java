/*
 * Walks a plugin's inventory depth-first from its root, printing each finder result and its
 * properties. Each level is indented one tab deeper. Each node's children come from its "CHILDREN"
 * relation and are turned into FinderResults before being printed and recursed into.
 */
package ch.dunes.vso.sdk.test;

import ch.dunes.model.sdk.FinderResult;
import ch.dunes.model.type.ConvertorContext;

import java.util.List;

/**
 * Class driving the testing of agent allowing LDAP server
 * to be browsed.
 * 
 * 
 */
public class LdapBrowserTest extends AbstractTest
{
	/**
	 * Test the inventory
	 */
	public void testInventory() throws Exception
	{
		inventory(0,null) ;
	}

	/**
	 * Process the inventory
	 * @param ident
	 * @param frs is null for ROOT
	 * @throws Exception
	 */
	private void inventory(int ident, FinderResult frs) throws Exception
	{
		if (frs == null)
		{
			// NULL == root of the catalog
			System.out.println("***** BEGIN ROOT ********") ;
			// The root is looked up by type "Tutorial:" with a null id; a null result at the root
			// fails the test.
			List l = getModulesFactory().findRelation(getSessionID(), "Tutorial:", null, "CHILDREN", ConvertorContext.REMOTE_CONTEXT) ;
			if (l != null)
			{
				// Loop from the list
				List fndResults = getModulesFactory().convertToFinderResults(l) ;
				for (int i=0;i<fndResults.size();i++)
				{
					FinderResult f = (FinderResult) fndResults.get(i) ;
					this.displayFinderResult(ident, f) ;
					// Recursion goes one level deeper per child, so a child of a root entry is
					// printed with one tab.
					inventory(ident+1,f) ;
				}
			}
			else
				throw new RuntimeException("root inventory -> null ") ;
			System.out.println("***** END ROOT ********") ;
		}
		else
		{
			// Get the vector for this node
			List l = getModulesFactory().findRelation(getSessionID(), frs.getType(), frs.getId(), "CHILDREN", ConvertorContext.REMOTE_CONTEXT) ;
			// Below the root, a null relation list marks a leaf and is printed instead of failing.
			if (l != null)
			{
				// Loop from the list
				List fndResults = getModulesFactory().convertToFinderResults(l) ;
				for (int i=0;i<fndResults.size();i++)
				{
					FinderResult f = (FinderResult) fndResults.get(i) ;
					this.displayFinderResult(ident, f) ;
					inventory(ident+1,f) ;
				}
			}
			else
				this.displayLine(ident, "(LEAF)") ;
		}	
	}
}
