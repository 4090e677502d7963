/*
 * Tests HyperTextArea, which turns a small tag markup into styled document text. The markup covers
 * bold, italic, paragraph and line breaks, entities, title and error tags, and links whose cmd
 * attribute becomes an action command. Styles are read back at character offsets of the resulting
 * plain text. commandAt maps an offset back to its link's command, which fireActionPerformed hands
 * to the registered listeners.
 */
package ch.dunes.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.text.AttributeSet;
import javax.swing.text.StyleConstants;

import org.junit.jupiter.api.Test;

class HyperTextAreaTest {

	/**
	 * Attributes of the character element that holds the given offset of the plain text.
	 */
	private static AttributeSet at(HyperTextArea area, int offset) {
		return area.getStyledDocument().getCharacterElement(offset).getAttributes();
	}

	@Test
	void markupIsShownStyledAndLinksFireTheirCommand() throws Exception {
		HyperTextArea area = new HyperTextArea();
		final List<String> commands = new ArrayList<String>();
		area.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				commands.add(e.getActionCommand());
			}
		});
		// Tags match regardless of case (<B> is closed by </b>), <p> becomes a newline, and &lt;
		// and &gt; become angle brackets.
		area.setText("string <B>foo</b>(<i>number</i> <a cmd='_insert.a'>a</a>)<p>&lt;end&gt;");
		String text = area.getDocument().getText(0, area.getDocument().getLength());
		assertEquals("string foo(number a)\n<end>", text);
		// Offset 7 is the f of "foo", inside the bold run, and offset 11 is the n of "number",
		// inside italics.
		assertTrue(StyleConstants.isBold(at(area, 7)));
		assertFalse(StyleConstants.isBold(at(area, 0)));
		assertTrue(StyleConstants.isItalic(at(area, 11)));
		// indexOf(" a)") + 1 is the offset of the link text "a".
		assertEquals("_insert.a", area.commandAt(text.indexOf(" a)") + 1));
		assertNull(area.commandAt(0));

		area.fireActionPerformed(area.commandAt(text.indexOf(" a)") + 1));
		assertEquals(List.of("_insert.a"), commands);

		// append adds further markup after what is already shown; here <br> starts a new line.
		area.append("<br>more");
		assertEquals("string foo(number a)\n<end>\nmore", area.getDocument().getText(0, area.getDocument().getLength()));
	}

	@Test
	void formattedPlainTextShowsAsTyped() throws Exception {
		// formatText escapes typed text so its brackets and ampersand show literally: null gives
		// null, and the "<b>" inside stays plain text, not bold.
		assertNull(HyperTextArea.formatText(null));
		HyperTextArea area = new HyperTextArea();
		String typed = "a <b> & c";
		area.setText("<i>" + HyperTextArea.formatText(typed) + "</i>");
		assertEquals(typed, area.getDocument().getText(0, area.getDocument().getLength()));
		assertFalse(StyleConstants.isBold(at(area, 3)));
	}

	/** The callers' tags: <l> ends an admin message's line, <e> marks an error, <t> a title that a second <t> or <x> ends. */
	@Test
	void callersTagsBreakLinesMarkErrorsAndTitles() throws Exception {
		HyperTextArea area = new HyperTextArea();
		area.append("<b>1/2/26</b> first<l>"); // as Action_AdminMessage appends each message
		area.append("<b>1/2/26</b> second<l>");
		assertEquals("1/2/26 first\n1/2/26 second\n", area.getDocument().getText(0, area.getDocument().getLength()));

		// Offset 0 is in the title "Task" and offset 6 is in "Input" after <x>. The title's font
		// is larger, and the bold <B> run starts only after offset 6.
		area.setText("<T>Task\n<x>Input parameter <B>'vm'</b><T>"); // a binding chooser's header
		assertTrue(StyleConstants.getFontSize(at(area, 0)) > StyleConstants.getFontSize(at(area, 6)));
		assertFalse(StyleConstants.isBold(at(area, 6)));
		// The text reads "Method : f failed" then "A" and "b". Offset 0 lies in the bold title, 13
		// is the i of "failed" inside <e>, and 18 is the b after the second <t>.
		area.setText("<t>Method : f</t> <e>failed</e><t>A<t>b");
		assertTrue(StyleConstants.isBold(at(area, 0)));
		assertEquals(java.awt.Color.RED, StyleConstants.getForeground(at(area, 13)));
		assertFalse(StyleConstants.isBold(at(area, 18)));
	}
}
