/*
 * Checked exception that carries only a message and adds no other state.
 */
package ch.dunes.gui.viewer;

public class VetoableEditionException extends Exception   {
    public VetoableEditionException(String s) {
        super(s);
    }
}
