/*
 * Abstract Swing action that keeps its name, command string and accelerator in the AbstractAction
 * value table under the standard NAME, ACTION_COMMAND_KEY and ACCELERATOR_KEY keys. Buttons and
 * menu items built from the action read them from there, and subclasses only have to supply
 * actionPerformed.
 */
package ch.dunes.gui.application;

import javax.swing.AbstractAction;
import javax.swing.KeyStroke;

/**
 * <p>Diese Klasse repräsentiert eine Aktion innerhalb einer
 * {@link ch.dunes.gui.application.Application}.
 * Eine {@link ch.dunes.gui.application.Application} verwaltet eine Liste von
 * {@link ch.dunes.gui.application.AppAction}en, die Ihren Anwendungsrahmen
 * {@link ch.dunes.gui.application.ApplicationFrame} als Menuepunkte oder
 * Toolbar-Button verwenden können.</p>
 *
 * <p>Eine {@link ch.dunes.gui.application.AppAction} besitzt einen sprechenden
 * Namen {@link ch.dunes.gui.application.AppAction#getName() getName()}, ein Kommando
 * {@link ch.dunes.gui.application.AppAction#getActionCommand()
 * getActionCommand()} sowie eine Tastenkombination
 * {@link ch.dunes.gui.application.AppAction#getKeyStroke() getKeyStroke()}.</p>
 *
 * <p>Die ausführbare Methode wird über
 * <code>actionPerformed(ActionEvent)</code> ausgeführt, wenn
 * Button oder Menuepunkt angewählt werden.</p>
 * 
 * <p>{@link ch.dunes.gui.application.AppAction#isEnabled() Aktiv} und
 * nichtaktiv wird der dazugehörige Menuepunkt oder
 * Button.</p>
 * 
 * @see    ch.dunes.gui.application.Application
 * @see    ch.dunes.gui.application.ApplicationFrame
 *
 */
public abstract class AppAction extends AbstractAction {

	/**
	 * Konstruktor erzeugt eine {@link ch.dunes.gui.application.AppAction}
	 * mit einem Namen.
	 *
	 */
	public AppAction(String name) {
		// The no-argument super constructor leaves NAME unset; setName fills it right after.
		super();
		setName(name);
	}

	/**
	 * Speichert den Namen.
	 * 
	 * @param name Neuer Name der {@link ch.dunes.gui.application.AppAction}.
	 * 
	 */
	public void setName(String name) {
		// putValue also notifies property change listeners, so components already built from this
		// action pick up the new name.
		this.putValue(NAME, name);
	}

	/**
	 * Läd den Namen.
	 * 
	 * @return Name der {@link ch.dunes.gui.application.AppAction}.
	 * 
	 */
	public String getName() {
		// Returns null when no name was stored; the cast fails if other code put a non-String
		// value under NAME.
		return (String) this.getValue(NAME);
	}

	/**
	 * Speichert den Action-Command-String.
	 * 
	 * @param command Neues Kommando der {@link ch.dunes.gui.application.AppAction}.
	 * 
	 */
	public void setActionCommand(String command) {
		this.putValue(ACTION_COMMAND_KEY, command);
	}

	/**
	 * Läd den Action-Command-String.
	 * 
	 * @return Kommando der {@link ch.dunes.gui.application.AppAction}.
	 * 
	 */
	public String getActionCommand() {
		// Returns null when no command was set.
		return (String) this.getValue(ACTION_COMMAND_KEY);
	}

	/**
	 * Läd die Tastenkombination.
	 * 
	 * @return Tastaturkürzel der {@link ch.dunes.gui.application.AppAction}.
	 * 
	 */
	public KeyStroke getKeyStroke() {
		// Null until an accelerator is set; menu items show and bind it, while plain buttons
		// ignore it.
		return (KeyStroke) this.getValue(ACCELERATOR_KEY);
	}

	/**
	 * Speichert die Tastenkombination.
	 * 
	 * @param keyStroke Neue Tastenkombination der {@link ch.dunes.gui.application.AppAction}.
	 * 
	 */
	public void setKeyStroke(KeyStroke keyStroke) {
		// Replaces any earlier accelerator, and listeners are notified as with the name.
		this.putValue(ACCELERATOR_KEY, keyStroke);
	}

	/**
	 * Setzt einen Accelerator für diese {@link ch.dunes.gui.application.AppAction}.
	 * Ungültige Angaben werden ignoriert.
	 * 
	 * @param acceleratorString z.B. "alt shift A", "ctrl SPACE", "INSERT", ...
	 * 
	 */
	public void setAcceleratorString(String acceleratorString) {
		// KeyStroke.getKeyStroke returns null for null or unparsable text, so in that case the
		// previous accelerator stays in place.
		KeyStroke ks = KeyStroke.getKeyStroke(acceleratorString);
		if(ks != null) {
			setKeyStroke(ks);
		}
	}
}
