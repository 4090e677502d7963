/*
 * Opens a stand-alone Swing frame holding a finder list panel that searches a fixed list of 100
 * strings, "Element 0" to "Element 99". computeQuery wraps the search text in a local expression
 * with a limit of 50. findElements counts every case-sensitive match but keeps only up to that
 * limit, then pauses two seconds before returning.
 */
package ch.dunes.vso.list;

import ch.dunes.query.DunesQuery;
import ch.dunes.query.DunesQueryResult;
import ch.dunes.query.QueryExpression;

import java.awt.BorderLayout;
import java.util.Vector;

import javax.swing.JFrame;
import javax.swing.WindowConstants;

public class FinderGenericTest extends FinderGenericListPanel {
	
	private static Vector<String>	_allElements;

	/**
	 * Create a new instance of FinderGenericTest.
	 */
	public FinderGenericTest() {
		super();
	}

	public DunesQueryResult findElements(DunesQuery inQuery) throws FinderGenericException, InterruptedException{
		 Vector<String> tmpResults = new Vector<String>();
		 int tmpDisplayedCount = 0;
		 // Casts to the inner expression type, so only queries built by this class's computeQuery
		 // are accepted.
		 String inputString = ((LocalQueryExpression)inQuery.getQueryElement()).getQueryString();
		 Vector<String> allElements = getAllElements();
		 for (String string : allElements) {
		 	 if(string.contains(inputString)){
		 	 	tmpDisplayedCount ++;
		 	 	// Past the limit, a match is counted but not kept, so the result reports the full
		 	 	// total. Empty input matches all 100 strings, so the result holds 50 of them and
		 	 	// reports 100. A limit of -1 keeps every match.
		 	 	if(inQuery.getQueryMaxCount() != -1 && tmpDisplayedCount > inQuery.getQueryMaxCount()){
		 	 	 	//do nothing to reach the end of loop
		 	 	 }else{
		 	 	 	tmpResults.add(string);
		 	 	 }
		 	 }
		 }
		 DunesQueryResult result = new DunesQueryResult(tmpResults,tmpDisplayedCount);
		 // Delays every result by two seconds; an interrupt during the pause propagates as
		 // InterruptedException.
		 Thread.sleep(2000);
		 return result;
	}
	
	///// ---------------------- test purpose --------------------------------
	public static synchronized Vector<String> getAllElements() {
		// Built once on first use and shared by every instance; the method's class lock guards the
		// lazy creation.
		if(_allElements == null){
			_allElements = new Vector<String>();
			for (int i = 0; i < 100; i++) {
				_allElements.add("Element " + i);
			}
		}
		return _allElements;
	}
	
	protected String[] getInformationKeys(Object target) {
		return new String[0];
	}
	
	protected String[] getInformationValues(Object target) {
		return new String[0];
	}
	
	protected Comparable getComparisonValue(int column, Object target) {
		return target.toString();
	}
	
	protected String[] getColumnsTitle() {
		return new String[]{"name"};
	}
	
	protected Object getObjectValue(Object target, int column) {
		return target.toString();
	}
	
	protected boolean matchSearch(Object target, String text) {
		// Case-insensitive substring test, unlike findElements, which uses a case-sensitive
		// contains.
		return target.toString().toLowerCase().contains(text.toLowerCase());
	}
	
	public static void main(String[] args) {
		JFrame frame = new JFrame("test");
		frame.setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
		FinderGenericTest panel = new FinderGenericTest();
		frame.getContentPane().setLayout(new BorderLayout());
		frame.getContentPane().add(panel,BorderLayout.CENTER);
		frame.setSize(640, 480);
		frame.setVisible(true);
	}

	protected DunesQuery computeQuery(String inParam) {
		return new DunesQuery(new LocalQueryExpression(inParam), 50);
	}
	
	private class LocalQueryExpression extends QueryExpression{
		
		private String queryString;
		public LocalQueryExpression(String inString){
			// Keeps the raw search text in its own field so that findElements can read it back
			// through getQueryString.
			super("name",inString);
			this.queryString = inString;
		}
		public String getOperand() {
			return "==";
		}
		public String getQueryString() {
			return queryString;
		}
	}

}
