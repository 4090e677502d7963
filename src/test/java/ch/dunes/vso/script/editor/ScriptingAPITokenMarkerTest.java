package ch.dunes.vso.script.editor;

import static org.junit.jupiter.api.Assertions.assertEquals;

import ch.dunes.gui.jedit.Token;

import java.util.ArrayList;
import java.util.List;

import javax.swing.text.Segment;

import org.junit.jupiter.api.Test;

/**
 * Syntax colouring of scripts in the script editor.
 */
class ScriptingAPITokenMarkerTest {

	/** "id:text" for each token of the line, END left out. */
	private static List<String> mark(ScriptingAPITokenMarker marker, String text, int line) {
		Segment seg = new Segment(text.toCharArray(), 0, text.length());
		List<String> out = new ArrayList<String>();
		int pos = 0;
		// Walks the linked tokens, slicing the text by each token's length, and stops at a null or
		// END token.
		for (Token t = marker.markTokens(seg, line); t != null && t.id != Token.END; t = t.next) {
			out.add(t.id + ":" + text.substring(pos, pos + t.length));
			pos += t.length;
		}
		assertEquals(text.length(), pos, "tokens cover the line");
		return out;
	}

	@Test
	void reservedWordsApiObjectsAndParameters() {
		ScriptingAPITokenMarker marker = new ScriptingAPITokenMarker();
		// The extended keywords show as KEYWORD3, while System shows as KEYWORD2.
		marker.setExtendedKeywords(new String[] { "vmName" });
		List<String> tokens = mark(marker, "var x = System.getModule(vmName);", 0);
		assertEquals(Token.KEYWORD1 + ":var", tokens.get(0));
		assertEquals(true, tokens.contains(Token.KEYWORD2 + ":System"));
		assertEquals(true, tokens.contains(Token.KEYWORD3 + ":vmName"));
		// a word only containing a keyword is plain text
		assertEquals(true, mark(marker, "variable = 1;", 1).get(0).startsWith(Token.NULL + ":"));
	}

	@Test
	void stringsAndLineComments() {
		ScriptingAPITokenMarker marker = new ScriptingAPITokenMarker();
		// The // inside the quoted string stays part of the literal; only the trailing one starts
		// a comment.
		List<String> tokens = mark(marker, "log(\"if // not a comment\"); // if", 0);
		assertEquals(true, tokens.contains(Token.LITERAL1 + ":\"if // not a comment\""));
		assertEquals(Token.COMMENT2 + ":// if", tokens.get(tokens.size() - 1));
	}

	@Test
	void blockCommentGoesOnOnNextLine() {
		ScriptingAPITokenMarker marker = new ScriptingAPITokenMarker();
		mark(marker, "a = 1; /* start", 0);
		List<String> second = mark(marker, "still comment */ var b;", 1);
		assertEquals(Token.COMMENT1 + ":still comment */", second.get(0));
		assertEquals(true, second.contains(Token.KEYWORD1 + ":var"));
	}

	@Test
	void replacedParametersAreNoLongerHighlighted() {
		ScriptingAPITokenMarker marker = new ScriptingAPITokenMarker();
		marker.setExtendedKeywords(new String[] { "oldParam" });
		// The second call replaces the first list, so oldParam reads as plain text.
		marker.setExtendedKeywords(new String[] { "newParam" });
		assertEquals(List.of(Token.NULL + ":oldParam"), mark(marker, "oldParam", 0));
	}
}
