package ch.dunes.vso.script.editor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The line differences the script diff view (synchronizer, version history) marks.
 */
class TextDiffTest {

	private static String lines(String... l) {
		return String.join("\n", l);
	}

	@Test
	void identicalScriptsHaveNoChange() throws Exception {
		assertTrue(new TextDiff().doDiffString(lines("a", "b"), lines("a", "b")).isEmpty());
	}

	@Test
	void changedLineIsOneReplacement() throws Exception {
		List<TextDiff.Element> d = new TextDiff().doDiffString(lines("var a = 1;", "log(a);", "end();"),
				lines("var a = 2;", "log(a);", "end();"));
		assertEquals(1, d.size());
		TextDiff.Element e = d.get(0);
		assertEquals(0, e.oldLine);
		assertEquals(1, e.oldLenght);
		assertEquals(0, e.newLine);
		assertEquals(1, e.newLength);
	}

	@Test
	void insertionAndDeletionKeepTheirPositions() throws Exception {
		List<TextDiff.Element> d = new TextDiff().doDiffString(lines("a", "b", "c", "d"), lines("a", "x", "y", "b", "d"));
		assertEquals(2, d.size());
		// two lines inserted before b
		assertEquals(1, d.get(0).oldLine);
		assertEquals(0, d.get(0).oldLenght);
		assertEquals(1, d.get(0).newLine);
		assertEquals(2, d.get(0).newLength);
		// c deleted
		assertEquals(2, d.get(1).oldLine);
		assertEquals(1, d.get(1).oldLenght);
		assertEquals(0, d.get(1).newLength);
	}

	@Test
	void missingSideCountsAsEmpty() throws Exception {
		List<TextDiff.Element> d = new TextDiff().doDiffString(null, lines("a", "b"));
		assertEquals(1, d.size());
		assertEquals(0, d.get(0).oldLenght);
		assertEquals(2, d.get(0).newLength);
	}
}
