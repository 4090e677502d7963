/*
 * Tests the text area: token markers that colour its lines, editing through caret and selection,
 * margin breakpoints, completion tokens, and key bindings parsed from text. The tokens helper
 * tokenizes the document up to a line first, so state carried from earlier lines, such as an
 * unclosed comment, applies. It then lists the kind and length of each token the marker gives for
 * that line, and those lengths add up to the line's length.
 */
package ch.dunes.gui.jedit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.KeyStroke;
import javax.swing.text.Segment;

import org.junit.jupiter.api.Test;

class JEditTextAreaTest {

	/** Kinds and lengths of the tokens of a line, as "id:length" strings. */
	private static List<String> tokens(JEditTextArea area, int line) {
		// Tokenizing first gives the line its starting state from the lines above; without it an
		// open comment would not carry over.
		area.getDocument().tokenizeLines(line);
		Segment text = new Segment();
		area.getDocument().getLineText(line, text);
		List<String> result = new ArrayList<String>();
		// The marker returns a linked list of tokens ending with an END token.
		for (Token t = area.getTokenMarker().markTokens(text, line); t.id != Token.END; t = t.next) {
			result.add(t.id + ":" + t.length);
		}
		return result;
	}

	@Test
	void textAreaColoursTheLinesOfItsDocument() {
		JEditTextArea area = new JEditTextArea(TextAreaDefaults.getDefaults());
		area.setTokenMarker(new XMLTokenMarker());
		area.setText("<a href=\"x\">t &amp; u</a>\n<!-- open\nstill -->text", true);

		assertEquals(List.of(Token.KEYWORD1 + ":2", Token.NULL + ":1", Token.KEYWORD2 + ":4", Token.NULL + ":1",
				Token.LITERAL1 + ":3", Token.KEYWORD1 + ":1", Token.NULL + ":2", Token.LITERAL2 + ":5", Token.NULL + ":2",
				Token.KEYWORD1 + ":3", Token.KEYWORD1 + ":1"), tokens(area, 0));
		// a comment left open goes on in the next line
		assertEquals(List.of(Token.COMMENT1 + ":9", Token.NULL + ":4"), tokens(area, 2));

		// closing the comment on its first line changes how the next line is read
		area.select(area.getLineEndOffset(1), area.getLineEndOffset(1));
		area.setSelectedText(" -->");
		assertEquals(List.of(Token.NULL + ":13"), tokens(area, 2));
	}

	@Test
	void scriptLineOfABatchFile() {
		JEditTextArea area = new JEditTextArea();
		area.setTokenMarker(new BatchFileTokenMarker());
		// "rem say hello" is one 13-character comment token, and "@echo" is a 5-character keyword
		// including the @.
		area.setText("rem say hello\n@echo %NAME%", false);
		assertEquals(List.of(Token.COMMENT1 + ":13"), tokens(area, 0));
		assertEquals(Token.KEYWORD1 + ":5", tokens(area, 1).get(0));
		// a percent sign at the end of the line is cut to the line
		area.setText("echo 50%", false);
		// "echo 50%" splits into 4 + 3 + 1 characters, the lone percent sign ending at the line's
		// end.
		assertEquals(List.of(Token.KEYWORD1 + ":4", Token.NULL + ":3", Token.KEYWORD2 + ":1"), tokens(area, 0));
	}

	@Test
	void editingFollowsCaretSelectionAndReadOnlyState() {
		JEditTextArea area = new JEditTextArea();
		area.setText("hello world", false);
		// Offsets 6 to 11 cover "world"; after the replacement the caret sits at the end of the
		// inserted text, 6 + 5 = 11.
		area.select(6, 11);
		assertEquals("world", area.getSelectedText());
		area.setSelectedText("there");
		assertEquals("hello there", area.getText());
		assertEquals(11, area.getCaretPosition());

		area.backspace();
		assertEquals("hello ther", area.getText());

		area.setCaretPosition(0);
		// With overwrite on, typing at offset 0 replaces the h instead of inserting before it.
		area.setOverwriteEnabled(true);
		area.userInput('J');
		assertEquals("Jello ther", area.getText());

		area.setCaretPosition(10);
		area.setOverwriteEnabled(false);
		// Offset 10 is the end of "Jello ther", so the new line and then x give a second line
		// reading "x".
		area.insertNewLine();
		area.userInput('x');
		assertEquals(2, area.getLineCount());
		assertEquals("x", area.getLineText(1));

		// Once the area is not editable, replacing the selection and typing leave the text
		// unchanged.
		area.setEditable(false);
		area.selectAll();
		area.setSelectedText("");
		area.userInput('z');
		assertEquals("Jello ther\nx", area.getText());
	}

