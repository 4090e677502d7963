/*
 * Wraps an HTML file as a help page by turning its absolute path into a file URL and passing it to
 * setUrl, which strips any # reference. A path that fails is printed and leaves the URL null.
 */
package ch.dunes.gui.help;

import java.io.File;
import java.net.URL;

/**
 * Represent a help page from a file path
 */

public class FileHelpPage extends HtmlHelpPage {
	public FileHelpPage(File file) {
		super();
		URL url = null;
		try {
			url = new URL("file", "", file.getAbsolutePath());
		} catch(Exception e) {
			e.printStackTrace();
		}

		super.setUrl(url);
	}

	/**
	 * Test purpose only
	 */

	public static void main(String args[]) {
		FileHelpPage f = new FileHelpPage(new File("C:/temp/TEST.html"));
		System.out.println("TITLE : " + f.getTitle());
	}
}
