/*
 * Checks ColorHelper's conversion between colours and stored text, and its clamped colour
 * arithmetic.
 */
package ch.dunes.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.awt.Color;

import org.junit.jupiter.api.Test;

class ColorHelperTest {

	@Test
	void storedColourTextIsReadBack() {
		Color c = new Color(0xff, 0x80, 0x00);
		// Colours are written as lowercase #rrggbb. Reading accepts that form, semicolon-separated
		// r;g;b;a and comma-separated r,g,b, and gives null for unparseable or empty text.
		assertEquals("#ff8000", ColorHelper.toString(c));
		assertEquals(c, ColorHelper.toColor(ColorHelper.toString(c)));
		assertEquals(new Color(1, 2, 3, 4), ColorHelper.toColor("1;2;3;4"));
		assertEquals(new Color(1, 2, 3), ColorHelper.toColor("1,2,3"));
		assertNull(ColorHelper.toColor("not a colour"));
		assertNull(ColorHelper.toColor(""));
		assertNull(ColorHelper.toString(null));
	}

	@Test
	void arithmeticStaysInRangeAndWeighsTheFirstColour() {
		Color grey = new Color(100, 100, 100, 200);
		// Brightness 0.1 lifts each grey channel from 100 to 126 and keeps alpha 200. Results are
		// clamped, so white stays white and -1 on dark grey gives opaque black.
		assertEquals(new Color(126, 126, 126, 200), ColorHelper.colorAddingBrightness(grey, 0.1f));
		assertEquals(Color.white, ColorHelper.colorAddingBrightness(Color.white, 0.5f));
		assertEquals(new Color(0, 0, 0, 255), ColorHelper.colorAddingBrightness(Color.darkGray, -1f));
		// Alpha 200 - 250 is clamped to 0 rather than going negative.
		assertEquals(new Color(100, 100, 100, 0), ColorHelper.colorAddingValues(grey, 0, 0, 0, -250));
		// Weight 0.8 goes to the first colour: 0.8 × 255 + 0.2 × 0 = 204 on each channel.
		assertEquals(new Color(204, 204, 204), ColorHelper.blendColor(Color.white, Color.black, 0.8));
		// Black is the foreground chosen on light yellow, and white on the dark blue-grey
		// 0x39516b.
		assertEquals(Color.black, ColorHelper.getBestForgroundColor(Color.yellow));
		assertEquals(Color.white, ColorHelper.getBestForgroundColor(new Color(0x39516b)));
	}
}
