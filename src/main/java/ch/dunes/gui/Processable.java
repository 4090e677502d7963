/*
 * A piece of work run by ProcessCenter or ProcessDialog, usually off the calling thread. Its
 * result is handed back to whoever started it; an exception it throws is reported to them.
 */
package ch.dunes.gui;

public interface Processable {
	public Object execute() throws Exception;
}
