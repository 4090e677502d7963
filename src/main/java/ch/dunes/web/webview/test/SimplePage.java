/*
 * Tapestry page whose string property sleeps 50 ms before returning, which slows each render that
 * reads it.
 */
package ch.dunes.web.webview.test;

import org.apache.tapestry.html.BasePage;

public abstract class SimplePage extends BasePage {

	public String getStringForTest() {
		String testString = null;
	    try {
	    	// Delays rendering by 50 ms
			Thread.sleep(50);
			testString = "It takes 50ms to display this string";
			
		} catch (InterruptedException e) {
			e.printStackTrace();
			testString = "Error when: " + "It takes 50ms to display this string";
		}		
			
		return testString;
	}
}
