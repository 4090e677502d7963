package ch.dunes.gui.debugger;

import ch.dunes.util.Localizator;

import java.awt.BorderLayout;

import javax.swing.JPanel;

/**
 * Base of the debugger panels: a transparent panel that knows the DebuggerAdaptor it works for.
 * initialize builds the panel's content and must run before the panel is used.
 */
public abstract class DebuggerComponent extends JPanel {
	private static final long serialVersionUID = 1L;

	/** Strings of the debugger panels. */
	protected static Localizator _local = new Localizator(DebuggerComponent.class.getClassLoader(),
			"ch.dunes.gui.debugger.Debugger");

	private DebuggerAdaptor debuggerPane;

	public DebuggerComponent() {
		super(new BorderLayout());
		setOpaque(false);
	}

	public DebuggerAdaptor getDebuggerPane() {
		return debuggerPane;
	}

	public void setDebuggerPane(DebuggerAdaptor pane) {
		this.debuggerPane = pane;
	}

	protected abstract void initialize();
}
