/*
 * Standalone window that hosts a DebuggerPane, plus a main that runs it against an in-memory demo
 * factory. The constructor initializes the pane, but startup, which loads breakpoints and
 * locations, waits until the window first opens. When the window opens, the bounds are restored
 * from the application's saved "DEBUGGER_FRAME" rectangle or a 280×500 default, and closing the
 * window saves them again. The public setters and reload methods forward to the pane. The demo
 * factory keeps breakpoints in a Vector with counter-based ids, and most debugging operations do
 * nothing or return null.
 */
package ch.dunes.gui.debugger;

import ch.dunes.model.debugger.Breakpoint;
import ch.dunes.model.debugger.DebugLocation;
import ch.dunes.model.debugger.IDebuggerFactory;
import ch.dunes.model.debugger.ScriptSlotEntry;
import ch.dunes.model.workflow.Workflow;
import ch.dunes.model.workflow.WorkflowToken;
import ch.dunes.util.DunesServerException;
import ch.dunes.util.UserToken;
import ch.dunes.vso.app.VSOApplication;

import java.awt.GridLayout;
import java.awt.Rectangle;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.rmi.RemoteException;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.swing.JFrame;

/**
 * 
 * Convenience frame for the debugger pane. 
 *
 */
public class DebuggerFrame extends JFrame {

	/**
	 * Created with the frame; its initialize must run before startup.
	 */
	private DebuggerPane debuggerPane = new DebuggerPane();

	/**
	 * Constructor
	 */
	public DebuggerFrame() {

		// Builds the tabs before any windowOpened event can call startup on them.
		debuggerPane.initialize();
		this.addWindowListener(new WindowAdapter() {
			/** 
			 * @see java.awt.event.WindowListener#windowOpened(java.awt.event.WindowEvent)
			 */
			public void windowOpened(WindowEvent e) {

				Rectangle bounds = null;
				// Saved bounds are read only when an application instance exists; without one, or
				// without a saved value, the frame is placed at the top left at 280×500.
				if (VSOApplication.getDefaultApplication() != null) {
					bounds = VSOApplication.getDefaultApplication().getRectanglePreference("DEBUGGER_FRAME");
				}

				if (bounds == null) {
					bounds = new Rectangle(0, 0, 280, 500);
				}

				setBounds(bounds);
				// Starting here rather than in the constructor lets callers set the factory before
				// the window is shown, as main does.
				debuggerPane.startup();
				debuggerPane.validate();
				validate();
				repaint();
				
			}
			/** 
			 * @see java.awt.event.WindowListener#windowClosing(java.awt.event.WindowEvent)
			 */
			public void windowClosing(WindowEvent e) {
				// Uses the same preference key that windowOpened reads, so the next opening
				// restores these bounds.
				if (VSOApplication.getDefaultApplication() != null) {
					Rectangle bounds = getBounds();
					VSOApplication.getDefaultApplication().setRectanglePreferences("DEBUGGER_FRAME", bounds);
				}
			}
		});

		// A 1×1 grid makes the single pane fill the whole content area.
		getContentPane().setLayout(new GridLayout(1, 1));
		getContentPane().add(debuggerPane);
	}

	/**
	 * sets the debugger factory
	 */
	public void setDebuggerFactory(final IDebuggerFactory factory) {
		debuggerPane.setDebuggerFactory(factory);
	}

	/**
	 * Sets a delegate
	 * @param delegate
	 */
	public void setDebuggerDelegate(DebuggerPaneDelegate delegate) {
		debuggerPane.setDelegate(delegate);
	}
	