	@Test
	void breakpointsOfTheMarginAndTheirListeners() {
		JEditTextArea area = new JEditTextArea();
		final List<String> told = new ArrayList<String>();
		area.addBreakpointListener(new BreakpointListener() {
			public void setBreakpointAtLine(int linenumber, boolean state) {
				told.add(linenumber + "=" + state);
			}
		});
		area.setBreakpoints(new BreakpointMarker[] { new BreakpointMarker(3) });
		assertTrue(area.hasBreakpointAtLine(3));
		// toggling by code does not tell the listeners (they toggle back after a failure)
		assertFalse(area.toggleBreakPoint(3));
		assertTrue(area.toggleBreakPoint(5));
		assertTrue(area.hasBreakpointAtLine(5));
		assertFalse(area.hasBreakpointAtLine(3));
		assertTrue(told.isEmpty());
		// null clears every marker.
		area.setBreakpoints(null);
		assertFalse(area.hasBreakpointAtLine(5));
	}

	@Test
	void completionTokenFindsTheWordAndItsContext() {
		// Offset 20 is the end of the text; the word being typed starts at 15, after "System.",
		// which becomes the context.
		CompletionToken t = CompletionToken.fromText("var x = System.getMo", 20);
		assertEquals("System.", t.context);
		assertEquals("getMo", t.entered);
		assertEquals(15, t.startOffset);

		// Offset 27 is just after the final dot, so nothing is entered yet. The context keeps the
		// whole call chain, including a quoted argument that contains a comma.
		t = CompletionToken.fromText("f(System.getModule(\"a, b\").", 27);
		assertEquals("System.getModule(\"a, b\").", t.context);
		assertEquals("", t.entered);

		// An open parenthesis at the end stays part of the context.
		t = CompletionToken.fromText("Server.log(", 11);
		assertEquals("Server.log(", t.context);

		JEditTextArea area = new JEditTextArea();
		area.setText("System.getMo", false);
		t = CompletionToken.fromText(area.getText(), 12);
		// insertInto replaces the entered fragment "getMo", starting at its start offset, with the
		// method item's text.
		t.insertInto(area, AutocompletionItem.createMethodItem("getModule", "getModule()", null));
		assertEquals("System.getModule()", area.getText());
	}

	@Test
	void keyBindingsAreReadFromTheirText() {
		// Modifier letters come before '+', C for control and S for shift, and may be combined as
		// CS; the key name follows. Text without '+' is read as a bare KeyEvent VK_ name. An
		// unknown modifier letter such as Q, or an unknown key name, gives null.
		assertEquals(KeyStroke.getKeyStroke(KeyEvent.VK_S, InputEvent.CTRL_DOWN_MASK), DefaultInputHandler.parseKeyStroke("C+s"));
		assertEquals(KeyStroke.getKeyStroke(KeyEvent.VK_Z, InputEvent.CTRL_DOWN_MASK | InputEvent.SHIFT_DOWN_MASK),
				DefaultInputHandler.parseKeyStroke("CS+z"));
		assertEquals(KeyStroke.getKeyStroke(KeyEvent.VK_BACK_SPACE, 0), DefaultInputHandler.parseKeyStroke("BACK_SPACE"));
		assertNull(DefaultInputHandler.parseKeyStroke("Q+x"));
		assertNull(DefaultInputHandler.parseKeyStroke("NO_SUCH_KEY"));
	}
}
