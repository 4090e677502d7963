/*
 * Container-order focus traversal with explicit forward overrides: pairs registered with setNextTo
 * choose the component that follows a given one, and any other component falls back to container
 * order.
 */
package ch.dunes.gui;

import java.awt.Component;
import java.awt.Container;
import java.awt.ContainerOrderFocusTraversalPolicy;
import java.util.Hashtable;

public class SimpleFocusPolicy extends ContainerOrderFocusTraversalPolicy {
	
	private Hashtable cycle;
		
	public SimpleFocusPolicy() {
		cycle = new Hashtable();
	}
	
	public SimpleFocusPolicy(Component start, Component end) {
		this();
		this.setNextTo(start, end);
	}
	
	public void setNextTo(Component start, Component next) {
		// A later call for the same start replaces the earlier pair. A null key or value makes
		// Hashtable throw NullPointerException.
		cycle.put(start, next);
	}
	
	public Component getComponentAfter(Container root, Component component) {
		// Looked up only for forward traversal. Backward traversal keeps the inherited container
		// order.
		Object comp = cycle.get(component);
		if (comp != null) {
			return (Component)comp;
		} else {
			return super.getComponentAfter(root, component);
		}
	}

}
