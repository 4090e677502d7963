/*
 * Checks TextDiff's line diff and its use in ScriptDiffView. Each TextDiff.Element gives a
 * zero-based start line and a line count on each side, and the count is zero on one side for a
 * pure insertion or deletion. The last test needs a display: it clicks a changed line, paints the
 * view into an image, and checks that the pixel in the gap between the two text areas is bluish.
 */
package ch.dunes.vso.script.editor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.image.BufferedImage;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import ch.dunes.gui.jedit.JEditTextArea;

import org.junit.jupiter.api.Assumptions;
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
		// A null old text counts as empty, so both new lines form a single insertion of two lines.
		List<TextDiff.Element> d = new TextDiff().doDiffString(null, lines("a", "b"));
		assertEquals(1, d.size());
		assertEquals(0, d.get(0).oldLenght);
		assertEquals(2, d.get(0).newLength);
	}

	@Test
	void clickedChangeIsMarkedBesideItsLineBelowTheCountLabel() throws Exception {
		Assumptions.assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display (Xvfb)");
		ScriptDiffView view = new ScriptDiffView();
		JFrame frame = new JFrame();
		frame.getContentPane().add(view);
		frame.setSize(800, 400);
		SwingUtilities.invokeAndWait(() -> frame.setVisible(true));
		try {
			// Only the third line differs, c against x.
			view.synchronize(lines("a", "b", "c", "d"), lines("a", "b", "x", "d"));
			JEditTextArea left = null;
			// The first JEditTextArea among the view's children is taken as the left pane.
			for (Component c : view.getComponents())
				if (left == null && c instanceof JEditTextArea)
					left = (JEditTextArea) c;
			// a click in the middle of the changed third line selects its band, drawn beside that line
			Component painter = left.getPainter();
			int y = (left.lineToBaseY(2) + left.lineToBaseY(3)) / 2 - painter.getY();
			SwingUtilities.invokeAndWait(() -> {
				for (MouseListener l : painter.getMouseListeners())
					l.mouseClicked(new MouseEvent(painter, MouseEvent.MOUSE_CLICKED, 0, 0, 10, y, 1, false));
			});
			// The click row, converted to view coordinates, gives the height at which to sample
			// the middle of the view, in the gap where the band is drawn.
			Point gap = SwingUtilities.convertPoint(painter, new Point(0, y), view);
			BufferedImage image = new BufferedImage(view.getWidth(), view.getHeight(), BufferedImage.TYPE_INT_RGB);
			SwingUtilities.invokeAndWait(() -> view.paint(image.getGraphics()));
			int rgb = image.getRGB(view.getWidth() / 2, gap.y);
			// At that pixel, blue must exceed red by more than 30.
			assertTrue((rgb & 0xff) - ((rgb >> 16) & 0xff) > 30, "selected band beside the changed line");
		} finally {
			frame.dispose();
		}
	}
}
