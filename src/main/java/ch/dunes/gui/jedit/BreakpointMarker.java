package ch.dunes.gui.jedit;

import java.awt.Color;

/**
 * A breakpoint shown in the margin of a JEditTextArea, at a line counted from 0.
 */
public class BreakpointMarker {
	private int lineNumber;
	private Color color = Color.red;

	public BreakpointMarker(int lineNumber) {
		this.lineNumber = lineNumber;
	}

	public int getLineNumber() {
		return lineNumber;
	}

	public Color getColor() {
		return color;
	}

	public void setColor(Color color) {
		this.color = color;
	}
}
