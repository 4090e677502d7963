package ch.dunes.gui;

import java.util.EventListener;

/**
 * Told by the ProcessCenter when a Processable starts, ends, or fails.
 */
public interface ProcessCenterListener extends EventListener {
	public void startProcessable(Object originator, String processName);

	public void endProcessable(Object originator, String processName);

	public void errorProcessable(Object originator, String processName, Exception error);
}
