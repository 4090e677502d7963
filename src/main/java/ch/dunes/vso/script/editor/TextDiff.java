package ch.dunes.vso.script.editor;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.List;
import java.util.Vector;

/**
 * Line by line difference of two texts, from their longest common subsequence of lines. Each
 * change is one Element: a run of lines of the old text replaced by a run of lines of the new one.
 */
public class TextDiff {

	/**
	 * One change: oldLenght lines from oldLine (0-based) of the old text became newLength lines from
	 * newLine of the new text. A side with no lines keeps the line the change stands at.
	 */
	public static class Element {
		public int oldLine;
		public int oldLenght;
		public int newLine;
		public int newLength;

		public Element(int oldLine, int oldLength, int newLine, int newLength) {
			this.oldLine = oldLine;
			this.oldLenght = oldLength;
			this.newLine = newLine;
			this.newLength = newLength;
		}

		public String toString() {
			return "old " + oldLine + "+" + oldLenght + " -> new " + newLine + "+" + newLength;
		}
	}

	/**
	 * The changes that turn the first text into the second, in text order; a null text counts as
	 * empty.
	 */
	public List<Element> doDiffString(String oldText, String newText) throws IOException {
		return doDiff(toLines(oldText), toLines(newText));
	}

	public List<Element> doDiff(String[] a, String[] b) {
		int n = a.length;
		int m = b.length;
		// lcs[i][j]: length of the common subsequence of a[i..] and b[j..]
		int[][] lcs = new int[n + 1][m + 1];
		for (int i = n - 1; i >= 0; i--) {
			for (int j = m - 1; j >= 0; j--) {
				if (a[i].equals(b[j]))
					lcs[i][j] = lcs[i + 1][j + 1] + 1;
				else
					lcs[i][j] = Math.max(lcs[i + 1][j], lcs[i][j + 1]);
			}
		}
		List<Element> result = new Vector<Element>();
		int i = 0;
		int j = 0;
		while (i < n || j < m) {
			if (i < n && j < m && a[i].equals(b[j])) {
				i++;
				j++;
				continue;
			}
			int startI = i;
			int startJ = j;
			// Walk the changed run until both sides meet on a common line again.
			while ((i < n || j < m) && !(i < n && j < m && a[i].equals(b[j]))) {
				if (j >= m || (i < n && lcs[i + 1][j] >= lcs[i][j + 1]))
					i++;
				else
					j++;
			}
			result.add(new Element(startI, i - startI, startJ, j - startJ));
		}
		return result;
	}

	private static String[] toLines(String text) throws IOException {
		Vector<String> lines = new Vector<String>();
		if (text != null) {
			BufferedReader reader = new BufferedReader(new StringReader(text));
			String line;
			while ((line = reader.readLine()) != null)
				lines.add(line);
		}
		return lines.toArray(new String[lines.size()]);
	}
}
