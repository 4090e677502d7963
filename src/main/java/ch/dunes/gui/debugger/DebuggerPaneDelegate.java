package ch.dunes.gui.debugger;

import ch.dunes.model.debugger.Breakpoint;

import java.util.Properties;

/**
 * Does for a DebuggerPane what it cannot do itself: report errors, show an object elsewhere in
 * the client, and follow a removed breakpoint.
 */
public interface DebuggerPaneDelegate {
	public void errorHandler(DebuggerPane pane, Exception e);

	public void navigateObject(DebuggerPane pane, Object object, Properties userdata);

	public void breakpointRemoved(DebuggerPane pane, Breakpoint bp);
}
