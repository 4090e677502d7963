/*
 * Top-level debugger panel: a breakpoints tab and a locations tab under a toolbar, acting as the
 * DebuggerAdaptor that both tabs call back into. It holds the debugger factory and an optional
 * delegate. Errors and navigation requests go to the delegate; without one, errors are printed and
 * navigation is dropped. Callers must call initialize, then setDebuggerFactory, then startup.
 */
package ch.dunes.gui.debugger;

import ch.dunes.model.debugger.Breakpoint;
import ch.dunes.model.debugger.DebugLocation;
import ch.dunes.model.debugger.IDebuggerFactory;
import ch.dunes.util.Localizator;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.util.Properties;

import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JToolBar;

/**
 * 
 * A Debugger GUI Component.
 * 
 */
public class DebuggerPane extends JPanel implements DebuggerAdaptor {

	/** Localized resource strings */
	protected static Localizator _local =
		new Localizator(
			DebuggerPane.class.getClassLoader(),
			"ch.dunes.gui.debugger.Debugger");

	// the underlying factory
	private IDebuggerFactory factory;

	// a delegate to navigate etc.
	private DebuggerPaneDelegate delegate;

	// tabs
	private JTabbedPane tabbedPane;

	// plugins
	private DebuggerBreakpointPane breakpointsPane;
	private DebuggerLocationsPane locationPane;

	// the toolbar
	private JToolBar toolBar;

	/**
	 * Constructor
	 * 
	 */
	public DebuggerPane() {
		// BorderLayout is needed for the "Center" and "North" constraints used in initialize.
		super(new BorderLayout());
	}

	/**
	 * initialize
	 */
	public void initialize() {

		toolBar = new JToolBar();
		tabbedPane = new JTabbedPane();

		breakpointsPane = new DebuggerBreakpointPane(this);
		breakpointsPane.initialize();

		locationPane = new DebuggerLocationsPane(this);
		locationPane.initialize();


		tabbedPane.addTab(_local.getResourceString("BREAKPOINTS"), breakpointsPane);
		tabbedPane.addTab(_local.getResourceString("LOCATIONS"), locationPane);

		add(tabbedPane, "Center");
		add(toolBar, "North");

		setPreferredSize(new Dimension(200, 200));
	}


	/**
	 * Without a factory set beforehand, the breakpoints tab comes up empty.
	 */
	public void startup(){
		breakpointsPane.reloadTable();
		locationPane.startup();
	}
	
	/**
	 * Returns the debugger factory
	 */
	public IDebuggerFactory getDebuggerFactory() {
		return factory;
	}

	/**
	 * Sets the factory to work on.
	 * @param factory
	 */
	public void setDebuggerFactory(final IDebuggerFactory factory) {
		this.factory = factory;
	}

	/**
	 * Standard exception handling.
	 */
	public void errorHandler(Exception e) {
		if (delegate != null) {
			delegate.errorHandler(this, e);
		} else {
			e.printStackTrace();
		}
	}

	/**
	 * Does nothing without a delegate. Properties is a Hashtable and rejects null values, so the
	 * item is left out when there is no element name.
	 */
	public void navigateBreakpoint(Breakpoint breakpoint, Object obj) {
		if (delegate != null) {
			Properties info = new Properties();
			if (breakpoint.getElementName() != null) {
				info.put("item", breakpoint.getElementName());
			}
			info.put("tab", "schema");
			if (breakpoint.getLineNumber() > -1) {
				info.put("item-tab-name", "script");
				info.put("line", "" + breakpoint.getLineNumber());
			}
			delegate.navigateObject(this, obj, info);
		}
	}

	/**
	 * Sends the delegate the same keys as navigateBreakpoint, built from the location instead.
	 */
	public void navigateLocation(DebugLocation location, Object obj) {
		if (delegate != null) {
			Properties info = new Properties();
			if (location.getElementName() != null) {
				info.put("item", location.getElementName());
			}
			info.put("tab", "schema");
			if (location.getLineNumber() > -1) {
				info.put("item-tab-name", "script");
				info.put("line", "" + location.getLineNumber());
			}
			delegate.navigateObject(this, obj, info);
		}
	}


	public void reloadBreakpoints() {
		this.breakpointsPane.reloadTable();
	}

	/**
	 * Returns the delegate
	 */
	public DebuggerPaneDelegate getDelegate() {
		return delegate;
	}

	/**
	 * sets the delegate
	 * @param delegate
	 */
	public void setDelegate(DebuggerPaneDelegate delegate) {
		this.delegate = delegate;
	}

	/**
	 * Factory errors propagate to the caller, the delegate hears only of successful removals, and
	 * the breakpoint table is not reloaded here.
	 */
	public void doRemoveBreakpoint(Breakpoint bp) throws Exception {
		getDebuggerFactory().removeBreakpoint(bp.getId());
		if (delegate != null) {
			delegate.breakpointRemoved(this, bp);
		}
	}

	/**
	 * The operation name is ignored; every change just reloads the locations table.
	 */
	public void debugLocationChanged(DebugLocation location, String op) {
		this.locationPane.reloadTable();
	}

}
