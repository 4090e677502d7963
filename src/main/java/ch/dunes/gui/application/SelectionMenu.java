/*
 * JMenu subclass that adds no behavior of its own; each constructor passes its arguments to the
 * matching JMenu constructor.
 */
package ch.dunes.gui.application;

import javax.swing.Action;
import javax.swing.JMenu;

/**
 * <p>Houses one or more <i>Selection</i> menu item(s) in a menu.</p>
 */
public class SelectionMenu extends JMenu {

	/**
	 * <p>Creates an menu object with no text associated with it.</p>
	 *
	 */
	public SelectionMenu() {
		super();
	}

	/**
	 * <p>Creates an menu object with the specified text.</p>
	 * 
	 * @param s  The text for the menu label
	 *
	 */
	public SelectionMenu(String s) {
		super(s);
	}

	/**
	 * <p>Creates an menu object with the specified text. The specified flag
	 * if <code>true</code> will automatically add the tearoff capability.</p>
	 * 
	 * @param s          The text for the menu label
	 * @param tearOff    flag specifying tearoff ability
	 *
	 */
	public SelectionMenu(String s, boolean tearOff) {
		super(s, tearOff);
	}

	/**
	 * <p>Creates a menu whose properties are taken from the
	 * supplied <code>Action</code>.</p>
	 *
	 */
	public SelectionMenu(Action a) {
		// JMenu takes text, icon, enabled state and other properties from the action and follows
		// later changes to them.
		super(a);
	}
}
