/*
 * Creates the read-only, white-background editor pane used to show help pages, with an
 * HTMLEditorKit installed so that HTML content renders.
 */
package ch.dunes.gui.help;

import java.awt.Color;

import javax.swing.JEditorPane;
import javax.swing.text.html.HTMLEditorKit;

/**
 * Common help page cosmetic aspects.
 */

public class HelpPageHelper {
	public static JEditorPane createHtmlEditor() {
		JEditorPane htmlPane = new JEditorPane();
		htmlPane.setEditorKit(new HTMLEditorKit());
		htmlPane.setEditable(false);
		htmlPane.setBackground(Color.white);

		return htmlPane;
	}
}