	// demo entry point
	public static void main(String[] args) {

		try {

			DebuggerFrame frame = new DebuggerFrame();
			// Closing the demo window ends the JVM.
			frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
			
			// setting up test data for the debugger demo
			DebuggerFactoryDemo factory = new DebuggerFactoryDemo();
			// Arguments are object id, object type, element name and line number; the breakpoint
			// ids come from the counter, "0" then "1".
			factory.addBreakpoint( "007", "Workflow", "item0", 12 );
			factory.addBreakpoint( "008", "Workflow", "item2", 2 );
			// Set before setVisible so that startup in windowOpened finds these breakpoints.
			frame.setDebuggerFactory( factory );

			frame.setVisible(true);

		} catch (RemoteException e) {
			e.printStackTrace();
		} catch (DunesServerException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Dummy Factory Implementation
	 *
	 */
	private static class DebuggerFactoryDemo implements IDebuggerFactory {

		/**
		 * Post-increment makes the first id 0; nextId is synchronized so concurrent adds never
		 * share an id.
		 */
		private int id = 0;
		private synchronized int nextId() {
			return this.id++;
		}

		// the breakpoints
		private List<Breakpoint> breakPoints = new Vector<Breakpoint>();

		public Breakpoint addBreakpoint(String dunesObjectId,
			String dunesObjectType,
			String elementName,
			int lineNumber)
			throws RemoteException, DunesServerException {

			Breakpoint bp = null;

			// Creating the breakpoint and adding it under the list's lock keeps the id order and
			// the list order the same.
			synchronized (breakPoints) {
				bp = new Breakpoint("" + nextId());
				bp.setDunesObjectId(dunesObjectId);
				bp.setDunesObjectType(dunesObjectType);
				bp.setElementName(elementName);
				bp.setLineNumber(lineNumber);
				breakPoints.add(bp);
			}

			return bp;

		}

		public WorkflowToken debugWorkflow(
			Workflow workflow,
			Collection attributes,
			UserToken userToken)
			throws RemoteException, DunesServerException {
			return null;
		}

		/** 
		 * @see ch.dunes.model.debugger.IDebuggerFactory#getAllBreakpoints()
		 */
		public List<Breakpoint> getAllBreakpoints()
			throws RemoteException, DunesServerException {

			// Returns the live list rather than a copy, so callers see later additions and
			// removals.
			return breakPoints;
		}

		/** 
		 * @see ch.dunes.model.debugger.IDebuggerFactory#getAllDebugLocations()
		 */
		public List<DebugLocation> getAllDebugLocations()
			throws RemoteException, DunesServerException {
			return null;
		}

		public DebugLocation getDebugLocation(String dunesObjectId)
			throws RemoteException, DunesServerException {
			return null;
		}

		public List<ScriptSlotEntry> getScriptSlotEntries(
			String debugLocationId,
			String rootScriptSlotEntryId)
			throws RemoteException, DunesServerException {
			return null;
		}

		/** 
		 * @see ch.dunes.model.debugger.IDebuggerFactory#goNextElement(java.lang.String)
		 */
		public void goNextElement(String debugLocationId)
			throws RemoteException, DunesServerException {

		}

		/** 
		 * @see ch.dunes.model.debugger.IDebuggerFactory#goNextLine(java.lang.String)
		 */
		public void goNextLine(String debugLocationId)
			throws RemoteException, DunesServerException {

		}

		public void removeAllBreakpoints()
			throws RemoteException, DunesServerException {
			breakPoints.clear();

		}

		/** 
		 * @see ch.dunes.model.debugger.IDebuggerFactory#removeBreakpoint(java.lang.String)
		 */
		public void removeBreakpoint(String breakpointId)
			throws RemoteException, DunesServerException {
			// Removes only the first breakpoint with a matching id and silently ignores unknown
			// ids; removing through the iterator avoids a ConcurrentModificationException during
			// the walk.
			synchronized (breakPoints) {
				Iterator<Breakpoint> iter = breakPoints.iterator();
				while (iter.hasNext()) {
					Breakpoint bp = iter.next();
					if (bp.getId().equals(breakpointId)) {
						iter.remove();
						break;
					}
				}
			}
		}

		/** 
		 * @see ch.dunes.model.debugger.IDebuggerFactory#resume(java.lang.String)
		 */
		public void resume(String debugLocationId)
			throws RemoteException, DunesServerException {

		}

		/** 
		 * @see ch.dunes.model.debugger.IDebuggerFactory#suspend(java.lang.String)
		 */
		public void suspend(String debugLocationId)
			throws RemoteException, DunesServerException {

		}

		/** 
		 * @see ch.dunes.model.debugger.IDebuggerFactory#disableBreakpoint(java.lang.String)
		 */
		public void disableBreakpoint(String breakpointId) throws RemoteException, DunesServerException {
		}

		/** 
		 * @see ch.dunes.model.debugger.IDebuggerFactory#enableBreakpoint(java.lang.String)
		 */
		public void enableBreakpoint(String breakpointId) throws RemoteException, DunesServerException {
		}

		public void stepInto(String debugLocationId) throws RemoteException, DunesServerException {			
		}
		
		public void stepReturn(String debugLocationId) throws RemoteException, DunesServerException {						
		}
		
		public String evalScript(String debugLocationId, String script)	throws RemoteException, DunesServerException {
			return null;
		}

	}

	public void reloadBreakpoints() {
		debuggerPane.reloadBreakpoints();
	}

	/**
	 * Passes no operation name; the pane ignores it and just reloads the locations tab.
	 */
	public void debugLocationChanged(DebugLocation location) {
		debuggerPane.debugLocationChanged(location, null);		
	}
	
}
