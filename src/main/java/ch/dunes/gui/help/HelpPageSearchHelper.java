/*
 * Searches every page under a PagesModel's root for a string and returns the hits as a new
 * RootPage tree for a results view. Each page with at least one occurrence becomes a
 * SearchResultPage whose children are SubResultPages, one per matched range. Pages without hits
 * are left out, but their sub pages are still searched.
 */
package ch.dunes.gui.help;

import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/**
 * Static method to find search occurence and fill the returned model
 */
public class HelpPageSearchHelper {

	/**
	 * Search in pages contained in model
	 * 
	 * @param model, PagesModel in which to search
	 * @param searched, String to search in pages
	 * @param wholeWord, whole word only
	 * @param matchCase, match case
	 * @return RootPage
	 */
	public static RootPage findInPages(PagesModel model, String searched, boolean wholeWord, boolean matchCase) {
		Vector resultPages = new Vector();
		// The root itself is never searched, only its descendants.
		searchInPages((HelpPage) model.getRoot(), searched, resultPages, wholeWord, matchCase);
		RootPage resultModel = new RootPage();
		resultModel.subPages().addAll(resultPages);
		return resultModel;
	}

	// Start recursive search in page if page contains sub pages
	private static void searchInPages(HelpPage page, String s, Vector resultPages, boolean wholeWord, boolean matchCase) {
		for(Iterator iter = page.subPages().iterator(); iter.hasNext();) {
			HelpPage subPage = (HelpPage) iter.next();
			List occurence = searchStringInPage(subPage, s, wholeWord, matchCase);
			// A null result stands for no hits, so only matching pages get a result node.
			if(occurence != null) {
				SearchResultPage resultPage = new SearchResultPage(subPage, occurence);
				for(Iterator ite = occurence.iterator(); ite.hasNext();) {
					SearchResultPage.Range range = (SearchResultPage.Range) ite.next();
					SubResultPage sub = new SubResultPage(resultPage, range.start, range.end);
					resultPage.subPages().add(sub);
				}

				resultPages.add(resultPage);
			}

			// Recursion goes on into children whether or not the page matched, so results come out
			// flat and depth first, with a page's entry ahead of its descendants' entries.
			if(subPage.subPages().size() > 0)
				searchInPages(subPage, s, resultPages, wholeWord, matchCase);
		}
	}

	/**
	 * Search in a single page and return indexes of occurences
	 * 
	 * @param page, HelpPage to search
	 * @param s, String to search
	 * @return List, Position of all occurence in subsequent page
	 */
	private static List searchStringInPage(HelpPage page, String s, boolean wholeWord, boolean matchCase) {
		// Null or empty search text yields null, and an empty occurrence list is also turned into
		// null.
		if(page != null && s != null && s.length() > 0) {
			List occurences = page.findOccurrence(s, wholeWord, matchCase);
			if((occurences != null) && (occurences.size() > 0))
				return occurences;
		}
		return null;
	}
}
