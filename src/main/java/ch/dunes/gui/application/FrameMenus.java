/*
 * Keeps the components added to it in a list so they can be copied into a JMenu as often as
 * needed. installInMenu replaces the menu's content with that list and disables an empty menu.
 */
package ch.dunes.gui.application;

import java.awt.Component;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.JMenu;

/**
 * <p>Diese Klasse repräsentiert ein User-Menu eines
 * {@link ch.dunes.gui.application.ApplicationFrame}es.</p>
 *
 * @see    ch.dunes.gui.application.ApplicationFrame
 * 
 */

public class FrameMenus extends JComponent {

	private Vector staticComponenets = new Vector();


	// OVERRIDDEN
	// -----------------------------------------------------------

	public Component add(Component comp) {
		// Only this add overload records the component. Adding it to a menu later takes it out of
		// this container, so the list is what keeps it for the next install.
		staticComponenets.add(comp);
		return super.add(comp);
	}

	// INTERFACE
	// -----------------------------------------------------------
	
	/**
	 * Ersetzt den Inhalt des Menues durch die gespeicherten Komponenten;
	 * ein leeres Menue wird deaktiviert.
	 */
	public synchronized void installInMenu(JMenu parentMenu) {
		// Clearing first keeps repeated installs from adding entries twice.
		parentMenu.removeAll();

		Component c[] = null;
		// Copies the list under its own lock so the loop below works on a fixed snapshot.
		synchronized(staticComponenets) {
			c = new Component[staticComponenets.size()];
			staticComponenets.toArray(c);
		}

		if(c.length > 0) {
			for(int i = 0; i < c.length; i++) {
				parentMenu.add(c[i]);
			}
			parentMenu.setEnabled(true);
		} else {
			parentMenu.setEnabled(false);
		}
	}
}
