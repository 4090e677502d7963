package ch.dunes.gui.debugger;

import ch.dunes.model.debugger.Breakpoint;
import ch.dunes.model.debugger.DebugLocation;
import ch.dunes.model.debugger.IDebuggerFactory;

/**
 * What the debugger panels need from the component that holds them: the debugger factory, an
 * error handler, and navigation to a breakpoint's or a location's object.
 */
public interface DebuggerAdaptor {
	public IDebuggerFactory getDebuggerFactory();

	public void errorHandler(Exception e);

	public void navigateBreakpoint(Breakpoint breakpoint, Object object);

	public void navigateLocation(DebugLocation location, Object object);
}
