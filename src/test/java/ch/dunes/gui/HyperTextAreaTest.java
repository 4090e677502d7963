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
		area.setText("string <B>foo</b>(<i>number</i> <a cmd='_insert.a'>a</a>)<p>&lt;end&gt;");
		String text = area.getDocument().getText(0, area.getDocument().getLength());
		assertEquals("string foo(number a)\n<end>", text);
		assertTrue(StyleConstants.isBold(at(area, 7)));
		assertFalse(StyleConstants.isBold(at(area, 0)));
		assertTrue(StyleConstants.isItalic(at(area, 11)));
		assertEquals("_insert.a", area.commandAt(text.indexOf(" a)") + 1));
		assertNull(area.commandAt(0));

		area.fireActionPerformed(area.commandAt(text.indexOf(" a)") + 1));
		assertEquals(List.of("_insert.a"), commands);

		area.append("<br>more");
		assertEquals("string foo(number a)\n<end>\nmore", area.getDocument().getText(0, area.getDocument().getLength()));
	}

	@Test
	void formattedPlainTextShowsAsTyped() throws Exception {
		assertNull(HyperTextArea.formatText(null));
		HyperTextArea area = new HyperTextArea();
		String typed = "a <b> & c";
		area.setText("<i>" + HyperTextArea.formatText(typed) + "</i>");
		assertEquals(typed, area.getDocument().getText(0, area.getDocument().getLength()));
		assertFalse(StyleConstants.isBold(at(area, 3)));
	}
}
