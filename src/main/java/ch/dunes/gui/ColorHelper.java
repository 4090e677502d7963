/*
 * Static colour arithmetic used by the painters, borders and editors, and the text form of colours
 * that the workflow items and inspector descriptors store ("#rrggbb", or "r;g;b[;a]" as written by
 * ch.dunes.io.Preferences).
 */
package ch.dunes.gui;

import java.awt.Color;

public class ColorHelper {

	private ColorHelper() {
	}

	/**
	 * Adds brightness * 255 to each of red, green and blue (clamped to 0..255), keeping alpha:
	 * positive values lighten towards white, negative ones darken towards black.
	 */
	public static Color colorAddingBrightness(Color color, float brightness) {
		if (color == null) {
			return null;
		}
		int delta = Math.round(brightness * 255f);
		return new Color(clamp(color.getRed() + delta), clamp(color.getGreen() + delta),
				clamp(color.getBlue() + delta), color.getAlpha());
	}

	/**
	 * Adds the given amounts to each component (clamped to 0..255).
	 */
	public static Color colorAddingValues(Color color, int red, int green, int blue, int alpha) {
		if (color == null) {
			return null;
		}
		return new Color(clamp(color.getRed() + red), clamp(color.getGreen() + green),
				clamp(color.getBlue() + blue), clamp(color.getAlpha() + alpha));
	}

	/**
	 * Mixes two colours: ratio is the weight of the first one (1 gives c1, 0 gives c2).
	 */
	public static Color blendColor(Color c1, Color c2, double ratio) {
		if (c1 == null) {
			return c2;
		}
		if (c2 == null) {
			return c1;
		}
		double r = Math.max(0.0, Math.min(1.0, ratio));
		double s = 1.0 - r;
		return new Color(clamp((int) Math.round(c1.getRed() * r + c2.getRed() * s)),
				clamp((int) Math.round(c1.getGreen() * r + c2.getGreen() * s)),
				clamp((int) Math.round(c1.getBlue() * r + c2.getBlue() * s)),
				clamp((int) Math.round(c1.getAlpha() * r + c2.getAlpha() * s)));
	}

	/**
	 * Black on light backgrounds, white on dark ones (by perceived luminance).
	 */
	public static Color getBestForgroundColor(Color background) {
		if (background == null) {
			return Color.black;
		}
		double luminance = 0.299 * background.getRed() + 0.587 * background.getGreen() + 0.114 * background.getBlue();
		return luminance < 128 ? Color.white : Color.black;
	}

	/**
	 * @return "#rrggbb", or null for no colour
	 */
	public static String toString(Color color) {
		if (color == null) {
			return null;
		}
		return String.format("#%02x%02x%02x", color.getRed(), color.getGreen(), color.getBlue());
	}

	/**
	 * Reads "#rrggbb", "0xrrggbb", "r;g;b", "r;g;b;a" or "r,g,b". Returns null for a null, empty or
	 * unreadable text.
	 */
	public static Color toColor(String text) {
		if (text == null) {
			return null;
		}
		String s = text.trim();
		if (s.length() == 0) {
			return null;
		}
		try {
			if (s.startsWith("#") || s.toLowerCase().startsWith("0x")) {
				return Color.decode(s);
			}
			String[] parts = s.split("[;,]");
			if (parts.length >= 3) {
				int a = parts.length > 3 ? Integer.parseInt(parts[3].trim()) : 255;
				return new Color(Integer.parseInt(parts[0].trim()), Integer.parseInt(parts[1].trim()),
						Integer.parseInt(parts[2].trim()), a);
			}
			return Color.decode(s);
		} catch (IllegalArgumentException e) {
			return null;
		}
	}

	private static int clamp(int value) {
		return value < 0 ? 0 : (value > 255 ? 255 : value);
	}
}
