package ch.dunes.gui.jedit;

import java.util.EventListener;

/**
 * Told when the user sets or removes a breakpoint in the margin of a JEditTextArea.
 */
public interface BreakpointListener extends EventListener {
	/**
	 * @param linenumber the line, counted from 0
	 * @param state true when the breakpoint was set, false when it was removed
	 */
	public void setBreakpointAtLine(int linenumber, boolean state);
}
